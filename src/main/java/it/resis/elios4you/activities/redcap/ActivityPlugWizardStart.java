/*
 * First page of the plug-binding wizard. It shows its layout and sets the prepare page as the next
 * step.
 */
package it.resis.elios4you.activities.redcap;

import android.os.Bundle;

import it.resis.elios4you.R;
import it.resis.elios4you.wizard.WizardActivity;

public class ActivityPlugWizardStart extends WizardActivity {

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.activity_redcap_plug_wizard_start);	
		wizardConfiguration.setNextActivityClass(ActivityPlugWizardPrepare.class);
	}

}
