/*
 * First data screen of the TB sequence: it shows produced power refreshed about once a second and
 * names ActivityWizardTB02 as next. Besides starting the countdown, onResume also calls
 * enableDataCollectors on the remote device. onFinish restarts the countdown first, while
 * timerEnabled holds, and then writes "producedPower" from the "status" data set into the label.
 * onPause clears the flag.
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

public class ActivityWizardTB01 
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
		
		setContentView(R.layout.activity_wizard_tb_01);
		
		this.production = (TextView) findViewById(R.id.production);

		this.wizardConfiguration.setNextActivityClass(ActivityWizardTB02.class);
		
		/*
		 * Set the timer to get values and update UI every second.
		 */
		timer = new CountDownTimer(1000, 1000){
			@Override
			public void onTick(long millisUntilFinished) {}

			@SuppressLint("DefaultLocale")
			@Override
			public void onFinish() {

				// Because the countdown is restarted before the label is updated, the next expiry
				// is already scheduled whatever the update below does.
				if (timerEnabled == true)
				{
					timer.start();
				}

				double value = 0;

				/* Get values from Data set and update UI */

				if (dataSet != null)
				{
					// Scaled by 1000 and rounded to whole watts, e.g. 3.2 becomes "3200 W". A null
					// data set leaves the label unchanged.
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
		this.timer.start();
		
		// Among the screens shown, only this one enables the device's data collectors, and it does
		// so on every resume, not only the first, after the countdown has been started.
		DeviceManager.getRemoteDevice().enableDataCollectors();
	}
}
