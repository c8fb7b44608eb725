package it.resis.elios4you.activities.wizard.wifi;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;

import it.resis.elios4you.R;
import it.resis.elios4you.framework.remotedevice.DeviceManager;
import it.resis.elios4you.framework.remotedevice.smartconnection.ConnectionConfiguration;
import it.resis.elios4you.wizard.OnWizardPageConfirmation;
import it.resis.elios4you.wizard.WizardActivity;

/**
 * First page of the Wi-Fi set-up wizard: the user picks the direct set-up (the phone joins the
 * device's own access point) or the indirect one (the device joins the home network). The choice
 * is stored as the direct-mode intent, which ActivityWiFiWizardE4UResetButton reads later.
 */
public class WizardE4UWiFiSelectType extends WizardActivity
{
	private RadioButton radioButtonDirect;
	private RadioButton radioButtonIndirect;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wizard_e4u_wifi_select_type);

		radioButtonDirect = (RadioButton)findViewById(R.id.radioButtonDirect);
		radioButtonIndirect = (RadioButton)findViewById(R.id.radioButtonIndirect);

		this.setOnWizardPageConfirmation(new OnWizardPageConfirmation()
		{
			@Override
			public boolean onWizardPageConfirmationOccurs()
			{
				// A fresh configuration holds only the intent flag, so saving it leaves every other
				// stored connection value as it is.
				ConnectionConfiguration configuration = new ConnectionConfiguration();
				configuration.setDirectModeIntent(radioButtonDirect.isChecked());
				configuration.saveToSharedPreferences(getApplicationContext());

				// Direct goes straight to the reset-button page; indirect first asks how the device
				// joins the home network.
				if (radioButtonDirect.isChecked())
					wizardConfiguration.setNextActivityClass(ActivityWiFiWizardE4UResetButton.class);
				else
					wizardConfiguration.setNextActivityClass(WizardE4UWiFiSelectTypeIndirect.class);

				return false;
			}
		});

		// The link to the device is stopped before the set-up changes it.
		new PrepareForWizardAsyncTask().execute();
	}

	public void clickDirectMode(View v)
	{
		radioButtonDirect.setChecked(true);
	}

	public void clickIndirectMode(View v)
	{
		radioButtonIndirect.setChecked(true);
	}

	/**
	 * Stops the data collectors and the link to the remote device behind a modal dialog.
	 */
	private class PrepareForWizardAsyncTask extends AsyncTask<Void, Void, Void>
	{
		private ProgressDialog dialog;

		@Override
		protected void onPreExecute()
		{
			dialog = ProgressDialog.show(WizardE4UWiFiSelectType.this,
					getString(R.string.scr_dialog_title),
					getString(R.string.scr_wizard_preparing_message),
					true);
		}

		@Override
		protected Void doInBackground(Void... params)
		{
			// Errors are ignored, so the wizard goes on even with no running device.
			try
			{
				DeviceManager.getRemoteDevice().disableDataCollectors();
				DeviceManager.stopRemoteDevice();
			}
			catch (Exception ex)
			{
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result)
		{
			super.onPostExecute(result);
			dialog.dismiss();
		}
	}
}
