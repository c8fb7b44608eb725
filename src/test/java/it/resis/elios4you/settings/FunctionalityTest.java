/*
 * Drives the installation settings against the meter and checks that the Modbus and AC/DC input
 * screens write what the user picks, then show it again when reopened. Each screen is opened by
 * clicking its preference, waited for, and then polled with runUntil until the values read from
 * the meter appear. The first waits rely on the meter's starting state: Modbus off, address 1 and
 * ACT 0.
 */
package it.resis.elios4you.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.RadioButton;
import android.widget.Spinner;

import it.resis.elios4you.R;
import it.resis.elios4you.activities.settings.installation.ActivityACTConfiguration;
import it.resis.elios4you.activities.settings.installation.ActivityMBSConfiguration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Functionality: Modbus (@MBS ENA, SPR, ADR; an empty address is refused) and the AC/DC input
 * (@PAR ACT) written and read back.
 */
@RunWith(RobolectricTestRunner.class)
public class FunctionalityTest
{
	/**
	 * Reads the checked state of a radio button on whatever screen is on top now; a
	 * ClassCastException follows if the id is not a RadioButton.
	 */
	private static boolean checked(Installation run, int id)
	{
		return ((RadioButton) run.driver.current().findViewById(id)).isChecked();
	}

	private static void openModbus(Installation run)
	{
		run.clickPreference("mbs_configuration");
		run.screen(ActivityMBSConfiguration.class);
		run.driver.run(500);
	}

	@Test
	public void modbusAndAcDcInputReachTheMeterAndReadBack() throws Exception
	{
		Installation run = Installation.open();
		try
		{
			openModbus(run);
			// Modbus starts disabled on the meter, so the screen must settle on rbDisabled, and
			// the address field stays disabled until Enabled is chosen.
			assertTrue(run.driver.runUntil(() -> checked(run, R.id.rbDisabled), 10000));
			assertFalse(run.driver.current().findViewById(R.id.etAddress).isEnabled());
			run.click(R.id.rbEnabled);
			run.click(R.id.buttonOk);
			assertTrue(run.left(ActivityMBSConfiguration.class));
			// The meter stores any nonzero ENA value as 1, so this checks only that the switch was
			// sent as on.
			assertEquals(1, run.device.getMbsEnabled());

			openModbus(run);
			// Reopening must show the stored state: enabled, with the meter's default address 1.
			assertTrue(run.driver.runUntil(() -> checked(run, R.id.rbEnabled) && run.text(R.id.etAddress).equals("1"), 10000));
			// An empty address must be refused: OK shows the write-failed dialog, and the negative
			// button dismisses it.
			run.type(R.id.etAddress, "");
			run.click(R.id.buttonOk);
			AlertDialog refused = run.dialog();
			assertEquals(run.driver.app.getString(R.string.activity_writing_failed_retry), run.message(refused));
			run.press(refused, DialogInterface.BUTTON_NEGATIVE);
			// The refusal happens before sending, so no "@MBS ADR " command appears anywhere in
			// the command log.
			assertFalse(run.device.getCommandLog().stream().anyMatch(c -> c.startsWith("@MBS ADR ")));

			openModbus(run);
			assertTrue(run.driver.runUntil(() -> run.text(R.id.etAddress).equals("1"), 10000));
			((Spinner) run.driver.current().findViewById(R.id.spSerialParameters)).setSelection(4);
			// Spinner position 4 is chosen just above, and address 17 is set before OK.
			run.type(R.id.etAddress, "17");
			run.click(R.id.buttonOk);
			assertTrue(run.left(ActivityMBSConfiguration.class));
			// Position 4 is stored as serial parameter id 9, so the screen maps positions to ids;
			// the reopen below checks that id 9 maps back to position 4.
			assertEquals(17, run.device.getMbsAddress());
			assertEquals(9, run.device.getMbsSerialParameterId());
			openModbus(run);
			assertTrue(run.driver.runUntil(() -> run.text(R.id.etAddress).equals("17"), 10000));
			assertEquals(4, ((Spinner) run.driver.current().findViewById(R.id.spSerialParameters)).getSelectedItemPosition());
			run.click(R.id.buttonBack);

			run.clickPreference("act_configuration");
			run.screen(ActivityACTConfiguration.class);
			assertTrue(run.driver.runUntil(() -> checked(run, R.id.rbDisabled), 10000));
			run.click(R.id.rbEnabledAC);
			run.click(R.id.buttonOk);
			assertTrue(run.left(ActivityACTConfiguration.class));
			// The AC choice reaches the meter as @PAR ACT 2.
			assertEquals("2", run.device.getParameter("ACT"));
			run.clickPreference("act_configuration");
			run.screen(ActivityACTConfiguration.class);
			assertTrue(run.driver.runUntil(() -> checked(run, R.id.rbEnabledAC), 10000));
		}
		finally
		{
			// Disposes DeviceManager and stops the meter even when an assertion fails, so its
			// sockets are not left open for later tests.
			run.close();
		}
	}
}
