/*
 * Last wizard page after a successful binding: the cancel button is disabled, and the confirm
 * button reads finish.
 */
package it.resis.elios4you.activities.redcap;

import android.os.Bundle;

import it.resis.elios4you.R;
import it.resis.elios4you.wizard.WizardActivity;

public class ActivityPlugWizardBindingOK extends WizardActivity {
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_redcap_plug_wizard_binding_ok);
		setCancelButtonEnabled(false);
		setConfirmButtonText(getText(R.string.activity_dialog_finish));
	}
}
