package it.resis.elios4you.activities.wizard.wifi;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import it.resis.elios4you.Elios4youApplication;
import it.resis.elios4you.R;
import it.resis.elios4you.activities.startup.ActivityStartupCheck;
import it.resis.elios4you.activities.wizard.ta.ActivityWizardTB00;
import it.resis.elios4you.framework.remotedevice.DeviceManager;
import it.resis.elios4you.framework.remotedevice.smartconnection.ConnectionConfiguration;
import it.resis.elios4you.framework.remotedevice.smartconnection.DiscoveryHelper;
import it.resis.elios4you.wizard.ExitAction;
import it.resis.elios4you.wizard.OnWizardPageConfirmation;
import it.resis.elios4you.wizard.WizardActivity;
import it.resis.elios4you.wizard.WizardConfiguration;

/**
 * Last page of the WPS and already-connected paths: the user enters the 8-character code of a
 * device that is already on the home network. The device is looked for on the LAN; once found,
 * the connection settings are stored and the wizard is marked complete.
 */
public class WizardE4UWiFiEnterId extends WizardActivity
{
	private EditText editTextDeviceId;
	private TextView textViewStatus;
	private ProgressBar progressBarSearch;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wizard_e4u_wifi_enter_id);

		// Disable auto-popup of keyboard
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		editTextDeviceId = (EditText)findViewById(R.id.editTextDeviceId);
		textViewStatus = (TextView)findViewById(R.id.textViewStatus);
		progressBarSearch = (ProgressBar)findViewById(R.id.progressBarSearch);

		// Confirming starts the search and keeps the page open; the page moves on only after the
		// device has been found.
		setOnWizardPageConfirmation(new OnWizardPageConfirmation()
		{
			@Override
			public boolean onWizardPageConfirmationOccurs()
			{
				String code = editTextDeviceId.getText().toString().trim();

				// As on the direct path, only the length is checked: exactly 8 characters.
				if (code.length() != 8)
				{
					new AlertDialog.Builder(WizardE4UWiFiEnterId.this)
							.setMessage(R.string.scr_wizard_bad_code)
							.setPositiveButton(getString(R.string.scr_dialog_ok), null)
							.show();
					return true;
				}

				new SearchDeviceTask().execute(code);
				return true;
			}
		});
	}

	/**
	 * Same ending as the other final pages: the user may start the TB00 measure test, otherwise
	 * the wizard goes on to the screen chosen by the start-up check.
	 */
	private void offerMeasureTest()
	{
		setOnWizardPageConfirmation(new OnWizardPageConfirmation()
		{
			@Override
			public boolean onWizardPageConfirmationOccurs()
			{
				new AlertDialog.Builder(WizardE4UWiFiEnterId.this)
						.setMessage(getText(R.string.scr_ta_wizard_request_message))
						.setPositiveButton(getText(R.string.scr_dialog_yes), new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								WizardConfiguration configuration = new WizardConfiguration(ExitAction.DO_NOTHING, ExitAction.DO_NOTHING);
								WizardActivity.startWizard(WizardE4UWiFiEnterId.this, ActivityWizardTB00.class, configuration);
								WizardE4UWiFiEnterId.this.finish();
							}
						})
						.setNegativeButton(getText(R.string.scr_dialog_no), new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int which)
							{
								wizardConfiguration.setNextActivityClass(ActivityStartupCheck.getCorrectActivityClass(getBaseContext()));
								goNext();
							}
						})
						.show();
				return true;
			}
		});
	}

	/**
	 * Looks for the device on the LAN by its code; when found, stores the connection settings,
	 * marks the wizard complete and restarts the link with the new settings.
	 */
	private class SearchDeviceTask extends AsyncTask<String, Void, Boolean>
	{
		@Override
		protected void onPreExecute()
		{
			setConfirmButtonEnabled(false);
			setCancelButtonEnabled(false);
			editTextDeviceId.setEnabled(false);
			progressBarSearch.setVisibility(View.VISIBLE);
			textViewStatus.setText(getText(R.string.scr_wizard_enter_id_searching));
		}

		@Override
		protected Boolean doInBackground(String... params)
		{
			String code = params[0];

			DiscoveryHelper.PartialIdentityDiscoveryResult result = new DiscoveryHelper().lanDiscoveryWithPartialIdentity(code);
			if (result == null)
				return false;

			// The device is on the home network: found by discovery, with the relay as fallback.
			ConnectionConfiguration configuration = new ConnectionConfiguration();
			configuration.loadFromSharedPreferences(getApplicationContext());
			configuration.setDeviceIdentity("E4U-" + code.toUpperCase());
			configuration.setDirectMode(false);
			configuration.setDirectModeIntent(false);
			configuration.setUseStaticIp(false);
			configuration.setRelayMode(ConnectionConfiguration.RELAY_MODE_AUTO);
			configuration.setConnServiceAddress(ConnectionConfiguration.getPreset(WizardE4UWiFiEnterId.this, "connServiceAddress", "conn-srv.example"));
			configuration.setConnServicePort(Integer.parseInt(ConnectionConfiguration.getPreset(WizardE4UWiFiEnterId.this, "connServicePort", "1433")));
			configuration.saveToSharedPreferences(getApplicationContext());

			Elios4youApplication.getInstance().getLocalSettings().setInstallationWizardComplete(true);
			Elios4youApplication.getInstance().getLocalSettings().setConnectionConfigurationNeedImport(false);

			// The configuration of the previous device is dropped and the link restarted with the
			// new settings; the device's PIN, or a new one written to it, becomes the relay key.
			// Failures here are only logged.
			try
			{
				DeviceManager.getDeviceConfiguration().invalidate();
				DeviceManager.stopRemoteDevice();
				DeviceManager.startRemoteDevice();
				String pin = ActivityWiFiWizardIndirectSendAndVerify.getDeviceSecurityPin();
				DeviceManager.getRemoteDevice().getCommandHelper().setParameter("PIN", pin);
				configuration.setSecurityPin(pin);
				configuration.saveToSharedPreferences(getApplicationContext());
				DeviceManager.getRemoteDevice().enableDataCollectors();
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}

			return true;
		}

		@Override
		protected void onPostExecute(Boolean found)
		{
			progressBarSearch.setVisibility(View.GONE);

			if (found)
			{
				textViewStatus.setText(getText(R.string.scr_wizard_enter_id_found));
				setConfirmButtonText(getText(R.string.scr_dialog_finish));
				setConfirmButtonEnabled(true);
				offerMeasureTest();
			}
			else
			{
				// The user may correct the code and search again, or leave the wizard.
				textViewStatus.setText(getText(R.string.scr_wizard_enter_id_not_found));
				editTextDeviceId.setEnabled(true);
				setConfirmButtonEnabled(true);
				setCancelButtonEnabled(true);
			}
		}
	}
}
