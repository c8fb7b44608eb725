/*
 * Reads the energy counters from the device, refuses a value with a comma, writes a valid one,
 * then reopens the screen to read it back. openAndRead answers the opening dialog yes and waits
 * until intake F3 holds a value.
 */
package it.resis.elios4you.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import it.resis.elios4you.R;
import it.resis.elios4you.activities.settings.installation.ActivityEnergyCounters;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Energy counters: @CNT all shown in kWh, an edited counter written back x100 and read again. */
@RunWith(RobolectricTestRunner.class)
public class EnergyCountersTest
{
	private static void openAndRead(Installation run)
	{
		run.clickPreference("energy_counters_preference");
		run.screen(ActivityEnergyCounters.class);
		run.yes(run.dialog());
		assertTrue(run.driver.runUntil(() -> run.text(R.id.editTextIntakeF3).length() > 0, 10000));
	}

	@Test
	public void counterWrittenAndReadBack() throws Exception
	{
		Installation run = Installation.open();
		try
		{
			openAndRead(run);
			// Fields are in kWh and device counters in hundredths: BOUG 2 divided by 100 is what
			// F2 shows.
			assertEquals(run.device.getCounter("BOUG", 2) / 100.0, Double.parseDouble(run.text(R.id.editTextWithdrawF2)), 0.5);
			// a comma (the separator of an Italian keyboard) is refused, and no counter is written
			run.type(R.id.editTextProducedF1, "12345,67");
			run.click(R.id.buttonOk);
			assertEquals(run.driver.app.getString(R.string.activity_invalid_form_data), run.message(run.dialog()));
			assertFalse(run.device.getCommandLog().contains("@CNT PROD"));
			run.type(R.id.editTextProducedF1, "12345.67");
			run.click(R.id.buttonOk);
			assertTrue(run.left(ActivityEnergyCounters.class));
			// 12345.67 kWh × 100 is sent as 1234567.
			assertTrue(run.device.getCommandLog().contains("@CNT PROD F1 1234567"));
			assertEquals(1234567, run.device.getCounter("PROD", 1), 50);

			openAndRead(run);
			// Read back, 1234567 / 100 shows as 12345.67.
			assertEquals(12345.67, Double.parseDouble(run.text(R.id.editTextProducedF1)), 0.5);
		}
		finally
		{
			run.close();
		}
	}
}
