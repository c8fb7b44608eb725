package it.resis.elios4you.redcap;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import it.resis.elios4you.AppDriver;
import it.resis.elios4you.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.device.DeviceStandIn;

/** The evo view's battery pop-up for vendor 0C: a choice sends @MBS COM with its value. */
@RunWith(RobolectricTestRunner.class)
public class BatteryPopUpTest
{
	@Test
	public void switchOnSendsItsValue() throws Exception
	{
		DeviceStandIn device = new DeviceStandIn(0, 0);
		device.setHardwareMark("010000030C01");
		device.start();
		try
		{
			AppDriver driver = new AppDriver().phoneOnWifi().configuredFor(device.getPort());
			Activity monitor = driver.toMonitor();
			View battery = monitor.findViewById(R.id.batteryContainer);
			assertNotNull("evo view", battery);
			// Lets the app run for three seconds before the tap.
			driver.run(3000);
			long now = SystemClock.uptimeMillis();
			// A single ACTION_UP at (1,1) is dispatched, with no ACTION_DOWN before it.
			battery.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
			Dialog popUp = ShadowDialog.getLatestDialog();
			assertTrue(popUp.isShowing());
			popUp.findViewById(R.id.tvSwitchON).performClick();
			assertTrue(driver.runUntil(() -> "16386".equals(device.getMbsCom()), 10000));
		}
		finally
		{
			device.stop();
		}
	}
}
