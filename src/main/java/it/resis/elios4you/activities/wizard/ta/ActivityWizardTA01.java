/*
 * First screen of the TA wizard sequence: it shows produced power, refreshed about once a second,
 * and names ActivityWizardTA02 as the next step. onCreate builds the view, the one-second
 * countdown and the link to the device's "status" data set. onResume enables and starts the
 * countdown, and onPause clears the flag so the countdown stops restarting.
 */
package it.resis.elios4you.activities.wizard.ta;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.widget.TextView;

import it.resis.elios4you.R;
import it.resis.elios4you.framework.data.DataSet;
import it.resis.elios4you.framework.datacollector.IDataSetCollector;
import it.resis.elios4you.framework.remotedevice.DeviceManager;
import it.resis.elios4you.wizard.WizardActivity;

public class ActivityWizardTA01 
	extends WizardActivity
{		
	private TextView production;
	private DataSet dataSet;
	private CountDownTimer timer;
	/**
	 * Read at every expiry. Clearing it does not cancel the countdown, so the countdown already
	 * pending still fires once more before the loop stops.
	 */
	private boolean timerEnabled = true;

	@Override
	public void onCreate(
		Bundle savedInstanceState
	)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_wizard_ta_01);
		
		this.production = (TextView) findViewById(R.id.production);

		this.wizardConfiguration.setNextActivityClass(ActivityWizardTA02.class);

		/*
		 * Set the timer to get values and update UI every second.
		 */
		timer = new CountDownTimer(1000, 1000){
			@Override
			public void onTick(long millisUntilFinished) {}

			// Duration and interval are both 1000 ms, so onTick has nothing to do and this is the
			// only callback. Restarting the countdown here turns the one-shot countdown into a
			// repeating one-second loop, and it is restarted before the label is read.
			@Override
			public void onFinish() {

				if (timerEnabled == true)
				{
					timer.start();
				}

				double value = 0;
				
				/* Get values from Data set and update UI */
				
				if (dataSet != null)
				{
					// The reading is scaled by 1000 and printed with no decimals: 2.5 becomes
					// "2500 W", and 0.0004 becomes about 0.4 and shows "0 W".
					value = dataSet.getFloat("producedPower") * 1000;
					production.setText(String.format("%.0f W", value));
				}
			}
		};

		/* Creates a link between local data set and the managed device data set */
		this.dataSet = ((IDataSetCollector)DeviceManager.getRemoteDevice().getDataCollector("status")).getDataSet();
	}

	@Override
	protected void onPause() {
		super.onPause();
		this.timerEnabled = false;
	}

	@Override
	protected void onResume() {
		super.onResume();		
		this.timerEnabled = true;
		// First start of the loop. onResume runs after onCreate, so dataSet is already assigned
		// when onFinish first reads it.
		this.timer.start();
	}
}
