/*
 * Second TB step: it shows consumed power refreshed about once a second and names
 * ActivityWizardTB03 as next. onResume sets timerEnabled and starts a one-second countdown. Each
 * onFinish writes "consumedPower" from the "status" data set into the label and restarts the
 * countdown only while the flag holds. onPause clears the flag, so the loop ends after one more
 * expiry.
 */
package it.resis.elios4you.activities.wizard.ta;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.widget.TextView;

import it.resis.elios4you.R;
import it.resis.elios4you.framework.data.DataSet;
import it.resis.elios4you.framework.datacollector.IDataSetCollector;
import it.resis.elios4you.framework.remotedevice.DeviceManager;
import it.resis.elios4you.wizard.WizardActivity;

public class ActivityWizardTB02 
	extends WizardActivity
{		
	private TextView consumed;
	private DataSet dataSet;
	private CountDownTimer timer;
	/**
	 * Starts true, but nothing runs until onResume calls start on the timer.
	 */
	private boolean timerEnabled = true;

	@Override
	public void onCreate(
		Bundle savedInstanceState
	)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_wizard_tb_02);

		this.consumed = (TextView) findViewById(R.id.consumed);

		this.wizardConfiguration.setNextActivityClass(ActivityWizardTB03.class);
		
		/*
		 * Set the timer to get values and update UI every second.
		 */
		this.timer = new CountDownTimer(1000, 1000){
			@Override
			public void onTick(long millisUntilFinished) {}

			@SuppressLint("DefaultLocale")
			@Override
			public void onFinish() {

				double value = 0;
				
				/* Get values from Data set and update UI */

				if (dataSet != null)
				{
					// Scaled by 1000 and rounded to whole watts: 0.456 becomes about 456 and shows
					// "456 W".
					value = dataSet.getFloat("consumedPower") * 1000;
					consumed.setText(String.format("%.0f W", value));
				}

				// Checked after the update, so the expiry that follows onPause still refreshes the
				// label once.
				if (timerEnabled == true)
				{
					timer.start();
				}
			}
		};

		/* Creates a link between local data set and the managed device data set */
		this.dataSet = ((IDataSetCollector)DeviceManager.getRemoteDevice().getDataCollector("status")).getDataSet();
	}

	@Override
	protected void onPause() {
		super.onPause();
		timerEnabled = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		timerEnabled = true;
		this.timer.start();
	}
}
