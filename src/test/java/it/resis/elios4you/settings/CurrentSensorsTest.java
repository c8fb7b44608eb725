/*
 * Walks the current-sensor screens with the device's live powers set to 1.5 and 2.5 kW. The CT
 * screen shows its mode choices only after the right installer code; choosing mode 2 writes TAM
 * and leads through the TA wizard, and reopening shows mode 2 kept. The measure test then runs the
 * TB wizard. showsWatts waits for each page and then up to 20 s for one field to show the given
 * watts, naming the page if it fails.
 */
package it.resis.elios4you.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.RadioButton;

import it.resis.elios4you.R;
import it.resis.elios4you.activities.settings.installation.ActivityCTConfiguration;
import it.resis.elios4you.activities.settings.installation.ActivityInstallationSettings;
import it.resis.elios4you.activities.wizard.ta.ActivityWizardTA01;
import it.resis.elios4you.activities.wizard.ta.ActivityWizardTA02;
import it.resis.elios4you.activities.wizard.ta.ActivityWizardTA03;
import it.resis.elios4you.activities.wizard.ta.ActivityWizardTB00;
import it.resis.elios4you.activities.wizard.ta.ActivityWizardTB01;
import it.resis.elios4you.activities.wizard.ta.ActivityWizardTB02;
import it.resis.elios4you.activities.wizard.ta.ActivityWizardTB03;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Current sensors: the CT mode (TAM) behind the installer code, the TA wizard that follows a new
 * mode, and the measure test (TB wizard), both showing the meter's live powers.
 */
@RunWith(RobolectricTestRunner.class)
public class CurrentSensorsTest
{
	private static void showsWatts(Installation run, Class<? extends android.app.Activity> page, int id, String watts)
	{
		run.screen(page);
		assertTrue(page.getSimpleName(), run.driver.runUntil(() -> run.text(id).equals(watts), 20000));
	}

	@Test
	public void ctModeThenSensorWizardsShowTheMeterPowers() throws Exception
	{
		Installation run = Installation.start(false);
		try
		{
			// 1.5 and 2.5 show as 1500 W production and 2500 W consumed; TA02's 1000 W withdrawal
			// matches 2500 - 1500, with 0 W intake.
			run.device.setLivePowers(1.5, 2.5);
			run.toSettings();
			assertTrue(run.preference("ct_configuration").isEnabled());
			run.clickPreference("ct_configuration");
			run.screen(ActivityCTConfiguration.class);
			// Mode 0 is checked before the change, the baseline for the mode 2 seen on reopening.
			assertTrue(run.driver.runUntil(() -> ((RadioButton) run.driver.current().findViewById(R.id.radioMode0)).isChecked(), 10000));
			// A wrong code leaves the choices hidden; the field is emptied first so it then holds
			// only the second code.
			run.keys(R.id.editTextCode, "1234");
			assertEquals(View.INVISIBLE, run.driver.current().findViewById(R.id.radioGroup).getVisibility());
			run.type(R.id.editTextCode, "");
			run.keys(R.id.editTextCode, "8596");
			assertEquals(View.VISIBLE, run.driver.current().findViewById(R.id.radioGroup).getVisibility());
			run.click(R.id.radioMode2);
			run.click(R.id.buttonOk);

			showsWatts(run, ActivityWizardTA01.class, R.id.production, "1500 W");
			// The chosen mode is on the device by the time the first wizard page shows its power.
			assertEquals("2", run.device.getParameter("TAM"));
			run.click(R.id.buttonOk);
			showsWatts(run, ActivityWizardTA02.class, R.id.withdrawal, "1000 W");
			assertEquals("0 W", run.text(R.id.intake));
			run.click(R.id.buttonOk);
			showsWatts(run, ActivityWizardTA03.class, R.id.production, "1500 W");
			run.click(R.id.buttonOk);
			run.screen(ActivityInstallationSettings.class);

			run.clickPreference("ct_configuration");
			run.screen(ActivityCTConfiguration.class);
			assertTrue(run.driver.runUntil(() -> ((RadioButton) run.driver.current().findViewById(R.id.radioMode2)).isChecked(), 10000));
			run.click(R.id.buttonCancel);

			run.screen(ActivityInstallationSettings.class);
			run.clickPreference("measure_test");
			run.screen(ActivityWizardTB00.class);
			run.click(R.id.buttonOk);
			showsWatts(run, ActivityWizardTB01.class, R.id.production, "1500 W");
			run.click(R.id.buttonOk);
			showsWatts(run, ActivityWizardTB02.class, R.id.consumed, "2500 W");
			run.click(R.id.buttonOk);
			showsWatts(run, ActivityWizardTB03.class, R.id.consumed, "2500 W");
			run.click(R.id.buttonOk);
			run.screen(ActivityInstallationSettings.class);
		}
		finally
		{
			run.close();
		}
	}
}
