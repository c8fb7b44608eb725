package it.resis.elios4you.redcap;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import it.resis.elios4you.AppDriver;
import it.resis.elios4you.R;
import it.resis.elios4you.activities.monitor.ActivityMonitorDeviceList;
import it.resis.elios4you.activities.redcap.ActivityRedCapSettings;
import it.resis.elios4you.framework.datacollector.IDataSetCollector;
import it.resis.elios4you.framework.remotedevice.DeviceManager;

import org.robolectric.shadows.ShadowAlertDialog;

/** How a user reaches the plug screens: launcher, check, monitor, then the main menu or the consumption detail. */
class RedCapPath
{
	/** Main menu, RedCap item (shown for RedCap-capable hardware). */
	static PreferenceActivity settings(AppDriver driver)
	{
		driver.toMonitor();
		return driver.openFromMenu(R.string.redcap_settings_title, ActivityRedCapSettings.class);
	}

	/** The synoptic's consumption meter, once the status data lists the plugs. */
	static Activity consumptionDetail(AppDriver driver)
	{
		Activity monitor = driver.toMonitor();
		driver.runUntil(() -> statusText("redcap_data").contains("Washer"), 20000);
		monitor.findViewById(R.id.synopticItemConsumption).performClick();
		return driver.waitFor(ActivityMonitorDeviceList.class, 5000);
	}

	static String statusText(String key)
	{
		String s = ((IDataSetCollector) DeviceManager.getRemoteDevice().getDataCollector("status")).getDataSet().getString(key);
		return s == null ? "" : s;
	}

	static void click(PreferenceActivity settings, String key)
	{
		Preference p = settings.findPreference(key);
		p.getOnPreferenceClickListener().onPreferenceClick(p);
	}

	/** The alert dialog on screen, or null. */
	static AlertDialog dialog()
	{
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		return d != null && d.isShowing() ? d : null;
	}

	static boolean dialogSays(AppDriver driver, String text, long millis)
	{
		return driver.runUntil(() -> dialog() != null && text.equals(String.valueOf(shadowOf(dialog()).getMessage())), millis);
	}

	static void press(int button)
	{
		dialog().getButton(button).performClick();
	}

	static final int YES = DialogInterface.BUTTON_POSITIVE;
}
