/*
 * Shows the remote device's clock, the phone's clock and the device time zone. It can also write
 * the current UTC time to the device. ClockReadTask runs as soon as the screen is created, and
 * ClockWriteTask runs when OK is clicked. Both tasks run device calls in doInBackground and then
 * update the UI in onPostExecute. They share the progressDialog field and a single AlertDialog
 * builder. A failed read or write offers a retry that starts a new task instance, because an
 * AsyncTask instance can be executed only once.
 */
package it.resis.elios4you.activities.settings.installation;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import it.resis.elios4you.R;
import it.resis.elios4you.activities.BaseActivity;
import it.resis.elios4you.framework.devices.IConfigurable;
import it.resis.elios4you.framework.remotedevice.DeviceManager;
import it.resis.elios4you.framework.remotedevice.elios4you.ClockInfo;
import it.resis.elios4you.framework.remotedevice.smartconnection.ConnectionConfiguration;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ActivityClockSynchronization extends BaseActivity
{
	private ProgressDialog progressDialog;
	private AlertDialog.Builder alertDialog;
	private TextView textViewDeviceClock;
	private TextView textViewAndroidClock;
	private TextView textViewDeviceTimeZone;

    @Override
	protected void onCreate(Bundle savedInstanceState)
    {
		super.onCreate(savedInstanceState);

    	setContentView(R.layout.activity_settings_installation_clock_synchronization);

		textViewDeviceClock = (TextView) findViewById(R.id.textViewDeviceClock);
		textViewAndroidClock = (TextView) findViewById(R.id.textViewAndroidClock);
		textViewDeviceTimeZone = (TextView) findViewById(R.id.textViewDeviceTimeZone);

		alertDialog = new AlertDialog.Builder(this);
		alertDialog.setCancelable(false);

		new ClockReadTask().execute();
	}

	public void clickOk(View target)
    {
        new ClockWriteTask().execute();
    }

    public void clickCancel(View target)
    {
    	finish();
    }

    private class ClockReadTask extends AsyncTask<Void, Void, Boolean>
	{
		/**
		 * These fields carry values from doInBackground to onPostExecute; they are read only when
		 * the task returns true.
		 */
		private ClockInfo clockInfo;
		private int timeZoneOffset;
		private String timeZoneName;

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();

			progressDialog = ProgressDialog.show(ActivityClockSynchronization.this,
					ActivityClockSynchronization.this.getText(R.string.activity_dialog_generic_title),
					ActivityClockSynchronization.this.getText(R.string.activity_dialog_message_wait));
		}

		@Override
		protected Boolean doInBackground(Void... args)
		{
			boolean result;

			try
			{
				IConfigurable remoteDevice = DeviceManager.getRemoteDevice();

				// TZO is read as a whole number of minutes, which onPostExecute shows next to the
				// ZONE name.
				timeZoneOffset = remoteDevice.getConfiguration().getParameter("TZO").getValueAsInt();
				timeZoneName = remoteDevice.getConfiguration().getParameter("ZONE").getValue();
				clockInfo = DeviceManager.getRemoteDevice().getCommandHelper().getClock();

				result = true;
			}
			catch (Exception ex)
			{
				result = false;
			}

			return result;
		}

		@Override
		protected void onPostExecute(Boolean result)
		{
	        super.onPostExecute(result);

	        progressDialog.dismiss();

	        if (!result)
	        {
		    	alertDialog.setMessage(getText(R.string.activity_reading_failed));
		        alertDialog.setCancelable(false);
		        alertDialog.setPositiveButton(getText(R.string.activity_dialog_yes), new DialogInterface.OnClickListener()
		        {
		            public void onClick(DialogInterface dialog, int which)
		            {
		            	// A new task object is needed for the retry, since this one has already
		            	// executed.
		            	new ClockReadTask().execute();
		            }
		        });
		        alertDialog.setNegativeButton(getText(R.string.activity_dialog_no), new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						finish();
					}
				});

		        alertDialog.setNegativeButton(getText(R.string.activity_dialog_no), null);

		        alertDialog.show();
		    }
	        else
	        {
	        	// The pattern gives day/month/year with a 24-hour time, used for both clocks so
	        	// they can be compared side by side.
	        	SimpleDateFormat simpleDateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

	        	textViewDeviceClock.setText(simpleDateFormat.format(clockInfo.getLocalTime()));
	        	textViewAndroidClock.setText(simpleDateFormat.format(new Date()));

	        	String timeZoneText = timeZoneName + " (";

	        	// Negative numbers already carry their own minus sign, so only zero and positive
	        	// offsets get "+". For example, an offset of 60 becomes "(+60 " followed by the
	        	// minutes label, and -300 becomes "(-300 ".
	        	if (timeZoneOffset >= 0)
	        	{
	        		timeZoneText += "+";
	        	}

	        	timeZoneText += String.valueOf(timeZoneOffset);
	        	timeZoneText += " " + getText(R.string.measure_minutes) + ")";

	        	textViewDeviceTimeZone.setText(timeZoneText);
	        }
		}
	}

	private class ClockWriteTask extends AsyncTask<Void, Void, ClockSyncResponse>
	{
		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();

			progressDialog = ProgressDialog.show(ActivityClockSynchronization.this,
					ActivityClockSynchronization.this.getText(R.string.activity_dialog_generic_title),
					ActivityClockSynchronization.this.getText(R.string.activity_dialog_message_wait));
		}

		@Override
		protected ClockSyncResponse doInBackground(Void... args)
		{
			ClockSyncResponse result;

			try
			{
				ConnectionConfiguration connectionConfiguration = new ConnectionConfiguration();
	        	connectionConfiguration.loadFromSharedPreferences(getApplicationContext());

				// The clock is read and written only in direct mode; in any other mode the result
				// is NOT_NEED without contacting the device.
				if (connectionConfiguration.isDirectMode())
				{
					ClockInfo clockInfo = DeviceManager.getRemoteDevice().getCommandHelper().getClock();

					// When the device reports that no synchronization is needed, nothing is
					// written and NOT_NEED is returned.
					if (clockInfo.needSynchronization())
					{
						// Every "." and ":" in the UTC date string is replaced by a space before
						// the string is passed to setClock.
						String today = ClockInfo.GetCurrentUTCDateAsString().replace(".", " ").replace(":", " ");

					    DeviceManager.getRemoteDevice().getCommandHelper().setClock(today);

					    result = ClockSyncResponse.OK;
					}
					else
					{
						result = ClockSyncResponse.NOT_NEED;
					}
				}
				else
				{
					result = ClockSyncResponse.NOT_NEED;
				}
			}
			catch (Exception ex)
			{
				// Any exception, whether from loading preferences or from the device calls, is
				// reported as FAILED.
				result = ClockSyncResponse.FAILED;
			}

			return result;
		}

		@Override
		protected void onPostExecute(ClockSyncResponse result)
		{
	        super.onPostExecute(result);

	        progressDialog.dismiss();

	        switch (result)
	        {
	        	case OK:
	        	{
		        	alertDialog.setMessage(getText(R.string.activity_settings_installation_clock_sync_done));
		        	alertDialog.setPositiveButton(getText(R.string.activity_dialog_ok), new DialogInterface.OnClickListener()
		            {
		                public void onClick(DialogInterface dialog, int which)
		                {
		                	finish();
		                }
		            });

		        	// Clears a "No" button that may remain on the shared builder from an earlier
		        	// dialog, leaving only OK.
		        	alertDialog.setNegativeButton(null, null);

		            alertDialog.show();

		            break;
	        	}
	        	case FAILED:
	        	{
			    	alertDialog.setMessage(getText(R.string.activity_writing_failed_retry));
			        alertDialog.setCancelable(false);
			        alertDialog.setPositiveButton(getText(R.string.activity_dialog_yes), new DialogInterface.OnClickListener()
			        {
			            public void onClick(DialogInterface dialog, int which)
			            {
			            	// Retrying needs a fresh ClockWriteTask, for the same single-execution
			            	// reason as the read retry.
			            	new ClockWriteTask().execute();
			            }
			        });
			        alertDialog.setNegativeButton(getText(R.string.activity_dialog_no), new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							finish();
						}
					});

			        alertDialog.show();

			        break;
	        	}
	        	case NOT_NEED:
	        	{
	        		alertDialog.setMessage(getText(R.string.activity_settings_installation_clock_sync_no_need));
	        		alertDialog.setPositiveButton(getText(R.string.activity_dialog_ok), new DialogInterface.OnClickListener()
				    {
					    public void onClick(DialogInterface dialog, int which)
					    {
					    	finish();
					    }
				    });

	        		// The NOT_NEED dialog, like the OK dialog, offers only a button that closes
	        		// the screen.
	        		alertDialog.setNegativeButton(null, null);

					alertDialog.show();

			        break;
	        	}
	        }
		}
	}
}
