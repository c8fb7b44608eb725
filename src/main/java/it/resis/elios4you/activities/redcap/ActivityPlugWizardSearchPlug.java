/*
 * Wizard page that starts plug binding as soon as it is created. When the device answers, it
 * advances to the success page or the failure page.
 */
package it.resis.elios4you.activities.redcap;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;

import it.resis.elios4you.R;
import it.resis.elios4you.framework.devices.redcap.RedCap;
import it.resis.elios4you.framework.remotedevice.CommandException;
import it.resis.elios4you.framework.remotedevice.DeviceManager;
import it.resis.elios4you.framework.utilities.LogBridge;
import it.resis.elios4you.wizard.WizardActivity;

public class ActivityPlugWizardSearchPlug extends WizardActivity {

	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_redcap_plug_wizard_search_plug);
		// This is the default next page; onPostExecute always sets the next page again from the
		// result.
		wizardConfiguration.setNextActivityClass(ActivityPlugWizardBindingOK.class);
		new BindingTask().execute();
	}

	private class BindingTask extends AsyncTask<Void, Void, Boolean>{
		
		private RedCap redCap;
		
		@Override
		protected void onPreExecute() {
			// The buttons stay disabled for the rest of the page, because goNext moves on by
			// itself.
			setConfirmButtonEnabled(false);
			setCancelButtonEnabled(false);
			redCap = new RedCap(DeviceManager.getRemoteDevice());
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				// The boolean returned by bindPlug decides the outcome, and a CommandException is
				// treated as false.
				return redCap.bindPlug();				
			} catch (CommandException e) {
				LogBridge.d("PlugWizard", e.getMessage());
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			findViewById(R.id.progressBar).setVisibility(View.INVISIBLE);
			if (result)
				wizardConfiguration.setNextActivityClass(ActivityPlugWizardBindingOK.class);
			else
				wizardConfiguration.setNextActivityClass(ActivityPlugWizardBindingKO.class);
			goNext();
		}
	}
}
