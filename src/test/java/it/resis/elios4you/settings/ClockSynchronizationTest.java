package it.resis.elios4you.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import it.resis.elios4you.R;
import it.resis.elios4you.activities.settings.installation.ActivityClockSynchronization;
import it.resis.elios4you.activities.startup.ActivityStartupCheck;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Clock sync in direct mode: a meter clock three hours off stops the start-up check at its clock panel,
 * whose button opens the screen that writes the phone's UTC time with @CLK; afterwards the
 * installation settings entry finds nothing to do.
 */
@RunWith(RobolectricTestRunner.class)
public class ClockSynchronizationTest
{
	@Test
	public void driftedClockIsSetOnceFromTheCheckPanel() throws Exception
	{
		Installation run = Installation.start(true);
		try
		{
			run.device.setClockMillis(System.currentTimeMillis() - 3 * 3600000L);
			run.screen(ActivityStartupCheck.class);
			assertTrue(run.driver.runUntil(() -> run.driver.current().findViewById(R.id.layoutClockSync).isShown(), 30000));
			run.clickText("Synchronize the meter clock");
			run.screen(ActivityClockSynchronization.class);
			assertTrue(run.driver.runUntil(() -> run.text(R.id.textViewDeviceClock).length() > 0, 10000));
			assertNotEquals(run.text(R.id.textViewAndroidClock), run.text(R.id.textViewDeviceClock));
			run.click(R.id.buttonOk);
			assertEquals(run.driver.app.getString(R.string.activity_settings_installation_clock_sync_done), run.message(run.dialog()));
			assertTrue(run.device.getCommandLog().stream().anyMatch(c -> c.matches("@CLK \\d\\d \\d\\d \\d{4} \\d\\d \\d\\d \\d\\d")));
			assertEquals(System.currentTimeMillis(), run.device.getClockMillis(), 5000);
			run.yes(run.dialog());

			// the check passes now; the installation settings entry reads the clock and writes nothing
			run.toSettings();
			run.clickPreference("clock_sync");
			run.screen(ActivityClockSynchronization.class);
			assertTrue(run.driver.runUntil(() -> run.text(R.id.textViewDeviceClock).length() > 0, 10000));
			long sets = run.device.getCommandLog().stream().filter(c -> c.startsWith("@CLK ")).count();
			run.click(R.id.buttonOk);
			assertEquals(run.driver.app.getString(R.string.activity_settings_installation_clock_sync_no_need), run.message(run.dialog()));
			assertEquals(sets, run.device.getCommandLog().stream().filter(c -> c.startsWith("@CLK ")).count());
		}
		finally
		{
			run.close();
		}
	}
}
