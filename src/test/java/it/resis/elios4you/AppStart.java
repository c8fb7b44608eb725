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
		stubs.ads.AdServerStandIn ads = new stubs.ads.AdServerStandIn(0);
		ads.start();
		try
		{
			AppDriver driver = new AppDriver().phoneOnWifi().configuredFor(device.getPort()).adServerAt("127.0.0.1:" + ads.getPort());
			driver.launch();
			driver.screenshot("splash");
			driver.runUntil(() -> !(driver.current() instanceof it.resis.elios4you.activities.startup.ActivityStartup), 10000);
			driver.screenshot("check");
			assertTrue("monitor reached", driver.waitFor(ActivityEnergyMonitor.class, 30000) != null);
			driver.run(3000);
			driver.screenshot("monitor");
			// the monitor's pop-up message closed, its pages swiped through as a finger does
			android.app.Dialog popUp = org.robolectric.shadows.ShadowDialog.getLatestDialog();
			if (popUp != null && popUp.isShowing())
				popUp.findViewById(it.resis.elios4you.R.id.btClose).performClick();
			driver.run(3000);
			driver.screenshot("monitor-synoptic");
			android.view.View pager = driver.current().findViewById(it.resis.elios4you.R.id.swipeView);
			driver.swipeLeft(pager);
			driver.screenshot("monitor-barrel");
			driver.swipeLeft(pager);
			// today's totals, once the history sync has stored today's records
			android.widget.TextView produced = (android.widget.TextView) driver.current().findViewById(it.resis.elios4you.R.id.textViewProducedEnergyValue);
			driver.runUntil(() -> produced.getText().toString().endsWith("kWh"), 60000);
			driver.screenshot("monitor-stats");
			driver.swipeLeft(pager);
			driver.screenshot("monitor-info");
		}
		finally
		{
			ads.stop();
			device.stop();
		}
	}
}
