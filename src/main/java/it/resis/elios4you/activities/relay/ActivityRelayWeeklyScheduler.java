/*
 * Lets the user view and edit a weekly relay schedule of seven days, each split into 48 slots
 * whose action values are drawn by one SchedulerDay widget per day. onCreate fills every slot with
 * value 2 when the status data set reports demo mode, or otherwise reads the seven days from the
 * remote device on a background task; both paths end in updateUI. Tapping a day opens the daily
 * scheduler with the whole weekly schedule and the day index as extras, and a schedule that
 * arrives through onNewIntent replaces the current one and redraws. OK writes all seven days back
 * and closes on success, and does nothing in demo mode.
 */
package it.resis.elios4you.activities.relay;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;

import it.resis.elios4you.R;
import it.resis.elios4you.activities.BaseActivity;
import it.resis.elios4you.framework.data.DataSet;
import it.resis.elios4you.framework.datacollector.IDataSetCollector;
import it.resis.elios4you.framework.remotedevice.DeviceManager;
import it.resis.elios4you.framework.remotedevice.elios4you.scheduling.RelayDailyScheduling;
import it.resis.elios4you.framework.remotedevice.elios4you.scheduling.RelaySchedule;
import it.resis.elios4you.framework.remotedevice.elios4you.scheduling.RelayScheduleAction;
import it.resis.elios4you.framework.remotedevice.elios4you.scheduling.RelayWeeklyScheduling;
import it.resis.elios4you.framework.scheduling.DailyScheduling;
import it.resis.elios4you.framework.scheduling.InvalidSchedulingException;
import it.resis.elios4you.framework.widget.SchedulerDay;

public class ActivityRelayWeeklyScheduler extends BaseActivity {

	private SchedulerDay[] schedulerDays;
	/**
	 * Static, so it is shared by every instance and by both async tasks; each onCreate replaces it
	 * with a fresh, empty schedule before anything reads it.
	 */
	private static RelayWeeklyScheduling weeklyScheduling;
	private ProgressDialog progressDialog;
	private AlertDialog.Builder alertDialog;
	/**
	 * Set in onCreate and read again by clickOk, so the demo-mode check in clickOk depends on
	 * onCreate having run.
	 */
	private DataSet dataSet;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_relay_switch_weekly_scheduler);

		weeklyScheduling = new RelayWeeklyScheduling();

		// Get scheduler views
		schedulerDays = new SchedulerDay[7];
		schedulerDays[0] = (SchedulerDay) findViewById(R.id.schedulerDay1);
		schedulerDays[1] = (SchedulerDay) findViewById(R.id.schedulerDay2);
		schedulerDays[2] = (SchedulerDay) findViewById(R.id.schedulerDay3);
		schedulerDays[3] = (SchedulerDay) findViewById(R.id.schedulerDay4);
		schedulerDays[4] = (SchedulerDay) findViewById(R.id.schedulerDay5);
		schedulerDays[5] = (SchedulerDay) findViewById(R.id.schedulerDay6);
		schedulerDays[6] = (SchedulerDay) findViewById(R.id.schedulerDay7);

		for (int i = 0; i < schedulerDays.length; i++) {
			// The tag holds the day index 0 to 6, and the click listener reads it back to know
			// which day was tapped.
			schedulerDays[i].setTag(i);
			// The color array is indexed by action value: 0 off, 1 on, 2 auto.
			schedulerDays[i].setColors(RelaySchedulerColorHelper.getColors(getBaseContext()));
			schedulerDays[i].setText(DailyScheduling.getNameOfTheDay(i));
			schedulerDays[i].setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {

					// The tag was stored as an int in onCreate, so it comes back as an Integer and
					// unboxes to the day index.
					int dayOfTheWeek = (Integer) ((SchedulerDay) view).getTag();

					// Display daily scheduler
					Intent intent = new Intent(ActivityRelayWeeklyScheduler.this, ActivityRelayDailyScheduler.class);
					// The daily scheduler receives the whole weekly schedule, not only the chosen
					// day, plus the index of the day to edit.
					intent.putExtra("relay_weekly_scheduling", weeklyScheduling);
					intent.putExtra("dayOfTheWeek", dayOfTheWeek);
					startActivity(intent);
				}

			});
		}

		// Check if demo mode
		dataSet = ((IDataSetCollector) DeviceManager.getRemoteDevice().getDataCollector("status")).getDataSet();
		// Demo mode never contacts the device: it builds a local schedule and draws it at once.
		if (dataSet.getBoolean("demo_mode")) {

			// Fill weekly scheduler with auto slots
			for (int i = 0; i < 7; i++) {

				try {
					RelayDailyScheduling relaySwitchDailyScheduling = new RelayDailyScheduling(i);

					// 48 slots of 30 minutes cover the whole day from minute 0 to 1440; for
					// example, j = 47 gives the slot 1410 to 1440.
					for (int j = 0; j < 48; j++) {

						// 1 slot every 30 minutes
						int minutes = 30;
						// Value 2 is the action that the color helper and list adapter show as
						// auto.
						int stateOfRelay = 2;

						relaySwitchDailyScheduling.addSchedule(new RelaySchedule(j * minutes, (j * minutes) + minutes,
								new RelayScheduleAction(stateOfRelay)));
					}

					weeklyScheduling.set(relaySwitchDailyScheduling);

				} catch (Exception e) {
					// A failure for one day is only printed; that day keeps whatever the new
					// weekly schedule held, and the loop goes on to the next day.
					e.printStackTrace();
				}

			}

			updateUI();

		} else {

			// Read weekly scheduler
			new ReadRelaySchedulingAsyncTask().execute();
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {

		super.onNewIntent(intent);

		// An intent without this extra leaves the schedule and the widgets unchanged.
		RelayWeeklyScheduling relayWeeklyScheduling = intent.getParcelableExtra("relay_weekly_scheduling");
		if (relayWeeklyScheduling != null) {
			weeklyScheduling = relayWeeklyScheduling;
			updateUI();
		}
	}
	
	public void clickOk(View view) {
		// In demo mode OK neither writes to the device nor closes the activity.
		if(dataSet.getBoolean("demo_mode")){
			//do nothing
		}else{
			new WriteRelaySchedulingAsyncTask().execute();
		}
	}
	
	public void clickCancel(View view) {
		finish();
	}

	// Update UI after user settings
	private void updateUI() {

		// For each day, updateUI copies the action values of slots 0 to 47 in order into an int
		// array, hands it to that day's widget, and then calls update so the widget redraws.
		for (int i = 0; i < 7; i++) {
			int[] values = new int[48];
			for (int j = 0; j < values.length; j++)
				values[j] = weeklyScheduling.get(i).getSchedule(j).getAction().getValue();

			schedulerDays[i].setValues(values);
			schedulerDays[i].update();
		}
	}

	// ========================================================================
	// Read scheduling async job
	// ========================================================================
	private class ReadRelaySchedulingAsyncTask extends AsyncTask<Void, Integer, Integer> {

		/**
		 * These result codes pass from doInBackground to onPostExecute, which switches on them.
		 */
		private static final int READ_OK = 1;
		private static final int READ_ERROR = 2;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// Indeterminate progress dialog, stored in the shared field so that onPostExecute can
			// dismiss it.
			progressDialog = ProgressDialog.show(ActivityRelayWeeklyScheduler.this, getText(R.string.activity_dialog_generic_title),
					getText(R.string.activity_dialog_message_wait), true);
		}

		@Override
		protected Integer doInBackground(Void... params) {

			try {

				// Days are read one at a time into the shared static schedule. Any exception ends
				// the loop with READ_ERROR, so days that were read before the failure stay set.
				for (int i = 0; i < 7; i++) {
					RelayDailyScheduling relaySwitchDailyScheduling = DeviceManager.getRemoteDevice().getCommandHelper()
							.getRelayDailyScheduling(i);
					weeklyScheduling.set(relaySwitchDailyScheduling);
				}

				return READ_OK;

			} catch (Exception e) {
				return READ_ERROR;
			}
		}

		@Override
		protected void onPostExecute(Integer state) {

			super.onPostExecute(state);
			// onPostExecute runs on the UI thread, so dismissing the dialog and calling updateUI
			// here are allowed.
			progressDialog.dismiss();
			alertDialog = new AlertDialog.Builder(ActivityRelayWeeklyScheduler.this);

			switch (state) {

				case READ_OK:

					// Update UI
					updateUI();

					break;

				case READ_ERROR:

					/* Read error */
					alertDialog.setMessage(getText(R.string.activity_reading_failed_retry));
					// Not cancelable, so the user must choose retry or exit.
					alertDialog.setCancelable(false);

					// Yes
					alertDialog.setPositiveButton(getText(R.string.activity_dialog_yes), new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							// Retry starts a new task because an AsyncTask instance can be
							// executed only once.
							new ReadRelaySchedulingAsyncTask().execute();
						}
					});

					// No, exit
					alertDialog.setNegativeButton(getText(R.string.activity_dialog_no), new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							// Choosing no closes the activity without showing any schedule.
							finish();
						}
					});

					alertDialog.show();

					break;

			}
		}
	}

	// ========================================================================
	// Write scheduling async job
	// ========================================================================
	private class WriteRelaySchedulingAsyncTask extends AsyncTask<Void, Integer, Integer> {

		private static final int WRITE_OK = 1;
		private static final int WRITE_ERROR = 2;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			progressDialog = ProgressDialog.show(ActivityRelayWeeklyScheduler.this, getText(R.string.activity_dialog_generic_title),
					getText(R.string.activity_dialog_message_wait), true);
		}

		@Override
		protected Integer doInBackground(Void... params) {

			try {

				// An InvalidSchedulingException is caught for each day, so the loop moves on to
				// the next day and the task can still report WRITE_OK. Any other exception ends
				// the loop and returns WRITE_ERROR.
				for (int i = 0; i < 7; i++) {

					try {

						DeviceManager.getRemoteDevice().getCommandHelper().setRelayDailyScheduling(weeklyScheduling.get(i));

					} catch (InvalidSchedulingException e) {

						e.printStackTrace();
					}

				}

				return WRITE_OK;

			} catch (Exception e) {
				return WRITE_ERROR;
			}

		}

		@Override
		protected void onPostExecute(Integer state) {

			super.onPostExecute(state);
			progressDialog.dismiss();
			alertDialog = new AlertDialog.Builder(ActivityRelayWeeklyScheduler.this);

			switch (state) {

				case WRITE_OK:

					// On success the activity closes.
					finish();
					break;

				case WRITE_ERROR:

					/* Write error */
					alertDialog.setMessage(getText(R.string.activity_reading_failed_retry));
					// The same non-cancelable retry-or-exit choice as for a read error, using the
					// same message text.
					alertDialog.setCancelable(false);

					// Yes
					alertDialog.setPositiveButton(getText(R.string.activity_dialog_yes), new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							// Retry sends all seven days again from the start.
							new WriteRelaySchedulingAsyncTask().execute();
						}
					});

					// No, exit
					alertDialog.setNegativeButton(getText(R.string.activity_dialog_no), new DialogInterface.OnClickListener() {

						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					});

					alertDialog.show();

					break;

			}
		}
	}
}
