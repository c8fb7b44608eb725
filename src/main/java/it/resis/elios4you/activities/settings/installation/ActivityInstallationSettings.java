/*
 * Builds the installation settings menu from a preference resource and wires each entry to the
 * screen or action it opens. Which entries stay depends on the stored hardware vendor id, the
 * device's static hardware marking, configuration parameters and the "status" data set; in demo
 * mode no entry gets a handler. The relay entry opens a pop-up whose switch choices run a
 * background task that sends the relay command and offers a retry when the device cannot be
 * reached. That task and the pop-up share the relayDialogHelper field, which the task dismisses on
 * success.
 */
package it.resis.elios4you.activities.settings.installation;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.view.View;

import it.resis.elios4you.Elios4youApplication;
import it.resis.elios4you.R;
import it.resis.elios4you.activities.BasePreferenceActivity;
import it.resis.elios4you.activities.peripherals.ActivityPeripheralsConfiguration;
import it.resis.elios4you.activities.powerreducer.ActivityItemIcon;
import it.resis.elios4you.activities.relay.ActivityRelaySettingsAuto;
import it.resis.elios4you.activities.relay.ActivityRelayWeeklyScheduler;
import it.resis.elios4you.activities.relay.RelayContextPopUpDialogHelper;
import it.resis.elios4you.activities.wizard.ta.ActivityWizardTB00;
import it.resis.elios4you.framework.data.DataSet;
import it.resis.elios4you.framework.datacollector.IDataSetCollector;
import it.resis.elios4you.framework.remotedevice.DeviceManager;
import it.resis.elios4you.framework.remotedevice.elios4you.CommandHelper;
import it.resis.elios4you.framework.remotedevice.elios4you.HardwareInfo;
import it.resis.elios4you.wizard.ExitAction;
import it.resis.elios4you.wizard.WizardActivity;
import it.resis.elios4you.wizard.WizardConfiguration;

import java.net.ConnectException;

public class ActivityInstallationSettings extends BasePreferenceActivity {
	/**
	 * Snapshot of the "status" collector's data set, read for the "demo_mode" flag passed to the
	 * relay pop-up and for "DisableRelayShow".
	 */
	private DataSet dataSet;
	/**
	 * Set each time the relay entry is clicked; HandleRelayContextMenuAction dismisses it after a
	 * successful switch.
	 */
	private RelayContextPopUpDialogHelper relayDialogHelper;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.preferences_installation);
		setContentView(R.layout.activity_settings_main);
	
		final boolean energyCountersEnabled;
		final boolean dataEraseEnabled;
		final boolean mbsEnabled;
		final boolean actEnabled;
		
		// Stays null when reading the local settings throws, so a failed read counts as any vendor
		// other than "11" and every vendor-dependent entry is kept.
		String hardwareVendorId = null;

		try {
			hardwareVendorId = Elios4youApplication.getInstance().getLocalSettings().getHardwareVendorId();
		} catch (Exception ignored) {
		}

		// All four flags use the same test: vendor "11" turns them all off together, and any other
		// value, null included, turns them all on.
		energyCountersEnabled = !"11".equals(hardwareVendorId);
		dataEraseEnabled = !"11".equals(hardwareVendorId);		
		mbsEnabled = !"11".equals(hardwareVendorId);			
		actEnabled = !"11".equals(hardwareVendorId);		

		// Taken before the demo-mode return, so the data set is assigned in every case.
		dataSet = ((IDataSetCollector) DeviceManager.getRemoteDevice().getDataCollector("status")).getDataSet();
		
		// Title bar
		setStatusBarTitle(getText(R.string.activity_main_menu_implant_configuration_title));		

		// In demo mode the screen shows the full preference layout, but no entry has a click
		// handler and nothing is removed or disabled.
		if (Elios4youApplication.getInstance().getLocalSettings().getDemoModeEnabled())
			return;
		
		// EP - Energy parameters.
		findPreference("energy_parameters").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				startActivity(new Intent(ActivityInstallationSettings.this, ActivitySIPCountrySelection.class));
				// Returning false lets the preference's own default click handling run after the
				// activity is started; every handler here does the same.
				return false;
			}
		});
		
		// Gets the preference screen for later removal of items.
		PreferenceScreen preferenceScreen = (PreferenceScreen)findPreference("preference_screen");

		// EC - Energy counters.
		Preference ecPreference = findPreference("energy_counters_preference");
		if (energyCountersEnabled) {
			ecPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					startActivity(new Intent(getBaseContext(), ActivityEnergyCounters.class));
					return false;
				}
			});
		}
		else
			preferenceScreen.removePreference(findPreference("energy_counters"));

		// DE - Data deletion.
		Preference dePreference = findPreference("data_erase_db");
		if (dataEraseEnabled) {
			dePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					startActivity(new Intent(getBaseContext(), ActivityClearRemoteDatabase.class));
					return false;
				}
			});
		}
		else
			preferenceScreen.removePreference(findPreference("data_and_recovery"));

		// CS - Clock synchronization.
		findPreference("clock_sync").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				startActivity(new Intent(getBaseContext(), ActivityClockSynchronization.class));
				return false;
			}
		});
		
		// PC - Rely PopUp .
		findPreference("rely_management").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				
				// If ECP is set the relay feature is disabled
				if (!DeviceManager.getConfigurableDevice().getConfiguration().getParameter("ECP").getValue().equals("")) {
					AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(ActivityInstallationSettings.this);
					dialogBuilder.setCancelable(true);
					dialogBuilder.setMessage(getText(R.string.relay_export_control_feature_disabled));					
					dialogBuilder.setPositiveButton(getText(R.string.activity_dialog_ok), null);
					dialogBuilder.show();					
					return false;
										
				}
				
				relayDialogHelper = new RelayContextPopUpDialogHelper(ActivityInstallationSettings.this);

				relayDialogHelper.setOnDialogClickListener(new RelayContextPopUpDialogHelper.OnDialogClickListener() {
					@Override
					public void OnDialogClick(int which) {
						// Choices 0 to 3 are passed unchanged as the relay action to the
						// background task, which dismisses the pop-up only if the command
						// succeeds. Choices 4 and 5 dismiss it at once. Choice 6 leaves it open,
						// and any other value does nothing.
						switch (which) {
							case 0:
							case 1:
							case 2:
							case 3:
								new HandleRelayContextMenuAction().execute(which);
								break;
							case 4:
								startActivity(new Intent(ActivityInstallationSettings.this, ActivityRelaySettingsAuto.class));
								relayDialogHelper.dismiss();
								break;
							case 5:
								startActivity(new Intent(ActivityInstallationSettings.this, ActivityRelayWeeklyScheduler.class));
								relayDialogHelper.dismiss();
								break;
							case 6:
								Intent intent = new Intent(ActivityInstallationSettings.this, ActivityItemIcon.class);
								intent.putExtra("item", "relay");
								startActivity(intent);
						}
					}
				});
				
				// The data set's "demo_mode" flag is passed to the pop-up, separate from the local
				// demo setting checked earlier.
				relayDialogHelper.show(dataSet.getBoolean("demo_mode"));
				return false;
			}
		});

		// PC - Rely Export Control.
		findPreference("relay_export_control").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				startActivity(new Intent(getBaseContext(), ActivityRelayExportControl.class));
				return false;
			}
		});

		// PS - Periferiche.
		findPreference("peripherals").setEnabled(DeviceManager.getConfigurableDevice().getConfiguration().getParameter("PWM_MOD") != null);
		findPreference("peripherals").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				startActivity(new Intent(getBaseContext(), ActivityPeripheralsConfiguration.class));
				return false;
			}
		});		

		// AL - Impostazione Allarmi.
		findPreference("alarms").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				startActivity(new Intent(getBaseContext(), ActivityAlarmSettings.class));
				return false;
			}
		});
		
		// Withdrawn alarm.
		findPreference("withdrawn_alarm").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				startActivity(new Intent(getBaseContext(), ActivityWithdrawnAlarm.class));
				return false;
			}
		});
		
		Preference ctPreference = findPreference("ct_configuration");
		ctPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				startActivity(new Intent(getBaseContext(), ActivityCTConfiguration.class));
				return false;
			}
		});
		
		// CT
		try {
			// Enabled only when the hardware marking gives MC type 1. A missing parameter or a
			// parse error falls into the catch and disables the entry.
			ctPreference.setEnabled(HardwareInfo.getMCType((DeviceManager.getRemoteDevice().getStaticConfiguration()).getParameter("hardware_marking").getValue()) == 1);
		} catch (Exception ex) {
			ctPreference.setEnabled(false);
		}

		// MBS Configuration.
		final Preference mbsPreference = findPreference("mbs_configuration");
		
		// The MBS and ACT entries are removed from this category, not from the top-level screen as
		// the counters and erase groups are.
		PreferenceCategory preferenceCategory = (PreferenceCategory)findPreference("category_functionality");
		
		// MBS is kept only when the vendor allows it and the hardware marking reports RS485.
		// As with the CT check above, an exception here hides the entry.
		if (mbsEnabled) {
			boolean rs485Enabled;
			try {
				rs485Enabled = HardwareInfo.isRS485Enabled((DeviceManager.getRemoteDevice().getStaticConfiguration()).getParameter("hardware_marking").getValue());
			} catch (Exception ex) {
				rs485Enabled = false;
			}
			if (!rs485Enabled)
				preferenceCategory.removePreference(mbsPreference);
			else {
				mbsPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						startActivity(new Intent(getBaseContext(), ActivityMBSConfiguration.class));
						return false;
					}
				});
			}
		}
		else
			preferenceCategory.removePreference(mbsPreference);
		
		// ACT Configuration
		final Preference actPreference = findPreference("act_configuration");
		if (actEnabled) {
			actPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					startActivity(new Intent(getBaseContext(), ActivityACTConfiguration.class));
					return false;
				}
			});
		}
		else
			preferenceCategory.removePreference(actPreference);
		
		findPreference("measure_test").setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// Both exit actions are DO_NOTHING, so the measurement wizard is started with no
				// extra step when it ends.
				WizardConfiguration wizardConfiguration = new WizardConfiguration(ExitAction.DO_NOTHING, ExitAction.DO_NOTHING);
				WizardActivity.startWizard(ActivityInstallationSettings.this, ActivityWizardTB00.class, wizardConfiguration);
				return false;
			}
		});
		
		// Applied last, after the relay handlers are set. A "DisableRelayShow" of true greys out
		// both relay entries, so their handlers cannot be reached.
		findPreference("rely_management").setEnabled(!dataSet.getBoolean("DisableRelayShow"));
		findPreference("relay_export_control").setEnabled(!dataSet.getBoolean("DisableRelayShow"));
	}

	public void clickBack(View view) {
		finish();
	}
	
	/**
	 * Sends one relay switch command off the UI thread while a progress dialog is shown. The
	 * single Integer parameter is the pop-up choice, 0 to 3.
	 */
	private class HandleRelayContextMenuAction extends AsyncTask<Integer, Void, Boolean> {
		/**
		 * Kept in a field so the retry button can re-run the task with the same action.
		 */
		private int action;
		private ProgressDialog progressDialog;
		private AlertDialog.Builder alertDialog;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			progressDialog = ProgressDialog.show(ActivityInstallationSettings.this, getText(R.string.activity_dialog_generic_title), getText(R.string.activity_dialog_message_wait), true);
		}
		
		@Override
		protected Boolean doInBackground(Integer... params) {
			action = params[0];
			
			CommandHelper commandHelper = DeviceManager.getRemoteDevice().getCommandHelper(); 
			
			try {
				// Only a ConnectException is turned into a false result, which leads to the retry
				// prompt.
				commandHelper.relaySwitchTo(action);
			} catch (ConnectException e) {
				return false;
			}

			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			
			// The progress dialog is closed before either outcome is shown.
			progressDialog.cancel();
			
			if (!result) {
				alertDialog = new AlertDialog.Builder(ActivityInstallationSettings.this);
				alertDialog.setCancelable(false);
				alertDialog.setMessage(getText(R.string.activity_writing_failed_retry));
				// Yes starts a new task, because an AsyncTask instance can run only once; No
				// closes the prompt and leaves the relay pop-up open.
				alertDialog.setPositiveButton(getText(R.string.activity_dialog_yes), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						new HandleRelayContextMenuAction().execute(action);
					}
				});
				alertDialog.setNegativeButton(getText(R.string.activity_dialog_no), null);
				alertDialog.show();
			} else
				relayDialogHelper.dismiss();
					
		}
	}
}
