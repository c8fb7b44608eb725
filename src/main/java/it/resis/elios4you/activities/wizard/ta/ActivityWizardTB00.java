/*
 * Opening screen of the TB wizard sequence: it only inflates its layout and names
 * ActivityWizardTB01 as the next step, with no live data or timer.
 */
package it.resis.elios4you.activities.wizard.ta;

import android.os.Bundle;

import it.resis.elios4you.R;
import it.resis.elios4you.wizard.WizardActivity;

public class ActivityWizardTB00 
	extends WizardActivity
{		
	@Override
	public void onCreate(
		Bundle savedInstanceState
	)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_wizard_tb_00);

		this.wizardConfiguration.setNextActivityClass(ActivityWizardTB01.class);
	}
}
