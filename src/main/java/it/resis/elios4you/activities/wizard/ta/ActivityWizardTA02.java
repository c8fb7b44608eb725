/*
 * Second TA wizard screen: it shows withdrawn and intaken power side by side, refreshed about once
 * a second, and names ActivityWizardTA03 as the next step. Both labels read the same "status" data
 * set, which is obtained in onCreate. A one-second countdown restarts itself from onFinish while
 * timerEnabled is true. onResume sets the flag and starts the countdown, and onPause clears the
 * flag.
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

public class ActivityWizardTA02 
	extends WizardActivity
{
	private TextView withdrawal;
	private TextView intake;
	private DataSet dataSet;
	private CountDownTimer timer;
	/**
	 * Checked only after both labels are updated, so one last refresh still happens after onPause.
	 */
	private boolean timerEnabled = true;

	@Override
	public void onCreate(
		Bundle savedInstanceState
	)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_wizard_ta_02);

		this.intake = (TextView) findViewById(R.id.intake);
		this.withdrawal = (TextView) findViewById(R.id.withdrawal);

		this.wizardConfiguration.setNextActivityClass(ActivityWizardTA03.class);
		
		/*
		 * Set the timer to get values and update UI every second.
		 */
		this.timer = new CountDownTimer(1000, 1000){
			@Override
			public void onTick(long millisUntilFinished) {}

			// Both values are scaled by 1000 and rounded to whole watts, e.g. 0.75 becomes "750
			// W". If the data set is null, the labels keep their previous text but the countdown
			// still restarts.
			@Override
			public void onFinish() {
				
				double value = 0;
				
				/* Get values from Data set and update UI */
				
				if (dataSet != null)
				{
					value = dataSet.getFloat("withdrawnPower") * 1000;
					withdrawal.setText(String.format("%.0f W", value));

					value = dataSet.getFloat("intakenPower") * 1000;
					intake.setText(String.format("%.0f W", value));
				}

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
		// First start of the countdown. Because onCreate has already run, dataSet is set before
		// the first onFinish.
		this.timer.start();
	}
}
