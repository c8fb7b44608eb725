package it.resis.elios4you.settings;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import it.resis.elios4you.AppDriver;
import it.resis.elios4you.R;
import it.resis.elios4you.activities.monitor.ActivityEnergyMonitor;
import it.resis.elios4you.activities.settings.installation.ActivityInstallationSettings;
import it.resis.elios4you.framework.remotedevice.DeviceManager;

import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWifiInfo;

import stubs.device.DeviceStandIn;

/**
 * Test helper: runs the app from its start against the device stand-in up to the installation
 * settings (launcher, device check, monitor, navigation bar menu, main menu item) and does a
 * user's clicks there.
 */
public class Installation
{
	public final DeviceStandIn device;
	public final AppDriver driver;

	private Installation(DeviceStandIn device, AppDriver driver)
	{
		this.device = device;
		this.driver = driver;
	}

	/** Starts the stand-in and the app and opens the installation settings from the main menu. */
	public static Installation open() throws Exception
	{
		return start(false).toSettings();
	}

	/**
	 * Starts the stand-in and launches the app; in direct mode the phone is joined to the meter's
	 * own Wi-Fi network (named after its identity) at 127.0.0.1.
	 */
	public static Installation start(boolean direct) throws Exception
	{
		DeviceStandIn device = new DeviceStandIn(0, 0);
		device.start();
		AppDriver driver = new AppDriver().phoneOnWifi().configuredFor(device.getPort());
		if (direct)
		{
			WifiInfo info = ShadowWifiInfo.newInstance();
			Shadows.shadowOf(info).setSSID("\"" + DeviceStandIn.DEVICE_IDENTITY + "\"");
			Shadows.shadowOf((WifiManager) driver.app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
			driver.app.getSharedPreferences("connectionConfiguration", Context.MODE_PRIVATE).edit()
					.putString("directMode", "1").putString("directModeAddress", "127.0.0.1").commit();
		}
		driver.launch();
		return new Installation(device, driver);
	}

	/** From the monitor: the navigation bar's menu, then the main menu's installation settings item. */
	public Installation toSettings()
	{
		assertNotNull("monitor reached", driver.waitFor(ActivityEnergyMonitor.class, 30000));
		assertNotNull("installation settings open",
				driver.openFromMenu(R.string.activity_main_menu_implant_configuration_title, ActivityInstallationSettings.class));
		return this;
	}

	public void close()
	{
		DeviceManager.dispose();
		device.stop();
	}

	/** Clicks the preference with this key in the installation settings list; false if it is absent. */
	public boolean clickPreference(String key)
	{
		ListView list = ((PreferenceActivity) driver.waitFor(ActivityInstallationSettings.class, 5000)).getListView();
		ListAdapter adapter = list.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++)
			if (adapter.getItem(i) instanceof Preference && key.equals(((Preference) adapter.getItem(i)).getKey()))
				return list.performItemClick(null, i, i);
		return false;
	}

	public <T extends Activity> T screen(Class<T> cls)
	{
		T a = cls.cast(driver.waitFor(cls, 10000));
		assertNotNull(cls.getSimpleName() + " open", a);
		return a;
	}

	public Preference preference(String key)
	{
		return ((PreferenceActivity) driver.current()).findPreference(key);
	}

	public void click(int id)
	{
		driver.current().findViewById(id).performClick();
		driver.run(300);
	}

	/** Clicks the shown view with this text. */
	public void clickText(String text)
	{
		View v = find(driver.current().getWindow().getDecorView(), text);
		assertNotNull(text, v);
		v.performClick();
		driver.run(300);
	}

	private static View find(View v, String text)
	{
		if (v.getVisibility() != View.VISIBLE)
			return null;
		if (v instanceof TextView && text.contentEquals(((TextView) v).getText()))
			return v;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
			{
				View found = find(((ViewGroup) v).getChildAt(i), text);
				if (found != null)
					return found;
			}
		return null;
	}

	/** Types digits with the keyboard, one key press each, into the focused field. */
	public void keys(int id, String digits)
	{
		View v = driver.current().findViewById(id);
		v.requestFocus();
		for (char c : digits.toCharArray())
		{
			int code = KeyEvent.KEYCODE_0 + (c - '0');
			v.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
			v.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
		}
		driver.run(100);
	}

	public void type(int id, String text)
	{
		((EditText) driver.current().findViewById(id)).setText(text);
	}

	public String text(int id)
	{
		return ((TextView) driver.current().findViewById(id)).getText().toString();
	}

	/** Waits until a dialog other than a progress dialog is shown and returns it. */
	public AlertDialog dialog()
	{
		assertTrue("dialog shown", driver.runUntil(() -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			return d != null && d.isShowing() && !(d instanceof ProgressDialog);
		}, 10000));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	public String message(AlertDialog d)
	{
		return String.valueOf(Shadows.shadowOf(d).getMessage());
	}

	public void press(AlertDialog d, int which)
	{
		d.getButton(which).performClick();
		driver.run(300);
	}

	public void yes(AlertDialog d)
	{
		press(d, DialogInterface.BUTTON_POSITIVE);
	}

	/** The app reads its configuration from the meter again (as after a reconnection). */
	public void reread()
	{
		DeviceManager.getDeviceConfiguration().invalidate();
		assertTrue("configuration read", driver.runUntil(() -> DeviceManager.getDeviceConfiguration().isUpdated(), 5000));
	}

	/** Waits until the top screen is no longer of this class. */
	public boolean left(Class<? extends Activity> cls)
	{
		return driver.runUntil(() -> !cls.isInstance(driver.current()), 15000);
	}
}
