/*
 * Lets the user pick one of three relay connection modes, "on", "off" or "auto", and applies the
 * choice. onCreate loads a ConnectionConfiguration from SharedPreferences, and readConfiguration
 * mirrors its mode onto the radio buttons. clickOk starts WriteRelayConfiguration, which writes
 * the checked mode back, tries to send a security PIN to the device, saves the configuration,
 * restarts the remote device and closes the activity. clickCancel closes without running the task,
 * so the only other stored change is the default written by readConfiguration.
 */
package it.resis.elios4you.activities.fourcloud.application;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.RadioButton;

import it.resis.elios4you.R;
import it.resis.elios4you.activities.BaseActivity;
import it.resis.elios4you.activities.wizard.wifi.ActivityWiFiWizardIndirectSendAndVerify;
import it.resis.elios4you.framework.remotedevice.DeviceManager;
import it.resis.elios4you.framework.remotedevice.smartconnection.ConnectionConfiguration;
import it.resis.elios4you.framework.utilities.LogBridge;

import java.net.ConnectException;

public class Activity4CloudConfiguration extends BaseActivity
{
    //------------------------------------------------------------------------------
    // PRIVATE STATIC MEMBERS
    //------------------------------------------------------------------------------
    private static final String TAG = "Activity4CloudConfiguration";
    //------------------------------------------------------------------------------
    // PRIVATE MEMBERS
    //------------------------------------------------------------------------------
    private RadioButton radioButton4CloudConnectionAlwaysOff;
    private RadioButton radioButton4CloudConnectionAlwaysOn;
    private RadioButton radioButton4CloudConnectionAuto;

    /**
     * Shared by the UI thread and WriteRelayConfiguration; it must be loaded in onCreate before
     * readConfiguration or the task reads it.
     */
    private ConnectionConfiguration configuration;
    //------------------------------------------------------------------------------
    // LIFECYCLE EVENTS
    //------------------------------------------------------------------------------
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Imposta la vista del layout
        setContentView(R.layout.activity_4_cloud_configuration);
        setStatusBarTitle(getText(R.string.activity_4_cloud_connection_title));

        // Recupera i controlli presenti nel layout
        radioButton4CloudConnectionAlwaysOff = (RadioButton)findViewById(R.id.radioButton4CloudConnectionAlwaysOff);
        radioButton4CloudConnectionAuto = (RadioButton)findViewById(R.id.radioButton4CloudConnectionAuto);
        radioButton4CloudConnectionAlwaysOn = (RadioButton)findViewById(R.id.radioButton4CloudConnectionAlwaysOn);

        // Gestisce la tastiera
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // Crea la configurazione di connessione
        configuration = new ConnectionConfiguration();
        // Recupera la configurazione salvata in SharedPreferences
        configuration.loadFromSharedPreferences(getApplicationContext());

        // Carica la configurazione
        readConfiguration();
    }
    //------------------------------------------------------------------------------
    // EVENT METHODS
    //------------------------------------------------------------------------------
    public void clickOk(View view)
    {
        // Salva la configurazione
        new WriteRelayConfiguration().execute();
    }

    /**
     * Discards the radio selection; the only write that may already have happened is the "auto"
     * default stored by readConfiguration.
     */
    public void clickCancel(View view)
    {
        // Annulla le modifiche
        finish();
    }
    //------------------------------------------------------------------------------
    // PRIVATE METHODS
    //------------------------------------------------------------------------------
    private void readConfiguration()
    {
        // A missing mode is defaulted to "auto" and persisted at once, so the equals calls below
        // never see null, and a later load returns "auto" even if the user cancels.
        if (configuration.getRelayMode() == null)
        {
            configuration.setRelayMode("auto");
            configuration.saveToSharedPreferences(getApplicationContext());
        }

        // These are exact, case-sensitive matches, so a stored value other than the three strings
        // leaves every radio button unchecked.
        if (configuration.getRelayMode().equals("on")) radioButton4CloudConnectionAlwaysOn.setChecked(true);
        if (configuration.getRelayMode().equals("off")) radioButton4CloudConnectionAlwaysOff.setChecked(true);
        if (configuration.getRelayMode().equals("auto")) radioButton4CloudConnectionAuto.setChecked(true);
    }
    //------------------------------------------------------------------------------
    // INNER CLASSES
    //------------------------------------------------------------------------------
    private class WriteRelayConfiguration extends AsyncTask<Void, Void, Boolean>
    {
        private ProgressDialog progressDialog;
        //------------------------------------------------------------------------------
        // CONSTRUCTOR
        //------------------------------------------------------------------------------
        public WriteRelayConfiguration()
        {
        }
        //------------------------------------------------------------------------------
        // METHODS
        //------------------------------------------------------------------------------
        @Override
        protected void onPreExecute()
        {
            // The indeterminate progress dialog stays up until onPostExecute dismisses it.
            progressDialog = ProgressDialog.show(Activity4CloudConfiguration.this, getText(R.string.activity_dialog_generic_title), getText(R.string.activity_dialog_message_wait), true);
        }

        /**
         * Always returns true: a failed PIN exchange is only logged and a failed restart is
         * ignored, so onPostExecute cannot tell success from failure.
         */
        @Override
        protected Boolean doInBackground(Void... params)
        {
            // Salva le impostazioni
            if (radioButton4CloudConnectionAlwaysOn.isChecked()) configuration.setRelayMode("on");
            if (radioButton4CloudConnectionAlwaysOff.isChecked()) configuration.setRelayMode("off");
            if (radioButton4CloudConnectionAuto.isChecked()) configuration.setRelayMode("auto");

            // If getting or sending the PIN throws ConnectException, the configuration keeps its
            // previous PIN, and the relay mode set above is still saved below.
            try
            {
                // Verifica se è gia stato creato un PIN di sicurezza
                String securityPin = ActivityWiFiWizardIndirectSendAndVerify.getDeviceSecurityPin();

                // Invia il PIN al dispositivo ed alla configurazione
                DeviceManager.getRemoteDevice().getCommandHelper().setParameter("PIN", securityPin);
                // This line is reached only when setParameter did not throw, so the stored PIN is
                // the one just sent to the device.
                configuration.setSecurityPin(securityPin);
            }
            catch (ConnectException connectException)
            {
                LogBridge.d(TAG, connectException.getMessage());
            }

            // Salva la configurazione in SharedPreferences
            configuration.saveToSharedPreferences(getApplicationContext());

            // Interrompe le connessioni del client remoto
            DeviceManager.stopRemoteDevice();

            // Saving happens before the stop and start, so the restarted remote device runs after
            // the new settings are persisted; any exception from the start is swallowed and the
            // task carries on.
            try
            {
                // Avvia il client remoto
                DeviceManager.startRemoteDevice();
            }
            catch (Exception ex)
            {
                // Nessuna azione richiesta
            }

            // Restituisce il risultato
            return true;
        }

        /**
         * Ignores the result and always dismisses the progress dialog before closing the activity.
         */
        @Override
        protected void onPostExecute(Boolean aBoolean)
        {
            // Chiude la finestra di dialogo mostrata durante le comunicazioni con il dispositivo
            progressDialog.dismiss();

            // Chiude l'attività
            finish();
        }
    }
}
