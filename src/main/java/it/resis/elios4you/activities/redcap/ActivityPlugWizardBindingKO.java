/*
 * Wizard page shown when plug binding fails. Its confirm button is relabelled to repeat and sends
 * the user back to the wizard's start page instead of moving forward.
 */
package it.resis.elios4you.activities.redcap;

import android.os.Bundle;

import it.resis.elios4you.R;
import it.resis.elios4you.wizard.OnWizardPageConfirmation;
import it.resis.elios4you.wizard.WizardActivity;

public class ActivityPlugWizardBindingKO extends WizardActivity {
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_redcap_plug_wizard_binding_ko);
		setConfirmButtonText(getText(R.string.activity_dialog_repeat));
		setDisableConfirmationOnExit(true);
		
		setOnWizardPageConfirmation(new OnWizardPageConfirmation() {						
			@Override
			public boolean onWizardPageConfirmationOccurs() {				
				goToWizardActivity(ActivityPlugWizardStart.class);
				return false;				
			}
		});		
	}	
}
