/*
 * Last TA wizard screen: it keeps showing produced power once a second, sets no next activity,
 * enables the confirm button with the finish string as its label and disables cancel. The refresh
 * loop matches the earlier steps. onResume enables and starts a one-second countdown, and onFinish
 * updates the label from the "status" data set and restarts the countdown while timerEnabled
 * holds. onPause clears the flag.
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

public class ActivityWizardTA03 
	extends WizardActivity
{
	private TextView production;
	private DataSet dataSet;
	private CountDownTimer timer;
	private boolean timerEnabled = true;
	
	@Override
	public void onCreate(
		Bundle savedInstanceState
	)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_wizard_ta_03);
		
		this.production = (TextView) findViewById(R.id.production);

		// Unlike the previous TA steps, no next activity class is set. The button calls here take
		// its place.
		this.setConfirmButtonEnabled(true);
		this.setCancelButtonEnabled(false);
		this.setConfirmButtonText(this.getString(R.string.activity_dialog_finish));
		
		/*
		 * Set the timer to get values and update UI every second.
		 */
		this.timer = new CountDownTimer(1000, 1000){
			@Override
			public void onTick(long millisUntilFinished) {}

			@Override
			public void onFinish() {

				double value = 0;
				
				/* Get values from Data set and update UI */

				if (dataSet != null)
				{
					// Reads the same "producedPower" key as the first step, scaled by 1000 and
					// rounded: 1.25 becomes "1250 W".
					value = dataSet.getFloat("producedPower") * 1000;
					production.setText(String.format("%.0f W", value));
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
		// The countdown is not cancelled. It fires once more, updates the label, and then stops
		// because this flag is false.
		timerEnabled = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		this.timerEnabled = true;
		this.timer.start();
	}
}
