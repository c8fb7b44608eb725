/*
 * Lets the user switch a withdrawn-power alarm on or off and pick its threshold with a seek bar,
 * storing both in the application's local settings. onCreate wires the widgets and starts
 * ReadConfiguration, which loads the device configuration in the background. Only after that load
 * does the seek bar get its stored value and its range, which is tied to the configuration's
 * exchange power. clickOk checks the threshold against that same exchange power before saving and
 * finishing, and shows a warning instead when the check fails.
 */
package it.resis.elios4you.activities.settings.installation;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import it.resis.elios4you.Elios4youApplication;
import it.resis.elios4you.R;
import it.resis.elios4you.activities.BaseActivity;
import it.resis.elios4you.framework.devices.IConfigurable;
import it.resis.elios4you.framework.remotedevice.DeviceManager;
import it.resis.elios4you.framework.remotedevice.elios4you.Elios4youConfiguration;

public class ActivityWithdrawnAlarm extends BaseActivity
{
	/**
	 * Fetches the configurable device's configuration into deviceConfiguration and reports whether
	 * it is up to date; a new instance is created for each retry.
	 */
	private class ReadConfiguration extends AsyncTask<Void,Void,Boolean>
	{
		private IConfigurable device;
		private ProgressDialog progressDialog;
		
		@Override protected void onPreExecute()
		{
			super.onPreExecute();
			
			// - Shows progress dialog -
			progressDialog=ProgressDialog.show(ActivityWithdrawnAlarm.this,
					ActivityWithdrawnAlarm.this.getText(R.string.activity_dialog_generic_title),
					ActivityWithdrawnAlarm.this.getText(R.string.activity_dialog_message_wait),true);
			
			// Taken on the UI thread before the background step uses it.
			device=DeviceManager.getConfigurableDevice();
		}
		
		@Override protected Boolean doInBackground(Void... params)
		{
			// Replaces the placeholder created in onCreate, so clickOk and its warning use the
			// device's exchange power from here on.
			deviceConfiguration = (Elios4youConfiguration)device.getConfiguration();
			return deviceConfiguration.isUpdated();
		}
		
		@Override protected void onPostExecute(Boolean success)
		{
			super.onPostExecute(success);
			progressDialog.dismiss();
			if(!success)
			{
				// - Can not read device configuration -
				AlertDialog.Builder builder=new AlertDialog.Builder(ActivityWithdrawnAlarm.this);
				builder.setCancelable(false);
				builder.setMessage(ActivityWithdrawnAlarm.this.getText(R.string.activity_reading_failed_retry));
				builder.setPositiveButton(ActivityWithdrawnAlarm.this.getText(R.string.activity_dialog_yes), new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog,int whichButton)
					{
						// - Tries again to read -
						new ReadConfiguration().execute();
						return;
					}
				});
				builder.setNegativeButton(ActivityWithdrawnAlarm.this.getText(R.string.activity_dialog_no), new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog,int whichButton)
					{
						// - Exit the configuration activity -
						ActivityWithdrawnAlarm.this.finish();
						return;
					}
				});
				
				builder.show();
			} else {
				// - Set instructions -
				String instructions=getString(R.string.activity_settings_installation_withdrawn_alarm_instructions).replace("%1", String.valueOf(deviceConfiguration.getExchangePower()));
				textViewInstructions.setText(instructions);
				
				checkBoxEnabled.setChecked(Elios4youApplication.getInstance().getLocalSettings().isWithdrawnAlarmEnabled());
				// - Set seek bar with values stored in preferences -
				seekBarThreshold.setProgress((int)(Elios4youApplication.getInstance().getLocalSettings().getWithdrawnAlarmThreshold()*10));
				seekBarThreshold.setMax((int)(deviceConfiguration.getExchangePower()*10));
				// Matches the checkbox state now; the checkbox listener keeps the two in step for
				// later changes.
				seekBarThreshold.setEnabled(checkBoxEnabled.isChecked());
			}
		}
	}
	
	private TextView textViewThreshold;
	private SeekBar seekBarThreshold;
	private TextView textViewInstructions;
	private CheckBox checkBoxEnabled;
	/**
	 * Starts as an empty configuration from onCreate and is replaced by the device's once
	 * ReadConfiguration runs.
	 */
	private Elios4youConfiguration deviceConfiguration;
	
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// A placeholder so clickOk and its message have an object before the read completes.
		deviceConfiguration = new Elios4youConfiguration();
		setContentView(R.layout.activity_settings_installation_withdrawn_alarm);
		
		textViewThreshold = (TextView)findViewById(R.id.textViewThreshold);
		
		seekBarThreshold = (SeekBar)findViewById(R.id.seekBarThreshold);
		seekBarThreshold.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			@Override public void onStopTrackingTouch(SeekBar seekBar) { }
			@Override public void onStartTrackingTouch(SeekBar seekBar) { }
			@Override public void onProgressChanged(SeekBar seekBar,int progress,boolean fromUser)
			{
				// Shows progress times 100 followed by the watt label, so progress 15 (threshold
				// 1.5) reads 1500.
				textViewThreshold.setText(String.valueOf(progress * 100) + " " + ActivityWithdrawnAlarm.this.getString(R.string.measure_watt));
			}
		});
		
		textViewInstructions = (TextView)findViewById(R.id.textViewInstructions);
		
		checkBoxEnabled = (CheckBox)findViewById(R.id.checkBoxEnabled);
		checkBoxEnabled.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				seekBarThreshold.setEnabled(isChecked);
			}
		});
		
		// - Hides SoftInput on activity show -
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		// Started last, after every widget it updates has been bound.
		new ReadConfiguration().execute();
	}
	
	public void clickOk(View view)
	{
		// - Get values from settings screen and store them in shared preferences -
		boolean valuesValid = false;
		try
		{
			if(!checkBoxEnabled.isChecked())
			{
				Elios4youApplication.getInstance().getLocalSettings().setWithdrawnAlarmEnabled(false);
				valuesValid=true;
			}
			else
			{
				// - Alarm is enabled, check if value is between 0 and exchange power -
				float threshold = ((float)seekBarThreshold.getProgress() / 10.0f);
				if(threshold > 0 && threshold <= deviceConfiguration.getExchangePower())
				{
					try
					{
						Elios4youApplication.getInstance().getLocalSettings().setWithdrawnAlarmEnabled(true);
						Elios4youApplication.getInstance().getLocalSettings().setWithdrawnAlarmThreshold(threshold);
					} catch(Exception e) { }
					valuesValid=true;
				}
			}
		} catch(Exception e) { }
		if(!valuesValid)
		{
			AlertDialog.Builder builder=new AlertDialog.Builder(this);
			builder.setCancelable(true);
			String message=(String)getText(R.string.activity_settings_installation_withdrawn_alarm_wrong);
			// The warning names the exchange power as the upper limit, in the same units as the
			// threshold.
			message=message.replace("%1", String.valueOf(deviceConfiguration.getExchangePower()));
			builder.setMessage(message);
			builder.setPositiveButton(getText(R.string.activity_dialog_ok), null);

			builder.show();
		} else {
			// - Values saved, close activity -
			this.finish();
		}
	}
	
	public void clickCancel(View view)
	{
		// - Do nothing and close activity -
		this.finish();
	}	
}
