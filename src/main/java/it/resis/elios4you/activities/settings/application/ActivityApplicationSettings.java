package it.resis.elios4you.activities.settings.application;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.Preference;
import android.view.View;

import it.resis.elios4you.Elios4youApplication;
import it.resis.elios4you.R;
import it.resis.elios4you.activities.BasePreferenceActivity;
import it.resis.elios4you.activities.analysis.ActivityAnalysis;
import it.resis.elios4you.activities.fourcloud.application.Activity4CloudConfiguration;
import it.resis.elios4you.activities.log.ActivityLog;
import it.resis.elios4you.framework.data.GlobalDataSet;
import it.resis.elios4you.framework.environment.LocalSettings;
import it.resis.elios4you.framework.remotedevice.DeviceManager;
import it.resis.elios4you.framework.utilities.LogBridge;

/**
 * Application settings: the check boxes are stored by the preference framework in the default
 * SharedPreferences under the LocalSettings keys, so LocalSettings reads them back directly. The
 * other entries open the application screens (local backup, 4Cloud, data publication, log).
 */
public class ActivityApplicationSettings extends BasePreferenceActivity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.preferences_application);
		setContentView(R.layout.activity_application_settings);
		setStatusBarTitle(getText(R.string.scr_application_settings_title));

		// The monitor picks its layout and the battery warning in onCreate, so it is closed to be
		// built again with the new value.
		Preference.OnPreferenceChangeListener finishMonitor = new Preference.OnPreferenceChangeListener()
		{
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue)
			{
				sendFinishBroadcastToMonitorActivity(ActivityApplicationSettings.this);
				return true;
			}
		};
		findPreference(LocalSettings.KEY_EVO_VIEW_ENABLED).setOnPreferenceChangeListener(finishMonitor);
		findPreference(LocalSettings.KEY_BATTERY_LOW_WARNING_ENABLED).setOnPreferenceChangeListener(finishMonitor);

		// The log bridge keeps its own copy of the flag, set at start-up.
		findPreference(LocalSettings.KEY_USB_LOG_ACTIVE).setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
		{
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue)
			{
				LogBridge.setUsbLogEnabled((Boolean)newValue);
				return true;
			}
		});

		findPreference(LocalSettings.KEY_DEMO_MODE_ENABLED).setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener()
		{
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue)
			{
				new DemoModeTask().execute((Boolean)newValue);
				return true;
			}
		});

		setActivityPreference("local_backup", ActivityBackup.class);
		setActivityPreference("cloud_configuration", Activity4CloudConfiguration.class);
		setActivityPreference("cloud_pin", Activity4CloudPin.class);
		setActivityPreference("data_publication", ActivityDataPublication.class);
		setActivityPreference("log", ActivityLog.class);
	}

	/**
	 * A click on the preference opens the given screen.
	 */
	private void setActivityPreference(String key, final Class<?> activityClass)
	{
		findPreference(key).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener()
		{
			@Override
			public boolean onPreferenceClick(Preference preference)
			{
				startActivity(new Intent(getBaseContext(), activityClass));
				return false;
			}
		});
	}

	public void clickBack(View view)
	{
		this.finish();
	}

	/**
	 * Closes the energy monitor: it listens for ACTION_MAIN broadcasts whose "activity_command"
	 * extra is "finish".
	 */
	public static void sendFinishBroadcastToMonitorActivity(Context context)
	{
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.putExtra("activity_command", "finish");
		context.sendBroadcast(intent);
	}

	/**
	 * Switches demo mode to params[0], as the main menu does: the global dataset follows the
	 * setting and the remote device is restarted in the new mode. Leaving demo mode drops the
	 * device configuration read so far.
	 */
	private class DemoModeTask extends AsyncTask<Boolean, Void, Void>
	{
		private ProgressDialog progressDialog;

		@Override
		protected void onPreExecute()
		{
			progressDialog = ProgressDialog.show(ActivityApplicationSettings.this,
					getText(R.string.scr_dialog_title),
					getText(R.string.scr_dialog_wait), true);
		}

		@Override
		protected Void doInBackground(Boolean... params)
		{
			Elios4youApplication.getInstance().getLocalSettings().setDemoModeEnabled(params[0]);
			GlobalDataSet.getInstance().getDataSet().addProperty("demoMode", params[0]);

			DeviceManager.stopRemoteDevice();
			try
			{
				DeviceManager.startRemoteDevice();
				DeviceManager.getRemoteDevice().clearDataCollectors();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			if (!Elios4youApplication.getInstance().getLocalSettings().getDemoModeEnabled())
				DeviceManager.getDeviceConfiguration().invalidate();

			ActivityAnalysis.updateViewRequest = true;
			// The monitor shows the data of the other mode once built again.
			sendFinishBroadcastToMonitorActivity(ActivityApplicationSettings.this);
			progressDialog.dismiss();
		}
	}
}
