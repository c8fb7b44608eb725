/*
 * Wizard page that connects the phone directly to the device over the device's own Wi-Fi and
 * checks that the device answers. onCreate disables both buttons, installs the Confirm handler and
 * starts CreateDirectConnectionTask. The task builds a fresh ConnectionConfiguration on the UI
 * thread and runs createNetwork in the background. createNetwork saves the direct-mode settings to
 * shared preferences, then polls the device for hardware info for up to four minutes.
 * onPostExecute turns the integer result into navigation, button states and the status picture.
 * The configuration field is shared by all three task stages and by the Confirm handler, whose
 * isDirectModeIntent check chooses between offering the TB00 wizard and moving on.
 */
package it.resis.elios4you.activities.wizard.wifi;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import it.resis.elios4you.Elios4youApplication;
import it.resis.elios4you.R;
import it.resis.elios4you.activities.settings.application.ActivityApplicationSettings;
import it.resis.elios4you.activities.startup.ActivityStartupCheck;
import it.resis.elios4you.activities.wizard.ta.ActivityWizardTB00;
import it.resis.elios4you.framework.remotedevice.DeviceManager;
import it.resis.elios4you.framework.remotedevice.RemoteDevice;
import it.resis.elios4you.framework.remotedevice.elios4you.HardwareInfo;
import it.resis.elios4you.framework.remotedevice.smartconnection.ConnectionConfiguration;
import it.resis.elios4you.framework.svg.SvgCache;
import it.resis.elios4you.framework.utilities.SystemUtilities;
import it.resis.elios4you.wizard.ExitAction;
import it.resis.elios4you.wizard.OnWizardPageConfirmation;
import it.resis.elios4you.wizard.WizardActivity;
import it.resis.elios4you.wizard.WizardConfiguration;

public class ActivityWiFiWizardE4UWiFiIdVerify extends WizardActivity {

	/**
	 * Private result codes that createNetwork returns and onPostExecute switches on. Inside this
	 * class this RESULT_OK hides Activity.RESULT_OK, which has a different value.
	 */
	private static final int RESULT_OK = 0;
	private static final int RESULT_CONNECTION_ERROR = 1;
	private static final int RESULT_DEVICE_NOT_ALLOWED = 2;
	private ConnectionConfiguration configuration;
	private TextView textViewStatus;
	private RemoteDevice remoteDevice;
	private ImageView imageViewPicture;
	/**
	 * When true, createNetwork first creates the direct Wi-Fi network and only then binds and
	 * connects. It is read once, when the task runs.
	 */
	private boolean resetNetwork = false;
	/**
	 * Registered by createNetwork, released when the page is destroyed.
	 */
	private ConnectivityManager.NetworkCallback networkCallback;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wizard_wifi_id_verify);
		textViewStatus = (TextView) findViewById(R.id.textViewStatus);
		textViewStatus.setText(getResources().getText(R.string.wifi_wizard_code_verify_text_searching));
		imageViewPicture = (ImageView) findViewById(R.id.imageViewPicture);
		SystemUtilities.setImageViewLayerType(imageViewPicture);
		imageViewPicture.setImageDrawable(SvgCache.getSvgPictureDrawable(getResources(),R.raw.wifi_wizard_search_wifi,-16777216,-1118482));
		//disabilita i 2 pulsanti
		setConfirmButtonEnabled(false);	
		setCancelButtonEnabled(false);
		//gestore dell'evento premuto sul pulsante "Conferma/Termina" del wizard
		setOnWizardPageConfirmation(new OnWizardPageConfirmation()
		{
			@Override
			public boolean onWizardPageConfirmationOccurs()
			{
				// configuration is assigned in the task's onPreExecute. In this class Confirm is
				// enabled only in the direct-mode success branch of onPostExecute, which runs
				// after that.
				if (configuration.isDirectModeIntent())
				{
					//invalidiamo la configurazione precedente del dispositivo
					DeviceManager.getDeviceConfiguration().invalidate();
					// Both answers leave this page. Yes starts TB00 with DO_NOTHING exit actions
					// and finishes this activity. No moves on to whatever class
					// ActivityStartupCheck picks for the current context.
					new AlertDialog.Builder(ActivityWiFiWizardE4UWiFiIdVerify.this)
							.setMessage(getText(R.string.ta_wizard_request_message))
							.setPositiveButton(getText(R.string.activity_dialog_yes), new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int which)
								{
									//si avvia il wizard TB00
									WizardConfiguration configuration = new WizardConfiguration(ExitAction.DO_NOTHING,ExitAction.DO_NOTHING);
									WizardActivity.startWizard(ActivityWiFiWizardE4UWiFiIdVerify.this, ActivityWizardTB00.class, configuration);
									//terminiamo questa attività
									ActivityWiFiWizardE4UWiFiIdVerify.this.finish();
								}
							})
							.setNegativeButton(getText(R.string.activity_dialog_no), new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int which)
								{
									//imposta la prossima schermata
									wizardConfiguration.setNextActivityClass(ActivityStartupCheck.getCorrectActivityClass(getBaseContext()));
									goNext();
								}
							})
							.show();
				}
				else
				{
					//passa alla schermata successiva
					wizardConfiguration.setNextActivityClass(ActivityWiFiWizardCheckNetworkVisibility.class);
					goNext();
				}
				// Returns true in both branches, because navigation is already requested here or
				// will be requested from the dialog.
				return true;
			}
		});
		// remoteDevice must be set before the task starts, since createNetwork calls connect on it
		// from the background thread.
		remoteDevice = DeviceManager.getRemoteDevice();
		// crea la connessione diretta
		(new CreateDirectConnectionTask()).execute();
	}	
	
	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
		// Marks the exit as needing no confirmation and finishes, as the error branch of
		// onPostExecute also does.
		setDisableConfirmationOnExit(true);
		finish();
	}
	
	@Override
	protected void onDestroy()
	{
		// the process keeps the network it was bound to; no other Wi-Fi rebinds it after the page
		if (networkCallback != null)
			((ConnectivityManager) getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).unregisterNetworkCallback(networkCallback);
		super.onDestroy();
	}

	@SuppressLint("InlinedApi")
	private int createNetwork(boolean reset)
	{
		if (reset)
		{
			String essid;
			try
			{
				// A numeric code is rewritten as lowercase hex to form the SSID: "255" becomes
				// "ff" and "12345" becomes "3039". A code that parseInt rejects, such as one with
				// letters or one beyond int range, throws and falls to the catch.
				essid = Integer.toHexString(Integer.parseInt(ConnectionConfiguration.alphanumericOrNumericCode));
			}
			catch (Exception ex)
			{
				//codice non numerico: si usa così com'è
				essid = ConnectionConfiguration.alphanumericOrNumericCode;
			}
			
			// Any nonzero return from ConnectionHelper ends the method with
			// RESULT_CONNECTION_ERROR before any binding or connecting.
			int result = ConnectionHelper.CreateDirectWiFi(getApplicationContext(), essid, "7ej8e4jka9", true);

			if (result != 0)
				return RESULT_CONNECTION_ERROR;
		}

		// From API 21 on, the process is bound to each Wi-Fi network reported available while the
		// page lives. The binding happens later, in the callback, not here.
		if (Build.VERSION.SDK_INT >= 21)
		{
			final ConnectivityManager cm = (ConnectivityManager)getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkRequest.Builder requestBuilder = new NetworkRequest.Builder();
			requestBuilder.addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
			NetworkRequest request = requestBuilder.build();

			// Each Wi-Fi network reported available replaces the process default network, so
			// sockets the process opens afterwards use it.
			ConnectivityManager.NetworkCallback callback = new ConnectivityManager.NetworkCallback()
			{
				@Override
				public void onAvailable(Network network)
				{
					ConnectivityManager.setProcessDefaultNetwork(network);
				}
			};
			
			// Kept in the field so that onDestroy can unregister this same callback.
			networkCallback = callback;
			cm.registerNetworkCallback(request, callback);
		}

		// getSSID may return the name wrapped in double quotes; removing them turns a quoted ABC
		// into plain ABC, which becomes the device identity below.
		String SSID = ((WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE)).getConnectionInfo().getSSID().replace("\"","");
		// Reloads the stored values over the ones read in onPreExecute, then overrides the
		// direct-mode fields with static IP off and saves them back. Pages that load from shared
		// preferences later see this direct-mode setup.
		configuration.loadFromSharedPreferences(getApplicationContext());
		configuration.setUseStaticIp(false);
		// The fixed addresses and ports are settings (ConnectionConfiguration.getPreset).
		configuration.setConnServiceAddress(ConnectionConfiguration.getPreset(this, "connServiceAddress", "conn-srv.example"));
		configuration.setConnServicePort(Integer.parseInt(ConnectionConfiguration.getPreset(this, "connServicePort", "1433")));
		configuration.setDirectModeAddress(ConnectionConfiguration.getPreset(this, "directModeAddress", "192.168.1.1"));
		configuration.setDirectMode(true);
		configuration.setDeviceIdentity(SSID);
		configuration.setDevicePort(Integer.parseInt(ConnectionConfiguration.getPreset(this, "devicePort", "5001")));
		configuration.saveToSharedPreferences(getApplicationContext());
		// aspettiamo 4 minuti per la connessione diretta
		try
		{
			remoteDevice.connect();
			// Polls every 500 ms for up to 240000 ms (4 × 60 × 1000), which is about 480 attempts.
			// The first getHardwareInfo call that returns without throwing ends the loop.
			long timeStart = System.currentTimeMillis();
			boolean connected = false;
			while (((System.currentTimeMillis() - timeStart) < (4 * 60 * 1000)) && !connected)
			{
				Thread.sleep(500);
				try
				{
					// Any exception here, including one from a null vendor id, is swallowed by the
					// empty catch and the query is retried on the next pass.
					HardwareInfo hardwareInfo = DeviceManager.getRemoteDevice().getCommandHelper().getHardwareInfo();
					// A vendor id equal to 0c, compared case-insensitively, turns on the EvoView
					// setting and sends the finish broadcast to the monitor activity.
					if (hardwareInfo.getVendorId().toLowerCase().equals("0c"))
					{
						Elios4youApplication.getInstance().getLocalSettings().setEvoViewEnabled(true);
						ActivityApplicationSettings.sendFinishBroadcastToMonitorActivity(this);
					}
					
					Elios4youApplication.getInstance().getLocalSettings().setRedCapMenuVisible(HardwareInfo.isRedCapCompatible(hardwareInfo.getHardwareMark()));
					connected = true;
				}
				catch (Exception ex){}
			}
			if (connected)
				return RESULT_OK;
		}
		catch (Exception ex){ex.printStackTrace();}
		return RESULT_CONNECTION_ERROR;
	}
	/*
	 * thread di connessione diretta
	 */
	private class CreateDirectConnectionTask extends AsyncTask<Void, Void, Integer>
	{
		@Override
		protected void onPreExecute()
		{
			// Runs on the UI thread before doInBackground, so createNetwork always finds
			// configuration set.
			configuration = new ConnectionConfiguration();
			configuration.loadFromSharedPreferences(ActivityWiFiWizardE4UWiFiIdVerify.this);
		}
		
		@Override
		protected Integer doInBackground(Void... params)
		{
			return createNetwork(resetNetwork);
		}

		@Override
		protected void onPostExecute(Integer result)
		{
			switch (result)
			{
				case RESULT_OK:
				{
					// Without a direct-mode intent the page moves on by itself to the network
					// visibility check. With one, the user stays here and finishes through
					// Confirm.
					if (!configuration.isDirectModeIntent())
					{
						setConfirmButtonText(getText(R.string.activity_dialog_forward));
						Elios4youApplication.getInstance().getLocalSettings().setInstallationWizardComplete(false);
						wizardConfiguration.setNextActivityClass(ActivityWiFiWizardCheckNetworkVisibility.class);
						goNext();
					}
					else
					{
						setConfirmButtonText(getText(R.string.activity_dialog_finish));
						Elios4youApplication.getInstance().getLocalSettings().setInstallationWizardComplete(true);
						Elios4youApplication.getInstance().getLocalSettings().setConnectionConfigurationNeedImport(false);
						//disabilitiamo/abilitiamo i 2 pulsanti del wizard
						setCancelButtonEnabled(false);								
						setConfirmButtonEnabled(true); 
						textViewStatus.setText(ActivityWiFiWizardE4UWiFiIdVerify.this.getResources().getText(R.string.wifi_wizard_code_verify_text_found));
						//imposta l'immagine del test OK
						imageViewPicture.setImageDrawable(SvgCache.getSvgPictureDrawable(getResources(),R.raw.wifi_wizard_search_wifi_ok,-16777216,-1118482));
					}
					
					break;
				}
				case RESULT_CONNECTION_ERROR:
				// RESULT_DEVICE_NOT_ALLOWED shares this branch and changes only the status text.
				case RESULT_DEVICE_NOT_ALLOWED:
				{
					Elios4youApplication.getInstance().getLocalSettings().setInstallationWizardComplete(false);
					String message;
					if (result == RESULT_DEVICE_NOT_ALLOWED)
						message = getResources().getString(R.string.activity_device_check_hardware_not_allowed);
					else
						message = getResources().getString(R.string.wifi_wizard_code_verify_text_not_found);
					textViewStatus.setText(message);
					//imposta l'immagine del test FALLITO
					imageViewPicture.setImageDrawable(SvgCache.getSvgPictureDrawable(getResources(),R.raw.wifi_wizard_search_wifi_fail,-16777216,-1118482));
					//si abilita il pulsante di uscita dal wizard
					setCancelButtonEnabled(true);
					//disabilita la conferma all'uscita
					setDisableConfirmationOnExit(true);
					break;
				}
			}
		}
	}
}
