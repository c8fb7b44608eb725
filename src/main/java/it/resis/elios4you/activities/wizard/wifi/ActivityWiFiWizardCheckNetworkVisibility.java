/*
 * Wizard page that checks whether the device can see the Wi-Fi network saved in the connection
 * configuration. onCreate loads the configuration and runs an AsyncTask. The task repeatedly
 * restarts the remote device and asks it for scanned networks, updating a progress dialog, for
 * about 30 seconds. A match is stored in the static ConnectionConfiguration.remoteScanResult and
 * the wizard moves to the levels page. Otherwise a dialog offers to rescan, abort the wizard or
 * switch to manual settings.
 */
package it.resis.elios4you.activities.wizard.wifi;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.ImageView;

import it.resis.elios4you.R;
import it.resis.elios4you.framework.dialogs.CustomProgressDialog;
import it.resis.elios4you.framework.remotedevice.DeviceManager;
import it.resis.elios4you.framework.remotedevice.connectivity.RemoteScanResult;
import it.resis.elios4you.framework.remotedevice.smartconnection.ConnectionConfiguration;
import it.resis.elios4you.framework.svg.SvgCache;
import it.resis.elios4you.framework.utilities.SystemUtilities;
import it.resis.elios4you.wizard.WizardActivity;

public class ActivityWiFiWizardCheckNetworkVisibility extends WizardActivity
{

	// Member variables
	///////////////////////////////////////////////////////////////////
	private ConnectionConfiguration configuration;
	/**
	 * Shared by onPreExecute, onProgressUpdate and onPostExecute of the task; each run replaces it
	 * with a new dialog.
	 */
	private ProgressDialog progressDialog;

	// Callback methods
	///////////////////////////////////////////////////////////////////
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wizard_wifi_check_network_visibility);

		ImageView imageViewPicture = (ImageView) findViewById(R.id.imageViewPicture);
		SystemUtilities.setImageViewLayerType(imageViewPicture);
		imageViewPicture.setImageDrawable(SvgCache.getSvgPictureDrawable(getResources(), R.raw.wifi_wizard_search_wifi, 0xff000000, 0xffeeeeee));
		// Must be loaded before the task starts, because onPreExecute and doInBackground read its
		// SSID.
		configuration = new ConnectionConfiguration();
		configuration.loadFromSharedPreferences(getApplicationContext());

		new CheckWiFiAvailabilityForE4U().execute();
	}


	// Custom AsyncTask
	///////////////////////////////////////////////////////////////////
	private class CheckWiFiAvailabilityForE4U extends AsyncTask<Void, Long, Integer>
	{

		private static final int SCAN_RESULT_FOUND = 1;
		private static final int SCAN_RESULT_NOT_FOUND = 2;
		private static final int SCAN_RESULT_ERROR = 3;
		/**
		 * Milliseconds; the dialog maximum is 30 steps, one per second.
		 */
		private static final int MAX_SCAN_DURATION = 30 * 1000;


		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();

			// Both buttons stay disabled during the scan; only the failure path re-enables cancel.
			setCancelButtonEnabled(false);
			setConfirmButtonEnabled(false);

			progressDialog = new CustomProgressDialog(ActivityWiFiWizardCheckNetworkVisibility.this, 4, 4);
			progressDialog.setCancelable(false);
			progressDialog.setTitle(getResources().getString(R.string.activity_dialog_generic_title));
			// The "%1$" placeholder in the message is replaced by the saved SSID.
			progressDialog.setMessage(getString(R.string.wifi_wizard_check_wifi_visibility_message_checking).replace("%1$", configuration.getWifiSSID()));
			progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progressDialog.setMax(MAX_SCAN_DURATION / 1000);
			progressDialog.setProgress(0);
			progressDialog.show();
		}


		@Override
		protected void onProgressUpdate(Long... progress)
		{
			// Elapsed milliseconds become whole seconds: 4500 shows as 4.
			progressDialog.setProgress((int) (progress[0] / 1000));
		}


		@Override
		protected Integer doInBackground(Void... params)
		{
			long timeStart = System.currentTimeMillis();

			try
			{
				boolean found;
				// The saved SSID may carry surrounding quotes, so they are stripped before
				// comparing.
				String targetSsid = configuration.getWifiSSID().replace("\"", "");
				RemoteScanResult[] networks;
				do
				{
					found = false;

					// Cleared on each pass so that a result left by an earlier scan cannot survive
					// a pass that finds nothing.
					ConnectionConfiguration.remoteScanResult = null;
					// The device is restarted and given 500 ms before each request for its network
					// list.
					DeviceManager.startRemoteDevice();
					Thread.sleep(500);

					networks = DeviceManager.getRemoteDevice().getCommandHelper().getAvailableWiFiNetworks();

					if (networks != null)
					{
						for (RemoteScanResult network : networks)
						{
							// The comparison ignores both case and quotes.
							if (network.getSSID().toLowerCase().replace("\"", "").equals(targetSsid.toLowerCase().replace("\"", "")))
							{
								found = true;
								ConnectionConfiguration.remoteScanResult = network;
								break;
							}
						}
					}

					if (found == false)
					{
						// A miss adds a one-second pause, so each failed pass takes at least 1.5 s
						// plus the request time.
						Thread.sleep(1000);
					}

					publishProgress(Long.valueOf(System.currentTimeMillis() - timeStart));
				}
				while (System.currentTimeMillis() - timeStart < MAX_SCAN_DURATION && found == false);

				if (found)
				{
					return Integer.valueOf(SCAN_RESULT_FOUND);
				}
				else
				{
					return Integer.valueOf(SCAN_RESULT_NOT_FOUND);
				}
			}
			catch (InterruptedException e)
			{
				return Integer.valueOf(SCAN_RESULT_ERROR);
			}
			catch (Exception e)
			{
				return Integer.valueOf(SCAN_RESULT_ERROR);
			}
		}


		@Override
		protected void onPostExecute(Integer result)
		{
			progressDialog.dismiss();
			switch (result.intValue())
			{
			case SCAN_RESULT_FOUND:
				wizardConfiguration.setNextActivityClass(ActivityWiFiWizardLevels.class);
				goNext();
				break;

			case SCAN_RESULT_ERROR:
			case SCAN_RESULT_NOT_FOUND:
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(ActivityWiFiWizardCheckNetworkVisibility.this);
				alertDialogBuilder.setMessage(getResources().getString(R.string.wifi_wizard_check_wifi_visibility_message_failed_retry_cancel_skip));
				alertDialogBuilder.setCancelable(false);

				alertDialogBuilder.setPositiveButton(getResources().getString(R.string.wifi_wizard_check_wifi_visibility_dialog_repeat_scan), new DialogInterface.OnClickListener()
				{

					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// A fresh task instance is needed because an AsyncTask can execute only
						// once.
						new CheckWiFiAvailabilityForE4U().execute();
					}
				});

				alertDialogBuilder.setNegativeButton(getResources().getString(R.string.activity_dialog_no), new DialogInterface.OnClickListener()
				{

					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// Skips the exit confirmation, since the user already chose to leave.
						setDisableConfirmationOnExit(true);
						abortWizard();
					}
				});

				alertDialogBuilder.setNeutralButton(getResources().getString(R.string.wifi_wizard_check_wifi_visibility_dialog_manual_configuration), new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						// Lets the user enter network settings by hand instead of using the scan.
						wizardConfiguration.setNextActivityClass(ActivityWiFiWizardEditSettings.class);
						goNext();
					}
				});

				alertDialogBuilder.show();
				// Cancel is re-enabled so the user can still leave while the retry dialog is
				// shown.
				setCancelButtonEnabled(true);
				break;
			}
		}
	}
}
