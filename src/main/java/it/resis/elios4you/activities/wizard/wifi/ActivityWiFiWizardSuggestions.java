/*
 * Shows a static page of Wi-Fi suggestions and sends the wizard on to
 * ActivityWiFiWizardE4UResetButton, with no logic of its own.
 */
package it.resis.elios4you.activities.wizard.wifi;

import android.os.Bundle;

import it.resis.elios4you.R;
import it.resis.elios4you.wizard.WizardActivity;

public class ActivityWiFiWizardSuggestions extends WizardActivity {

    @Override
    public void onCreate(Bundle savedInstanceState){

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_wizard_wifi_suggestions);

        wizardConfiguration.setNextActivityClass(ActivityWiFiWizardE4UResetButton.class);

    }

}
