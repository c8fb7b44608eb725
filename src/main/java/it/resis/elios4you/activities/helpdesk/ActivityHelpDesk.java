package it.resis.elios4you.activities.helpdesk;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.preference.Preference;
import android.view.View;

import it.resis.elios4you.Elios4youApplication;
import it.resis.elios4you.R;
import it.resis.elios4you.activities.BasePreferenceActivity;

/**
 * Help desk entry screen. It offers user registration and messages to the help desk, and it is
 * blocked while the phone is on the device's own Wi-Fi.
 */
public class ActivityHelpDesk extends BasePreferenceActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // The preferences must be loaded before the findPreference calls below. Otherwise they
        // return null and setting the listeners throws.
        addPreferencesFromResource(R.xml.helpdesk);

        // Carico il layout che ospita la lista delle preferences e
        // lo imposto come layout principale dell'activity
        setContentView(R.layout.activity_settings_main);
        
        // Imposto il titolo della status bar
        setStatusBarTitle(getText(R.string.activity_helpdesk_title));
        
        // Imposto il comportamento del click dell'icona registrazione dati utente
        Preference myPrefRegisterUserData = findPreference("register_user_data");
        myPrefRegisterUserData.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            public boolean onPreferenceClick(Preference preference) {
                // Apro la activity di registrazione dati utente
                startActivity(new Intent(getBaseContext(), ActivityUserRegistration.class));
                // Returning false leaves the click unconsumed, so any default handling of the
                // preference still runs.
                return false;
            }
        });
        
        // Imposto il comportamento del click dell'icona invio messaggio all'help desk
        Preference myPrefMessageToHelpDesk = findPreference("send_message_to_helpdesk");
        myPrefMessageToHelpDesk.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            // The help desk form opens only once registration is marked complete. Until then the
            // user is offered the registration screen.
            public boolean onPreferenceClick(Preference preference) {
                // se la registrazione è andata a buon fine apro la maschera dell'helpdesk
                if (Elios4youApplication.getInstance().getLocalSettings().getUserRegistrationComplete())
                {
                    // Apro la activity con la maschera per email all'help desk
                    startActivity(new Intent(getBaseContext(), ActivitySendRequestToHelpdesk.class));
                }
                else
                {
                    // Messaggio che informa l'utente che deve prima registrarsi
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(ActivityHelpDesk.this);
                    alertDialog.setMessage(ActivityHelpDesk.this.getText(R.string.activity_helpdesk_incomplete_user_registration_message));
                    alertDialog.setPositiveButton(ActivityHelpDesk.this.getText(R.string.activity_dialog_yes), 
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    // Apro la activity di registrazione dati utente
                                    startActivity(new Intent(getBaseContext(), ActivityUserRegistration.class));
                                }
                            });
                    // With a null listener, "No" just dismisses the dialog.
                    alertDialog.setNegativeButton(ActivityHelpDesk.this.getText(R.string.activity_dialog_no), null);
                    alertDialog.show();
                }
                return false;
            }
        });
        
        // Stays false if any step of the SSID lookup throws, so a failed check never blocks the
        // screen.
        boolean E4UNetworkFound = false;
        try {
            // Controllo se sono connesso all'access point dell'Elios4you
            E4UNetworkFound = ((WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE)).getConnectionInfo().getSSID().contains("E4U-");
        } catch (Exception e) {}
        if (E4UNetworkFound) {
            // Se sono connesso visualizzo un messaggio che informa l'utente che deve disconnettersi
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
            // Not cancelable, and OK closes the activity, so the help desk cannot be used while
            // connected to an SSID containing "E4U-".
            alertDialog.setCancelable(false);
            alertDialog.setTitle(getText(R.string.activity_dialog_generic_title));
            alertDialog.setMessage(getText(R.string.activity_helpdesk_invalid_wifi_error_message));
            alertDialog.setPositiveButton(getText(R.string.activity_dialog_ok), 
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    	finish();
                    }
                });
            alertDialog.show();
        }

    }

    public void clickBack(View arg0) {
        finish();
    }
    
}
