/*
 * Walks the user's path to the application settings against a DeviceStandIn, turns five check
 * boxes and then checks each one where the app reads it. The changes show up in the main menu's
 * rows, in the new monitor's synoptic widget, window flags and brightness, and in the log. Because
 * the old monitor is closed when a setting changes, the monitor opened afterwards is built again
 * and reads the new values. The device is stopped in the finally block, so a failed assertion does
 * not leave its server running.
 */
package it.resis.elios4you.appsettings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.BatteryManager;
import android.view.WindowManager;

import it.resis.elios4you.AppDriver;
import it.resis.elios4you.R;
import it.resis.elios4you.activities.mainmenu.ActivityMainMenu;
import it.resis.elios4you.activities.monitor.ActivityEnergyMonitor;
import it.resis.elios4you.activities.settings.application.ActivityApplicationSettings;
import it.resis.elios4you.framework.utilities.LogBridge;
import it.resis.elios4you.widgets.synoptic.SynopticEvolution;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import stubs.device.DeviceStandIn;

/** Application settings: each check box changed on the screen takes effect where the app reads it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppSettingsTest
{
	@Test
	public void changedSettingsReachMonitorMenuAndLog() throws Exception
	{
		// The port arguments are 0 and the port actually used is read back through getPort, so the
		// app is configured for that port.
		DeviceStandIn device = new DeviceStandIn(0, 0);
		device.start();
		try
		{
			AppDriver driver = new AppDriver();
			// the phone is on its charger: keep-screen-on applies only while charging
			driver.app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
					.putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
			// Screens.toSettings opens the monitor, then the menu, then the settings screen, so
			// those three are the last entries of driver.controllers.
			ActivityApplicationSettings settings = Screens.toSettings(driver, device.getPort());
			// Counting back from the settings screen at size-1, the monitor sits at size-3 and the
			// menu at size-2; this depends on the order toSettings opens them.
			Activity classic = driver.controllers.get(driver.controllers.size() - 3).get();
			Activity menu = driver.controllers.get(driver.controllers.size() - 2).get();
			String plugs = menu.getString(R.string.redcap_settings_title);
			// Baseline: before the change the monitor does not show the evolution synoptic, so the
			// later instanceof check proves the setting took effect.
			assertFalse(classic.findViewById(R.id.synoptic) instanceof SynopticEvolution);
			// the start-up check shows the RedCap item for the stand-in's hardware; the user hides it
			assertTrue(Screens.menuRows(menu).contains(plugs));
			driver.screenshot("application-settings");
			// Each click flips one check box; clickRow returns false when no row has the key, and
			// the key is the assertion message.
			for (String key : new String[] { "evo_view_enabled", "keep_screen_on", "maximize_luminosity", "usb_log_active", "redcap_menu_visible" })
				assertTrue(key, Screens.clickRow(driver, settings.getListView(), key));
			// Changing the settings has already finished the old monitor, which is what forces the
			// next one to be created with the new values.
			assertTrue("monitor closed to be built again", classic.isFinishing());

			settings.clickBack(null);
			// Identity comparison: back returns to the same menu instance, not a new one.
			assertTrue(menu == driver.waitFor(ActivityMainMenu.class, 5000));
			assertFalse(Screens.menuRows(menu).contains(plugs));
			menu.findViewById(R.id.buttonMonitor).performClick();
			Activity monitor = driver.waitFor(ActivityEnergyMonitor.class, 10000);
			assertNotNull(monitor);
			// The new monitor is given 1500 ms to settle, and any pop-up it raised is closed
			// before the screenshot.
			driver.run(1500);
			if (ShadowDialog.getLatestDialog() != null)
				ShadowDialog.getLatestDialog().dismiss();
			driver.screenshot("monitor-evo");
			assertTrue(monitor.findViewById(R.id.synoptic) instanceof SynopticEvolution);
			WindowManager.LayoutParams window = monitor.getWindow().getAttributes();
			// FLAG_KEEP_SCREEN_ON is one bit of the flags mask, so it is tested with a bitwise
			// AND; it applies here because of the charging broadcast sent earlier.
			assertTrue((window.flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
			// A delta of 0 demands exactly the full-brightness override value.
			assertEquals(WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_FULL, window.screenBrightness, 0f);
			LogBridge.d("AppSettingsTest", "to the USB log");
			// ShadowLog captures what goes to Android's Log, so a non-empty list for this tag
			// shows LogBridge wrote the line after the log setting was changed.
			assertFalse(ShadowLog.getLogsForTag("AppSettingsTest").isEmpty());
		}
		finally
		{
			device.stop();
		}
	}
}
