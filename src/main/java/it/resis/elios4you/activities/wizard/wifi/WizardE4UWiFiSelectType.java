/*
 * Wizard page where the user chooses a direct or an indirect Wi-Fi connection. On creation a
 * background task, behind a wait dialog, disables the remote device's data collectors and then
 * stops it, so the running link is halted before setup begins. Confirming stores the choice as the
 * direct-mode intent in shared preferences and sends the wizard to the reset-button page or to the
 * indirect-type page.
 */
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

public class WizardE4UWiFiSelectType extends WizardActivity {

    private ConnectionConfiguration configuration;
    private RadioButton radioButtonIndirect;
    private RadioButton radioButtonDirect;

    @Override
    public void onCreate(Bundle savedInstanceState){

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_wizard_wifi_select_connection_type);

        // Built empty, not loaded from shared preferences first as the enter-id page does before
        // saving.
        configuration = new ConnectionConfiguration();
        radioButtonIndirect = (RadioButton)findViewById(R.id.radioIndirect);
        radioButtonDirect = (RadioButton)findViewById(R.id.radioDirect);

        this.setOnWizardPageConfirmation(new OnWizardPageConfirmation() {
            @Override
            public boolean onWizardPageConfirmationOccurs() {

                // Saved on every confirmation. Direct goes straight to the reset-button page.
                // Indirect first asks how the device joins the home network.
                configuration.setDirectModeIntent(radioButtonDirect.isChecked());
                configuration.saveToSharedPreferences(getApplicationContext());

                if (radioButtonDirect.isChecked())
                    wizardConfiguration.setNextActivityClass(ActivityWiFiWizardE4UResetButton.class);
                else
                    wizardConfiguration.setNextActivityClass(WizardE4UWiFiSelectTypeIndirect.class);

                // Unlike the search page, which returns true to stay open, false lets the wizard
                // advance to the page just chosen.
                return false;

            }
        });

        // Started after the confirmation listener is set; the indeterminate dialog covers the page
        // until the device is stopped.
        new PrepareForWizardAsyncTask().execute();

    }

    /**
     * Each handler only checks its own button; confirmation reads radioButtonDirect alone, so
     * indirect means direct is unchecked.
     */
    public void clickDirectMode(View v){
        radioButtonDirect.setChecked(true);
    }

    public void clickIndirectMode(View v){
        radioButtonIndirect.setChecked(true);
    }

    /**
     * <p>This asynchronous task stops the already running Remote Device service.</p>
     */
    private class PrepareForWizardAsyncTask extends AsyncTask<Void, Void, Void>{

        private ProgressDialog dialog;

        @Override
        protected void onPreExecute() {
            dialog = ProgressDialog.show(WizardE4UWiFiSelectType.this,
                    WizardE4UWiFiSelectType.this.getResources().getString(R.string.activity_dialog_generic_title),
                    WizardE4UWiFiSelectType.this.getResources().getString(R.string.wifi_wizard_dialog_preparing_message),
                    true);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Errors are ignored so the wizard continues even with no running device. If disabling
            // the collectors throws, stopRemoteDevice is still called.
            try{
                try{
                    // Collectors are disabled before the device is stopped.
                    DeviceManager.getRemoteDevice().disableDataCollectors();
                }
                finally{
                    DeviceManager.stopRemoteDevice();
                }
            }
            catch (Exception ex){
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result){
            super.onPostExecute(result);
            // The dialog field was set in onPreExecute, which runs on the UI thread before the
            // background work, so it is set here.
            dialog.dismiss();
        }
    }

}
