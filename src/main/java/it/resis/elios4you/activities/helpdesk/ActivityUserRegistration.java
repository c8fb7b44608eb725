package it.resis.elios4you.activities.helpdesk;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import it.resis.elios4you.Elios4youApplication;
import it.resis.elios4you.R;
import it.resis.elios4you.activities.BaseActivity;
import it.resis.elios4you.framework.remotedevice.smartconnection.ConnectionConfiguration;
import it.resis.elios4you.framework.webservices.maintenance.UserRegistrationService;

import java.util.Locale;

/**
 * Collects name, e-mail and phone, and stores them locally. Once the privacy policy is accepted,
 * it sends them to the registration service.
 */
public class ActivityUserRegistration extends BaseActivity {

    /** Objects */
    private EditText             editTextUserName;
    private EditText             editTextUserEMail;
    private EditText             editTextUserPhoneNumber;
    private CheckBox             checkBoxPrivacyPolicyAccepted;
    private Button               btPolicy;
    // Progress dialog window
    private ProgressDialog       progressDialog;
    // Alert Dialog (used to show completion or error messages)
    private AlertDialog.Builder  alertDialog;
    private String               userName;
    private String               userMail;
    private String               userPhone;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Carico il layout 
        setContentView(R.layout.activity_helpdesk_register_user_data);

        // view objects
        checkBoxPrivacyPolicyAccepted = (CheckBox) findViewById(R.id.checkBoxPrivacyPolicyAccepted);
        // Fields are prefilled from the saved values, so registering again starts from the last
        // data entered.
        editTextUserName = (EditText) findViewById(R.id.editTextUserName);
        // Leggo il nome dell'utente salvato in precedenza
        editTextUserName.setText(Elios4youApplication.getInstance().getLocalSettings().getUserRegistrationName());
        editTextUserEMail = (EditText) findViewById(R.id.editTextUserEMail);
        // Leggo l'email dell'utente salvata in precedenza
        editTextUserEMail.setText(Elios4youApplication.getInstance().getLocalSettings().getUserRegistrationMail());
        editTextUserPhoneNumber = (EditText) findViewById(R.id.editTextUserPhoneNumber);
        // Leggo il numero di telefono salvato in precedenza
        editTextUserPhoneNumber.setText(Elios4youApplication.getInstance().getLocalSettings().getUserRegistrationPhone());

        // Setto il colore di sfondo del button dell'informativa privacy
        btPolicy = (Button) findViewById(R.id.btPolicy);
        btPolicy.setBackgroundColor(Color.BLUE);     

    }

    /**
     * Name and e-mail are required, while the phone is optional. All three are trimmed before
     * checking and saving.
     */
    public void clickOk(View v) {
    	
        // leggo i dati dell'utente
        userName = editTextUserName.getText().toString().trim();
        userMail = editTextUserEMail.getText().toString().trim();
        userPhone = editTextUserPhoneNumber.getText().toString().trim();

        // se il nome e la mail sono valorizzati ...
        if ((userName.length() != 0) && (userMail.length() != 0)) {
            // Salvo i dati su shared preferences
            Elios4youApplication.getInstance().getLocalSettings().setUserRegistrationName(userName);
            // The values are stored before the policy check. They persist even when the policy is
            // not accepted or the send later fails.
            Elios4youApplication.getInstance().getLocalSettings().setUserRegistrationMail(userMail);
            Elios4youApplication.getInstance().getLocalSettings().setUserRegistrationPhone(userPhone);

            // se l'utente ha accettato l'informativa ...
            if (checkBoxPrivacyPolicyAccepted.isChecked()) {
                // invio i dati utente al server
                new SendUserRegistrationDataTask().execute();
            } 
            else {
                // altrimenti messaggio di errore
                alertDialog = new AlertDialog.Builder(ActivityUserRegistration.this);
                alertDialog.setMessage(getText(R.string.activity_settings_user_registration_need_policy_confirmation));
                alertDialog.setCancelable(true);
                alertDialog.setPositiveButton(getText(R.string.activity_dialog_ok), null);

                alertDialog.show();
            }
        } 
        else {
            // se il nome dell'utente e la mail non sono valorizzati
            // visualizzo un messaggio di errore
            alertDialog = new AlertDialog.Builder(ActivityUserRegistration.this);
            alertDialog.setMessage(getText(R.string.activity_settings_user_registration_missing_field));
            alertDialog.setCancelable(true);
            alertDialog.setPositiveButton(getText(R.string.activity_dialog_ok), null);

            alertDialog.show();
        }
    }

    /**
     * Only the language code "it" gets the Italian privacy page. Every other language gets the
     * English one.
     */
    public void viewPolicy(View v) {
        // Controllo la lingua del dispositivo
        String language = Locale.getDefault().getLanguage();
        
        String privacyURL = "https://www.vendor.example/privacy/";
        if (!language.equals("it")) privacyURL = "https://www.vendor.example/en/privacy/";
        
        // Apro l'informativa privacy corrispondente alla lingua
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(privacyURL)));
    }
        
    public void clickCancel(View v) {
        finish();
    }


    /**
     * Sends the values stored in local settings, not the text fields, so it sends exactly what
     * clickOk saved.
     */
    private class SendUserRegistrationDataTask extends AsyncTask<Void, Void, Boolean> {


        @Override
        protected void onPreExecute() {
            // Show the progress dialog box
            progressDialog = ProgressDialog.show(ActivityUserRegistration.this, getText(R.string.activity_dialog_generic_title), 
                    getText(R.string.activity_settings_user_registration_sending_message), true);
        }

        @Override
        protected Boolean doInBackground(Void... arg0) {

            try {

                // Load the current device settings from shared preferences in order to have the device identifier to send to the server
                ConnectionConfiguration connectionConfiguration = new ConnectionConfiguration();
                connectionConfiguration.loadFromSharedPreferences(getApplicationContext());

                // Build the registration data string to send to the server
                String registrationDataString = "USER_NAME=" + Elios4youApplication.getInstance().getLocalSettings().getUserRegistrationName();
                // Produces
                // "USER_NAME=<name>;USER_MAIL=<mail>;USER_PHONE=<phone>;REMOTE_DEVICE_SERIAL_NUMBER=<id>".
                // An empty phone leaves nothing after "USER_PHONE=".
                registrationDataString = registrationDataString + ";USER_MAIL=" + Elios4youApplication.getInstance().getLocalSettings().getUserRegistrationMail();
                registrationDataString = registrationDataString + ";USER_PHONE=" + Elios4youApplication.getInstance().getLocalSettings().getUserRegistrationPhone();
                registrationDataString = registrationDataString + ";REMOTE_DEVICE_SERIAL_NUMBER=" + connectionConfiguration.getDeviceIdentity();

                // Send registration data to the server
                UserRegistrationService userDataRegService = new UserRegistrationService(getApplicationContext());
                boolean ret = userDataRegService.send(registrationDataString);
                // A false result and any exception both end in the retry dialog.
                if (ret) return true;

            } catch (Exception e) { 

            }

            return false;
        }

        @Override
        protected void onPostExecute(Boolean result) {

            // Hide the progress dialog box
            progressDialog.dismiss();

            // One builder serves both outcomes and is shown once at the end.
            alertDialog = new AlertDialog.Builder(ActivityUserRegistration.this);

            if (result) {
                // Indicate that the product has been registered local (internal setting)
                Elios4youApplication.getInstance().getLocalSettings().setUserRegistrationComplete(true);

                // Show success message and exit the activity
                alertDialog.setMessage(getText(R.string.activity_settings_user_registration_send_ok));
                alertDialog.setPositiveButton(getText(R.string.activity_dialog_ok), 
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                                finish();
                            }
                        });
                // With a null negative button, only OK is shown.
                alertDialog.setNegativeButton(null, null);
            }

            else {
                // Show an error message, and ask the user to resend data
                // If user doesn't agree, exit the activity
                alertDialog.setMessage(getText(R.string.activity_settings_user_registration_send_error));
                // Not cancelable, so the user has to answer yes or no.
                alertDialog.setCancelable(false);
                alertDialog.setPositiveButton(getText(R.string.activity_dialog_yes), 
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                                // An AsyncTask runs only once, so a retry needs a new task. It
                                // reads the stored values again.
                                new SendUserRegistrationDataTask().execute();
                            }
                        });
                alertDialog.setNegativeButton(getText(R.string.activity_dialog_no), null);
            }

            alertDialog.show();
        }
    }
}
