/*
 * Edits the Italian economic settings held in the shared SipEdit.conf object and writes them to
 * the device. onCreate loads the current values into the form and ties the spinner to which tariff
 * fields are visible. clickOk checks the form and then starts SaveDeviceConfiguration. That task
 * copies the form into SipEdit.conf on the UI thread, writes it on a worker thread with retries,
 * and then either closes the screen or offers another save.
 */
package it.resis.elios4you.activities.settings.installation;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;

import it.resis.elios4you.R;
import it.resis.elios4you.activities.FormActivity;
import it.resis.elios4you.activities.analysis.ActivityAnalysis;
import it.resis.elios4you.data.economy.it.ItalyAnalysisManager;
import it.resis.elios4you.framework.devices.ConfigurationException;
import it.resis.elios4you.framework.remotedevice.DeviceManager;
import it.resis.elios4you.framework.remotedevice.elios4you.Elios4youConfiguration;
import it.resis.elios4you.framework.utilities.DateUtiltities;

public class ActivitySIPItaly extends FormActivity
{

    /**
     * Spinner position picks the billing mode: 0 is a single production tariff, 1 is two tariffs,
     * and any other position uses neither.
     */
    Spinner spinnerTipoGestioneEconomica;
    EditText editTextPowerProduction;
    EditText editTextPowerExchange;
    EditText editTextTariffaUnicaProduzione;
    EditText editTextTariffaOmnicomprensiva;
    EditText editTextTariffaPremioAutoconsumo;
    EditText editTextTariffaPrelievoF1;
    EditText editTextTariffaPrelievoF23;
    
    /**
     * Set once in onCreate from the device's ECP parameter, and decides whether the
     * production-capacity field can be edited.
     */
    boolean pvPowerEnabled = false;
    
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sip_italy);
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        
        spinnerTipoGestioneEconomica = (Spinner)findViewById(R.id.spinnerTipoContoEnergetico);
        spinnerTipoGestioneEconomica.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {

                // Shows at most one of the two tariff layouts, so only the fields that match the
                // chosen mode can be seen and filled in.
                switch (position)
                {
                case 0:
                    findViewById(R.id.linearLayoutContoI_IV).setVisibility(View.VISIBLE);
                    findViewById(R.id.linearLayoutContoV).setVisibility(View.GONE);
                    break;

                case 1:
                    findViewById(R.id.linearLayoutContoI_IV).setVisibility(View.GONE);
                    findViewById(R.id.linearLayoutContoV).setVisibility(View.VISIBLE);
                    break;
                default:
                    findViewById(R.id.linearLayoutContoI_IV).setVisibility(View.GONE);
                    findViewById(R.id.linearLayoutContoV).setVisibility(View.GONE);
                    break;

                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {

            }
        });
        
        
        // Only values 0 to 2 move the spinner, and setSelection fires the listener above so the
        // right layout appears; any other value leaves the spinner's default position.
        switch(ItalyAnalysisManager.getTipoGestioneEconomica(SipEdit.conf))
        {
        case 0:
            spinnerTipoGestioneEconomica.setSelection(0);
            break;
        case 1:
            spinnerTipoGestioneEconomica.setSelection(1);
            break;
        case 2:
            spinnerTipoGestioneEconomica.setSelection(2);
            break;
        default:
            break;
        }
        
        
        // Reads the live device configuration, not SipEdit.conf, so this flag follows the device's
        // ECP parameter and not the values being edited.
        pvPowerEnabled = DeviceManager.getConfigurableDevice().getConfiguration().getParameter("ECP").getValue().equals("");
        
        editTextPowerProduction = (EditText)findViewById(R.id.editTextPowerProduction);
        editTextPowerProduction.setText(String.valueOf(SipEdit.conf.getGenerationCapacity()));
        editTextPowerProduction.setEnabled(pvPowerEnabled);
        
        editTextPowerExchange = (EditText)findViewById(R.id.editTextPowerExchange);
        editTextPowerExchange.setText(String.valueOf(SipEdit.conf.getExchangePower()));
        
        editTextTariffaUnicaProduzione = (EditText)findViewById(R.id.editTextTariffaUnicaProduzione);
        editTextTariffaUnicaProduzione.setText(String.valueOf(SipEdit.conf.getProductionBillingFirstTariff()));
        
        editTextTariffaOmnicomprensiva = (EditText)findViewById(R.id.editTextTariffaOmnicomprensiva);
        // Both the single-tariff field and this field show the first production tariff, because on
        // save whichever mode is chosen writes its first field back to that same value.
        editTextTariffaOmnicomprensiva.setText(String.valueOf(SipEdit.conf.getProductionBillingFirstTariff()));
        
        editTextTariffaPremioAutoconsumo = (EditText)findViewById(R.id.editTextTariffaPremioAutoconsumo);
        // Filled whatever the mode, but it is only saved back when the spinner is at position 1.
        editTextTariffaPremioAutoconsumo.setText(String.valueOf(SipEdit.conf.getProductionBillingSecondTariff()));
        
        editTextTariffaPrelievoF1 = (EditText)findViewById(R.id.editTextTariffaPrelievoF1);
        editTextTariffaPrelievoF1.setText(String.valueOf(SipEdit.conf.getWithdrawnTariffF1()));
        
        editTextTariffaPrelievoF23 = (EditText)findViewById(R.id.editTextTariffaPrelievoF23);
        editTextTariffaPrelievoF23.setText(String.valueOf(SipEdit.conf.getWithdrawnTariffF23()));
        
    }

    /**
     * Saving only starts if validateForm accepts every field under baseLayout, so a bad value ends
     * the click with nothing changed.
     */
    public void clickOk(View view)
    {
        // Viene eseguita una validazione sul form, se ci sono dei valori errati non si procede al salvataggio
        if (!validateForm((ViewGroup)findViewById(R.id.baseLayout)))
            return;

        // La procedura di salvataggio e' gestita in un task asincrono
        (new SaveDeviceConfiguration()).execute();
    }

    public void clickCancel(View view)
    {
        finish();
    }
    
    /**
     * An AsyncTask instance can run only once, so each new save, including a retry from the
     * failure dialog, creates a new instance.
     */
    private class SaveDeviceConfiguration extends AsyncTask<Void, Void, Boolean>
    {
        /**
         * The loop test uses <=, so this allows up to five write attempts, counting from zero to
         * four.
         */
        private static final long MAX_ATTEMPS = 4;
        private ProgressDialog progressDialog;

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();


            // Runs on the UI thread before the background work, so all EditText reads and changes
            // to SipEdit.conf happen here, not in doInBackground.
            SipEdit.conf.setCountry(Elios4youConfiguration.COUNTRY_ITALY);
            SipEdit.conf.setTimeZoneId("Europe/Rome");
            SipEdit.conf.setLanguageId(Elios4youConfiguration.getLanguageIdByAndroidLanguage());
            SipEdit.conf.setGenerationCapacity(Float.parseFloat(editTextPowerProduction.getText().toString()));
            SipEdit.conf.setExchangePower(Float.parseFloat(editTextPowerExchange.getText().toString()));


            SipEdit.conf.setWithdrawnTariffF1(Float.parseFloat(editTextTariffaPrelievoF1.getText().toString()));
            SipEdit.conf.setWithdrawnTariffF23(Float.parseFloat(editTextTariffaPrelievoF23.getText().toString()));

            // Mirrors the spinner listener: position 1 saves two tariffs as DOUBLE, and any other
            // position is saved as SINGLE. Positions past 1 get a first tariff of 0 because their
            // fields were hidden.
            switch(spinnerTipoGestioneEconomica.getSelectedItemPosition())
            {
            case 0:
                SipEdit.conf.setProductionBillingType(Elios4youConfiguration.ProductionBillingType.SINGLE);
                SipEdit.conf.setProductionBillingFirstTariff(Float.parseFloat(editTextTariffaUnicaProduzione.getText().toString()));
                break;

            case 1:
                SipEdit.conf.setProductionBillingType(Elios4youConfiguration.ProductionBillingType.DOUBLE);
                SipEdit.conf.setProductionBillingFirstTariff(Float.parseFloat(editTextTariffaOmnicomprensiva.getText().toString()));
                SipEdit.conf.setProductionBillingSecondTariff(Float.parseFloat(editTextTariffaPremioAutoconsumo.getText().toString()));
                break;
            default:
                SipEdit.conf.setProductionBillingType(Elios4youConfiguration.ProductionBillingType.SINGLE);
                SipEdit.conf.setProductionBillingFirstTariff(0);
                break;
            }

            // Fasce orarie fisse: vengono impostati solo i primi due set, gli altri sono azzerati
            SipEdit.conf.setTimeSlots1(37926L);
            SipEdit.conf.setTimeSlots2(13230L);
            SipEdit.conf.setTimeSlots3(0);
            SipEdit.conf.setTimeSlots4(0);
            
            // The offset is worked out for the same zone set just above, so the zone ID and the
            // offset always match.
            SipEdit.conf.setTimeZoneOffset(DateUtiltities.getTimeZoneOffset("Europe/Rome"));


            // Mostra il ProgressDialog che blocca l'interfaccia
            progressDialog = ProgressDialog.show(ActivitySIPItaly.this, getText(R.string.activity_dialog_generic_title),
                    getText(R.string.activity_dialog_message_wait), true);
        }

        @Override
        protected Boolean doInBackground(Void... parametri)
        {
            // Scrive la configurazione sul dispositivo, con piu' tentativi
            int attempts = 0;
            boolean successWriting = false;

            // The loop ends on the first good write, after five failed attempts, or when the sleep
            // is interrupted.
            while ((successWriting == false) && (attempts <= MAX_ATTEMPS))
            {
                try
                {
                    // The device's in-memory configuration is updated only after write succeeds,
                    // so a failed attempt leaves it as it was.
                    SipEdit.conf.write(true);
                    DeviceManager.getConfigurableDevice().getConfiguration().copyFrom(SipEdit.conf);

                    successWriting = true;
                }
                catch (ConfigurationException e)
                {
                    // Scrittura fallita, nessuna eccezione propagata
                }

                // Counted whether the attempt worked or not, so a success is followed by the same
                // 500 ms wait before the loop test ends the loop.
                attempts++;

                // Attende 500 ms dopo ogni tentativo
                try
                {
                    Thread.sleep(500);
                }
                catch (InterruptedException e)
                {
                    // An interrupt stops any further retries and returns whatever state
                    // successWriting is in.
                    break;
                }
            }

            // Returns false only when every attempt threw ConfigurationException or an interrupt
            // stopped the loop before a write succeeded.
            return successWriting;
        }

        @Override
        protected void onPostExecute(Boolean resultSuccessWriting)
        {
            // Runs on the UI thread, so it can close the dialog shown in onPreExecute and show new
            // dialogs.
            super.onPostExecute(resultSuccessWriting);

            // Chiude la finestra di avanzamento
            progressDialog.dismiss();

            // Verifica il risultato del salvataggio
            if (!resultSuccessWriting)
            {
                AlertDialog.Builder builder = new AlertDialog.Builder(ActivitySIPItaly.this);

                // The dialog cannot be cancelled, so the user has to pick Yes or No.
                builder.setCancelable(false);
                builder.setMessage(getText(R.string.activity_writing_failed_retry));

                // Yes runs the whole save again, including re-reading the form in onPreExecute, so
                // edits made since the failure are picked up.
                builder.setPositiveButton(getText(R.string.activity_dialog_yes), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        (new SaveDeviceConfiguration()).execute();
                    }
                });

                // No only closes the dialog and leaves the form open with its values, so the user
                // can fix them or cancel.
                builder.setNegativeButton(getText(R.string.activity_dialog_no), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                    }
                });

                builder.show();
            }
            else
            {
                // Forza l'aggiornamento della vista
                ActivityAnalysis.updateViewRequest = true;

                // Chiude questa Activity
                finish();
            }
        }
    }
    
    

}
