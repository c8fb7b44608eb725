/*
 * Wizard page that waits about 2.5 seconds after its window attaches, then asks the device in the
 * background to start binding. It goes on to the plug search page if this succeeds and to the
 * failure page if it does not.
 */
package it.resis.elios4you.activities.redcap;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;

import it.resis.elios4you.R;
import it.resis.elios4you.framework.devices.redcap.RedCap;
import it.resis.elios4you.framework.remotedevice.CommandException;
import it.resis.elios4you.framework.remotedevice.DeviceManager;
import it.resis.elios4you.framework.utilities.LogBridge;
import it.resis.elios4you.wizard.WizardActivity;

public class ActivityPlugWizardPrepare extends WizardActivity {
	
	private CountDownTimer timer;
	
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_redcap_plug_wizard_prepare);
		// This is only the default next page; the task result overwrites it before goNext.
		wizardConfiguration.setNextActivityClass(ActivityPlugWizardSearchPlug.class);
		// The total time and the tick interval are equal, so onTick does no work and only onFinish
		// acts, once.
		timer = new CountDownTimer(2500, 2500) {			
			@Override
			public void onTick(long millisUntilFinished) {
			}
			
			@Override
			public void onFinish() {
				new PrepareTask().execute();					
			}
		};
	}	

	@Override
	public void onAttachedToWindow(){
		super.onAttachedToWindow();		
		timer.start();
	}
	
	@Override
	protected void onDestroy(){
		// Cancelling on destroy keeps the timer from starting the task after the page has closed.
		timer.cancel();
		super.onDestroy();
	}
	
	private class PrepareTask extends AsyncTask<Void, Void, Boolean>{
		
		private RedCap redCap;
		
		@Override
		protected void onPreExecute() {
			// Both buttons stay disabled while the command runs, so the user cannot skip or leave
			// mid-step; goNext then advances without input.
			setConfirmButtonEnabled(false);
			setCancelButtonEnabled(false);
			redCap = new RedCap(DeviceManager.getRemoteDevice());
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				redCap.initializeBinding();
				return true;
			} catch (CommandException e) {
				LogBridge.d("PlugWizard", e.getMessage());
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			findViewById(R.id.progressBar).setVisibility(View.INVISIBLE);
			if (result)
				wizardConfiguration.setNextActivityClass(ActivityPlugWizardSearchPlug.class);
			else
				wizardConfiguration.setNextActivityClass(ActivityPlugWizardBindingKO.class);
			goNext();
		}
	}
}
