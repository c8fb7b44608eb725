/*
 * Changes the PWM mode spinner on the peripherals screen and checks the PWM_MOD value the meter
 * stores. The meter starts at PWM_MOD 4, which the screen shows at spinner position 2. Choosing
 * position 1 writes 3. Choosing position 2 again writes 4 and leads on to the power reducer
 * configuration screen instead of back to the list.
 */
package it.resis.elios4you.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.Spinner;

import it.resis.elios4you.R;
import it.resis.elios4you.activities.peripherals.ActivityPeripheralsConfiguration;
import it.resis.elios4you.activities.powerreducer.ActivityPowerReducerConfiguration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Peripherals: PWM_MOD written and read back; mode 4 goes on to the power reducer configuration. */
@RunWith(RobolectricTestRunner.class)
public class PeripheralsTest
{
	/**
	 * Returns the spinner only once it shows the expected position, and fails the test if that
	 * takes longer than 10 s.
	 */
	private static Spinner openAt(Installation run, int position)
	{
		run.clickPreference("peripherals");
		run.screen(ActivityPeripheralsConfiguration.class);
		Spinner spinner = (Spinner) run.driver.current().findViewById(R.id.spinnerPWM_MOD);
		assertTrue(run.driver.runUntil(() -> spinner.getSelectedItemPosition() == position, 10000));
		return spinner;
	}

	@Test
	public void pwmModeWrittenAndReadBack() throws Exception
	{
		Installation run = Installation.open();
		try
		{
			assertTrue(run.preference("peripherals").isEnabled());
			openAt(run, 2).setSelection(1);
			run.click(R.id.buttonOk);
			assertTrue(run.left(ActivityPeripheralsConfiguration.class));
			assertEquals("3", run.device.getParameter("PWM_MOD"));

			openAt(run, 1).setSelection(2);
			run.click(R.id.buttonOk);
			// Mode 4 opens the power reducer configuration, and by then PWM_MOD 4 has already been
			// written.
			run.screen(ActivityPowerReducerConfiguration.class);
			assertEquals("4", run.device.getParameter("PWM_MOD"));
		}
		finally
		{
			run.close();
		}
	}
}
