/*
 * Runs the alarm settings against the device through the Installation helper, closed in finally. A
 * name with a space is written, its quoted command and stored value checked, then the device
 * configuration is invalidated and read again and the reopened screen shows the whole name. The
 * withdrawal alarm then refuses a zero threshold with a message naming the 3.0 kW limit, keeps 25
 * and reads it back.
 */
package it.resis.elios4you.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;
import android.widget.SeekBar;

import it.resis.elios4you.R;
import it.resis.elios4you.activities.settings.installation.ActivityAlarmSettings;
import it.resis.elios4you.activities.settings.installation.ActivityInstallationSettings;
import it.resis.elios4you.activities.settings.installation.ActivityWithdrawnAlarm;
import it.resis.elios4you.framework.remotedevice.DeviceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Alarms: a name with a space goes to the meter quoted and reads back whole; the withdrawal alarm
 * keeps a threshold within the contract power.
 */
@RunWith(RobolectricTestRunner.class)
public class AlarmSettingsTest
{
	@Test
	public void alarmNamesAndWithdrawalAlarm() throws Exception
	{
		Installation run = Installation.open();
		try
		{
			run.clickPreference("alarms");
			run.screen(ActivityAlarmSettings.class);
			// Waits until alarm 2 shows "Alarm2", the sign that the fields have been filled,
			// before alarm 1 is typed.
			assertTrue(run.driver.runUntil(() -> run.text(R.id.editTextAlarm2Text).equals("Alarm2"), 5000));
			run.type(R.id.editTextAlarm1Text, "Door open");
			run.click(R.id.buttonOk);
			assertTrue(run.left(ActivityAlarmSettings.class));
			assertTrue(run.device.getCommandLog().contains("@PAR ALR1 \"Door open\""));
			// The device stores the name without the quotes the command carries.
			assertEquals("Door open", run.device.getParameter("ALR1"));

			// the configuration read again from the meter, as after a reconnection, and the screen reopened
			DeviceManager.getDeviceConfiguration().invalidate();
			assertTrue(run.driver.runUntil(() -> DeviceManager.getDeviceConfiguration().isUpdated(), 5000));
			run.clickPreference("alarms");
			run.screen(ActivityAlarmSettings.class);
			assertTrue(run.driver.runUntil(() -> run.text(R.id.editTextAlarm1Text).equals("Door open"), 5000));
			run.click(R.id.buttonCancel);

			// withdrawal alarm: a threshold of 0 is refused, one up to SPWR (3.0 kW) kept
			run.screen(ActivityInstallationSettings.class);
			run.clickPreference("withdrawn_alarm");
			run.screen(ActivityWithdrawnAlarm.class);
			assertTrue(run.driver.runUntil(() -> run.text(R.id.textViewInstructions).contains("3.0"), 5000));
			SeekBar seekBar = (SeekBar) run.driver.current().findViewById(R.id.seekBarThreshold);
			// The bar moves in 100 W steps: its maximum 30 matches the 3.0 kW limit, and progress
			// 25 reads back below as "2500 W".
			assertEquals(30, seekBar.getMax());
			run.click(R.id.checkBoxEnabled);
			seekBar.setProgress(0);
			run.click(R.id.buttonOk);
			assertTrue(run.message(run.dialog()).contains("3.0"));
			// After the refusal is answered the screen stays open, so the same bar is set again.
			run.yes(run.dialog());
			seekBar.setProgress(25);
			run.click(R.id.buttonOk);
			assertTrue(run.left(ActivityWithdrawnAlarm.class));
			run.clickPreference("withdrawn_alarm");
			run.screen(ActivityWithdrawnAlarm.class);
			assertTrue(run.driver.runUntil(() -> run.text(R.id.textViewThreshold).equals("2500 W"), 5000));
			assertTrue(((CheckBox) run.driver.current().findViewById(R.id.checkBoxEnabled)).isChecked());
		}
		finally
		{
			run.close();
		}
	}
}
