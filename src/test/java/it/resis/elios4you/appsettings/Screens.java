package it.resis.elios4you.appsettings;

import android.app.Activity;
import android.preference.Preference;
import android.widget.ListView;

import it.resis.elios4you.AppDriver;
import it.resis.elios4you.R;
import it.resis.elios4you.activities.settings.application.ActivityApplicationSettings;

import org.robolectric.shadows.ShadowDialog;

/** The user's way to the application settings: start, monitor, navigation bar menu, menu row. */
final class Screens
{
	static ActivityApplicationSettings toSettings(AppDriver driver, int port)
	{
		driver.phoneOnWifi().configuredFor(port).toMonitor();
		// the user closes the monitor's pop-up message first
		if (ShadowDialog.getLatestDialog() != null)
			ShadowDialog.getLatestDialog().dismiss();
		return driver.openFromMenu(R.string.activity_main_menu_app_configuration_title, ActivityApplicationSettings.class);
	}

	/** Clicks the list row whose preference has the key. */
	static boolean clickRow(AppDriver driver, ListView list, String key)
	{
		driver.run(100);
		for (int i = 0; i < list.getAdapter().getCount(); i++)
		{
			Object item = list.getAdapter().getItem(i);
			if (item instanceof Preference && key.equals(((Preference) item).getKey()))
			{
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
				driver.run(100);
				return true;
			}
		}
		return false;
	}

	/** The rows of the main menu, as text. */
	static String menuRows(Activity menu)
	{
		ListView list = (ListView) menu.findViewById(R.id.listViewMainMenu);
		String rows = "";
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			rows += list.getAdapter().getItem(i);
		return rows;
	}

	/** Opens a settings entry (by its preference key) and waits for its screen. */
	static <T extends Activity> T open(AppDriver driver, ActivityApplicationSettings settings, String key, Class<T> screen)
	{
		clickRow(driver, settings.getListView(), key);
		return screen.cast(driver.waitFor(screen, 5000));
	}
}
