package it.resis.elios4you;

import static org.junit.Assert.assertTrue;

import it.resis.elios4you.activities.monitor.ActivityEnergyMonitor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import stubs.device.DeviceStandIn;

/**
 * The README's start command: runs the app under Robolectric against the device stand-in, from the
 * manifest's launcher activity to the live monitor, writing each screen under target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart
{
	@Test
	public void run() throws Exception
	{
		DeviceStandIn device = new DeviceStandIn(0, 0);
		device.start();
		try
		{
			AppDriver driver = new AppDriver().phoneOnWifi().configuredFor(device.getPort());
			driver.launch();
			driver.screenshot("splash");
			driver.runUntil(() -> !(driver.current() instanceof it.resis.elios4you.activities.startup.ActivityStartup), 10000);
			driver.screenshot("check");
			assertTrue("monitor reached", driver.waitFor(ActivityEnergyMonitor.class, 30000) != null);
			driver.run(3000);
			driver.screenshot("monitor");
		}
		finally
		{
			device.stop();
		}
	}
}
