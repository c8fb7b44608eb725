/*
 * Runs the last step of a Wi-Fi setup wizard: right after the screen is built, a background task
 * reads or generates a security PIN, pushes it and the shared remote Wi-Fi settings to the device,
 * saves the updated connection configuration and restarts communication with the device. The task
 * hands a result to the UI thread, which picks the image, the message and the button behaviour. On
 * success, confirming asks whether to start another wizard or go to the activity chosen by the
 * startup check. On failure, confirming leads back to the Wi-Fi type selection step. The
 * configuration field is loaded in onCreate and then changed and saved only by the task, while the
 * static remote Wi-Fi settings must already be filled in before this page opens.
 */
package it.resis.elios4you.activities.wizard.wifi;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import it.resis.elios4you.Elios4youApplication;
import it.resis.elios4you.R;
import it.resis.elios4you.activities.startup.ActivityStartupCheck;
import it.resis.elios4you.activities.wizard.ta.ActivityWizardTB00;
import it.resis.elios4you.framework.remotedevice.DeviceManager;
import it.resis.elios4you.framework.remotedevice.smartconnection.ConnectionConfiguration;
import it.resis.elios4you.framework.remotedevice.smartconnection.ConnectionState;
import it.resis.elios4you.framework.svg.SvgCache;
import it.resis.elios4you.framework.utilities.LogBridge;
import it.resis.elios4you.framework.utilities.SystemUtilities;
import it.resis.elios4you.wizard.ExitAction;
import it.resis.elios4you.wizard.OnWizardPageConfirmation;
import it.resis.elios4you.wizard.WizardActivity;
import it.resis.elios4you.wizard.WizardConfiguration;

import java.net.ConnectException;
import java.security.SecureRandom;
import java.util.List;
import java.util.Random;

public class ActivityWiFiWizardIndirectSendAndVerify extends WizardActivity {

    private ImageView imageViewPicture;
    private TextView textViewWiFiCheckResponse;
    private WifiManager wifiManager;
    /**
     * Loaded from shared preferences in onCreate, then changed and saved several times from the
     * background thread by doInBackground.
     */
    private ConnectionConfiguration configuration;

    private enum AssociationResult {
        DEVICE_NOT_FOUND,
        CONFIGURATION_NOT_SENT,
        DEVICE_RETURNED_TO_AP_MODE,
        NETWORK_ACTIVATION_ERROR,
        COMPLETE,
        EXCEPTION
    }

    private enum FindDeviceResult {
        NOT_FOUND,
        FOUND
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wizard_wifi_indirect_verify);

        this.configuration = new ConnectionConfiguration();
        this.configuration.loadFromSharedPreferences(getApplicationContext());

        // Both buttons stay disabled and there is no next page while the task runs; onPostExecute
        // turns them back on and sets the next page when the task finishes.
        this.wizardConfiguration.setNextActivityClass(null);
        this.setConfirmButtonEnabled(false);
        this.setCancelButtonEnabled(false);

        this.imageViewPicture = (ImageView)this.findViewById(R.id.imageViewPicture);
        SystemUtilities.setImageViewLayerType(imageViewPicture);
        this.imageViewPicture.setImageDrawable(
                SvgCache.getSvgPictureDrawable(
                        this.getResources(),
                        R.raw.wifi_wizard_search_wifi,
                        -16777216,
                        -1118482));

        this.textViewWiFiCheckResponse = (TextView)this.findViewById(R.id.textViewWiFiCheckResponse);
        // The task is started at the end of onCreate, so every view and manager it touches is
        // assigned before it can run.
        this.wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);

        (new SendWiFiConfigurationAndConnect()).execute();
    }

    private  class SendWiFiConfigurationAndConnect extends AsyncTask<Void, Integer, AssociationResult> {

        private static final int MAX_DISCOVERY_DURATION = 60000; // in milliseconds, 60 seconds

        private static final int UPDATE_UI_DISCOVERY_START = 1;

        @Override
        protected void onProgressUpdate(Integer... updateFunction) {
            // Runs on the UI thread and looks only at the first progress value; codes not listed
            // here are ignored.
            switch(updateFunction[0]) {
                case UPDATE_UI_DISCOVERY_START:
                    textViewWiFiCheckResponse.setText(getText(R.string.wifi_wizard_indirect_verify_seeking_e4u));
                    break;
            }
        }

        @Override
        protected AssociationResult doInBackground(Void... params) {
            try {
                String pin;

                configuration.setDirectMode(false);

                //
                // Cerca di ottenere il PIN attuale dal dispositivo
                //
                pin = getDeviceSecurityPin();

                //
                // Invia reiteratamente PIN e configurazioni WiFi
                //

                boolean configurationSent = false;
                int attemptsCounter = 0;

                // Prova ad inviare la configurazione per un massimo di 2 volte
                while (( ++ attemptsCounter < 3) && (configurationSent == false) ) {
                    try {
                        // PIN
                        DeviceManager.getRemoteDevice().getCommandHelper().setParameter("PIN", pin);
                        LogBridge.d(this, "Sent security PIN to device.");

                        // Configurazione Wi-Fi
                        DeviceManager.getRemoteDevice().getCommandHelper().setWiFiSettings(ConnectionConfiguration.remoteWiFiConfiguration);
                        LogBridge.d(this, "Sent WiFi configuration to device.");

                        configurationSent = true;
                    } catch (java.net.ConnectException ex) {
                        ex.printStackTrace();
                        // Waits 5 seconds after each failed attempt, including the second, before
                        // the loop condition ends it.
                        Thread.sleep(5000);
                    }
                }

                // Al termine, se la configurazione non è stata inviata, notifica l'errore.
                if (configurationSent == false) {
                    return AssociationResult.CONFIGURATION_NOT_SENT;
                }

                // The PIN is stored only after both sends succeeded, so the saved PIN is the one
                // the device received.
                configuration.setSecurityPin(pin);
                if (configuration.getRelayMode() == null)
                    configuration.setRelayMode(ConnectionConfiguration.RELAY_MODE_AUTO);
                // salva la configurazione WiFi modificata sullo smartphone (senza IP statico)
                configuration.saveToSharedPreferences(getApplicationContext());

                //
                // Configurazione inviata con successo. Imposta i seguenti parametri di connessione
                //

                if (ConnectionConfiguration.remoteWiFiConfiguration.useDHCP) {
                    configuration.setUseStaticIp(false);
                    configuration.setDeviceAddress("");
                }
                else {
                    configuration.setUseStaticIp(true);
                    configuration.setDeviceAddress("");
                    configuration.setStaticAddress(ConnectionConfiguration.remoteWiFiConfiguration.ip);
                }

                // These flags are set before the restart. If a later step throws, onPostExecute
                // puts the wizard-complete flag back to false, because every non-COMPLETE result
                // does so.
                Elios4youApplication.getInstance().getLocalSettings().setInstallationWizardComplete(true);
                Elios4youApplication.getInstance().getLocalSettings().setConnectionConfigurationNeedImport(false);

                LogBridge.d(this, "WiFi edit configuration (saved):");
                LogBridge.d(this, configuration.listAllParameters());

                // Communication is stopped and started again after a fixed 10-second pause; an
                // interruption during the pause ends the task with EXCEPTION.
                DeviceManager.stopRemoteDevice();
                Thread.sleep(10000);
                DeviceManager.startRemoteDevice();

                LogBridge.d(this, "Searching the device in LAN network...");

                // Relay mode is forced to automatic here whatever value it had before, unlike the
                // earlier step, which only filled in a missing value.
                configuration.setRelayMode(ConnectionConfiguration.RELAY_MODE_AUTO);
                configuration.saveToSharedPreferences(getApplicationContext());

                // cerca di invalidare la configurazione e attivare i data collector (se non è già stato fatto automaticamente)
                try {
                    // A failure in either call is only printed and does not change the result
                    // returned below.
                    DeviceManager.getDeviceConfiguration().invalidate();
                    DeviceManager.getRemoteDevice().enableDataCollectors();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                configuration.saveToSharedPreferences(getApplicationContext());

                return AssociationResult.COMPLETE;

            } catch (Exception ex) {
                LogBridge.d(this, ex.getMessage());
                return AssociationResult.EXCEPTION;
            }
        }

        @Override
        protected void onPostExecute(AssociationResult result) {
            switch (result) {
                case COMPLETE:
                    imageViewPicture.setImageDrawable(
                            SvgCache.getSvgPictureDrawable(
                                    getResources(),
                                    R.raw.wifi_wizard_search_wifi_ok,
                                    -16777216,
                                    -1118482));
                    setCancelButtonEnabled(false);
                    setConfirmButtonEnabled(true);
                    textViewWiFiCheckResponse.setText(getText(R.string.wifi_wizard_indirect_verify_success));
                    textViewWiFiCheckResponse.setTextColor(-12014542);

                    // The handler returns true after showing the dialog; the page changes only
                    // when the user answers it.
                    setOnWizardPageConfirmation(new OnWizardPageConfirmation() {
                        @Override
                        public boolean onWizardPageConfirmationOccurs() {

                            try {
                                DeviceManager.getDeviceConfiguration().invalidate();
                            } catch (Exception e) {
                                // ignora
                            }

                            new AlertDialog.Builder(ActivityWiFiWizardIndirectSendAndVerify.this)
                                    .setMessage(getText(R.string.ta_wizard_request_message))
                                    .setPositiveButton(getText(R.string.activity_dialog_yes), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Yes: starts another wizard with DO_NOTHING on both
                                            // exits and closes this page.
                                            WizardConfiguration wizardConfiguration = new WizardConfiguration(ExitAction.DO_NOTHING, ExitAction.DO_NOTHING);
                                            WizardActivity.startWizard(ActivityWiFiWizardIndirectSendAndVerify.this, ActivityWizardTB00.class, wizardConfiguration);
                                            ActivityWiFiWizardIndirectSendAndVerify.this.finish();
                                        }
                                    })
                                    .setNegativeButton(getText(R.string.activity_dialog_no), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // No: the next page is whatever the startup check
                                            // picks for the current context; then the wizard moves
                                            // on.
                                            wizardConfiguration.setNextActivityClass(ActivityStartupCheck.getCorrectActivityClass(getBaseContext()));
                                            goNext();
                                        }
                                    }).show();

                            return true;
                        }
                    });

                    try {
                        // The device configuration is invalidated once here and again when the
                        // user confirms; errors only get printed.
                        DeviceManager.getDeviceConfiguration().invalidate();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    break;
                case DEVICE_RETURNED_TO_AP_MODE:
                    textViewWiFiCheckResponse.setText(getString(R.string.wifi_wizard_indirect_verify_failed_e4u_ap_mode));
                    break;
                case NETWORK_ACTIVATION_ERROR:
                    textViewWiFiCheckResponse.setText(getText(R.string.wifi_wizard_indirect_verify_network_error));
                    break;
                case CONFIGURATION_NOT_SENT:
                    textViewWiFiCheckResponse.setText(getText(R.string.wifi_wizard_indirect_verify_settings_send_error_dialog_message));
                    break;
                case EXCEPTION:
                // EXCEPTION and DEVICE_NOT_FOUND show the same generic failure message.
                case DEVICE_NOT_FOUND:
                    textViewWiFiCheckResponse.setText(getText(R.string.wifi_wizard_indirect_verify_failed));
                    break;
            }
            // Shared by every non-COMPLETE result. It shows the failure picture, clears the
            // wizard-complete flag, stops device communication from the UI thread, and turns
            // confirm into a "repeat" button that leads back to WizardE4UWiFiSelectType.
            if (result != AssociationResult.COMPLETE) {
                imageViewPicture.setImageDrawable(
                        SvgCache.getSvgPictureDrawable(
                                getResources(),
                                R.raw.wifi_wizard_search_wifi_fail,
                                -16777216,
                                -1118482));
                Elios4youApplication.getInstance().getLocalSettings().setInstallationWizardComplete(false);
                DeviceManager.stopRemoteDeviceUIThreadSafe();
                setCancelButtonEnabled(true);
                setDisableConfirmationOnExit(true);
                setConfirmButtonEnabled(true);
                wizardConfiguration.setNextActivityClass(WizardE4UWiFiSelectType.class);
                setConfirmButtonText(getString(R.string.activity_dialog_repeat));
            }
        }

    }

    /**
     * Restarts communication and then waits in two phases, each with its own full timeout: first
     * for the connection to reach CONNECTED, polled every second, then for the device to answer,
     * polled every 500 ms. With a timeout of 60000 ms the whole wait can come close to 120
     * seconds.
     */
    private FindDeviceResult findDevice(int timeoutMilliseconds) throws InterruptedException {
        long startTime;

        //
        // Riavvia la comunicazione con il dispositivo
        //
        DeviceManager.stopRemoteDevice();
        DeviceManager.startRemoteDevice();

        // attende che il canale di comunicazione sia stabilito, poi che il dispositivo risponda

        startTime = System.currentTimeMillis();
        while (DeviceManager.getRemoteDevice().getConnection().getState() != ConnectionState.CONNECTED) {
            Thread.sleep(1000);

            // The elapsed time is checked after the sleep, so this phase can run up to about a
            // second past the timeout.
            if ((System.currentTimeMillis() - startTime) > timeoutMilliseconds) {
                return FindDeviceResult.NOT_FOUND;
            }
        }

        startTime = System.currentTimeMillis();
        while ( (System.currentTimeMillis() - startTime) < timeoutMilliseconds) {
            if (DeviceManager.getRemoteDevice().canTalk()) return FindDeviceResult.FOUND;
            Thread.sleep(500);
        }

        return FindDeviceResult.NOT_FOUND;
    }

    /**
     * The PIN read from the device over the current link, kept only if it parses as a number of at
     * least 10000. A smaller value is replaced by a fresh five-digit one, and so are a null or
     * non-numeric value and a failed read.
     */
    public static String getDeviceSecurityPin() {
        try {
            String pin = DeviceManager.getRemoteDevice().getCommandHelper().getParameter("PIN");
            // A leading-zero value such as "00123" parses to 123 and is replaced. A value outside
            // the long range throws and is replaced in the same way.
            if (Long.valueOf(pin) >= 10000) {
                return pin;
            }
        } catch (Exception ex) {
        }
        // With bounds 10000 and 99999 the result is always a five-digit number.
        return String.valueOf(getRandomInteger(10000, 99999));
    }

    /**
     * Returns a value between aStart and aEnd, both included. For 10000 and 99999 the range is
     * 90000. nextDouble gives a number from 0 up to but not including 1, so the truncated fraction
     * is 0 to 89999, and adding the start gives 10000 to 99999. The range is computed as a long so
     * that wide int bounds cannot overflow.
     */
    public static int getRandomInteger(int aStart, int aEnd) {
        Random aRandom  = new SecureRandom();
        if (aStart > aEnd) {
            throw new IllegalArgumentException("Start cannot exceed End.");
        }
        //get the range, casting to long to avoid overflow problems
        long range = (long)aEnd - (long)aStart + 1;
        // compute a fraction of the range, 0 <= frac < range
        long fraction = (long)(range * aRandom.nextDouble());
        long randomNumber =  (long)(fraction + aStart);
        return (int)randomNumber;
    }

    /**
     * Looks up the saved network whose SSID matches the scanned one. Saved SSIDs are compared in
     * their quoted form. An entry that throws, for example one with a null SSID, is skipped and
     * the search goes on. The result is true only when a match is found and enableNetwork, called
     * with disableOthers set, reports success.
     */
    private boolean addNetworkAndActivate(ScanResult scanResult) {
        WifiConfiguration wifiConfig = null;
        List<WifiConfiguration> configs = wifiManager.getConfiguredNetworks();

        // search the target WiFi configuration
        for (WifiConfiguration c : configs) {
            try {
                if (c.SSID.equals("\"" + scanResult.SSID + "\"")) {
                    wifiConfig = c;
                    break;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        return ( ( wifiConfig != null ) &&
                ( wifiManager.enableNetwork(wifiConfig.networkId, true) == true ) );
    }
}
