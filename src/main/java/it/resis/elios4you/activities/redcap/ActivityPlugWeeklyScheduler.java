/*
 * Lets the user view and edit a week of schedules for one plug of the remote device, chosen by the
 * "plug_id" extra. onCreate builds seven day widgets, then fills the shared weekly schedule with
 * demo data or reads it from the device in the background. Tapping a day opens the daily editor
 * with the whole week, and an edited week comes back through onNewIntent. OK writes all seven days
 * back to the device and closes the screen on success. Both background tasks show a wait dialog
 * and, on failure, a prompt that offers a retry.
 */
package it.resis.elios4you.activities.redcap;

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
import it.resis.elios4you.framework.devices.redcap.RedCap;
import it.resis.elios4you.framework.remotedevice.DeviceManager;
import it.resis.elios4you.framework.remotedevice.elios4you.scheduling.RelayDailyScheduling;
import it.resis.elios4you.framework.remotedevice.elios4you.scheduling.RelaySchedule;
import it.resis.elios4you.framework.remotedevice.elios4you.scheduling.RelayScheduleAction;
import it.resis.elios4you.framework.remotedevice.elios4you.scheduling.RelayWeeklyScheduling;
import it.resis.elios4you.framework.scheduling.DailyScheduling;
import it.resis.elios4you.framework.widget.SchedulerDay;

public class ActivityPlugWeeklyScheduler extends BaseActivity {
	
	private DataSet dataSet;
	private ProgressDialog progressDialog;
	private AlertDialog.Builder alertDialog;
	/**
	 * Static, so one week is shared by every instance of this screen and by the nested tasks;
	 * onCreate resets it to an empty week, and a device read or onNewIntent replaces it later.
	 */
	private static RelayWeeklyScheduling weeklyScheduling;
	private int plugIndex = 0;
	
	private SchedulerDay[] schedulerDays;	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_relay_switch_weekly_scheduler);
		weeklyScheduling = new RelayWeeklyScheduling();
		schedulerDays = new SchedulerDay[7];
		schedulerDays[0] = (SchedulerDay) findViewById(R.id.schedulerDay1);
		schedulerDays[1] = (SchedulerDay) findViewById(R.id.schedulerDay2);
		schedulerDays[2] = (SchedulerDay) findViewById(R.id.schedulerDay3);
		schedulerDays[3] = (SchedulerDay) findViewById(R.id.schedulerDay4);
		schedulerDays[4] = (SchedulerDay) findViewById(R.id.schedulerDay5);
		schedulerDays[5] = (SchedulerDay) findViewById(R.id.schedulerDay6);
		schedulerDays[6] = (SchedulerDay) findViewById(R.id.schedulerDay7);
		
		// A missing extra falls back to plug 0.
		plugIndex = getIntent().getIntExtra("plug_id", 0);
		
		for (int i = 0; i < schedulerDays.length; i++){
			// The tag holds the day index 0 to 6, which the click listener reads back to tell the
			// daily editor which day was tapped.
			schedulerDays[i].setTag(i);
			schedulerDays[i].setColors(PlugSchedulerColorHelper.getColors(getBaseContext()));
			schedulerDays[i].setText(DailyScheduling.getNameOfTheDay(i));
			schedulerDays[i].setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					int tag = (Integer) ((SchedulerDay)v).getTag();
					Intent intent = new Intent(ActivityPlugWeeklyScheduler.this, ActivityPlugDailyScheduler.class);
					// The whole week is sent with the day index, so the daily screen receives
					// every day and not only the tapped one.
					intent.putExtra("weekly_scheduling", weeklyScheduling);
					intent.putExtra("dayOfTheWeek", tag);
					intent.putExtra("plug_id", plugIndex);
					startActivity(intent);
				}
			});
		}
		
		// The "demo_mode" flag of the "status" data set decides here whether to read from the
		// device, and in clickOk whether to write.
		dataSet = ((IDataSetCollector)DeviceManager.getRemoteDevice().getDataCollector("status")).getDataSet();

		// In demo mode each day gets 48 half-hour slots with action value 2: j = 0 covers minutes
		// 0 to 30, and j = 47 covers 1410 to 1440. Nothing is read from the device.
		if (dataSet.getBoolean("demo_mode")){
			for (int i = 0; i < 7; i++){
				try {
					RelayDailyScheduling dailyScheduling = new RelayDailyScheduling(i);
					for (int j = 0; j < 24 * 2; j++){
						int startMinute = j * 30;
						int endMinute = startMinute + 30;
						RelaySchedule schedule = new RelaySchedule(startMinute, endMinute, new RelayScheduleAction(2));
						dailyScheduling.addSchedule(schedule);
					}
					weeklyScheduling.set(dailyScheduling);
				}
				catch (Exception ex){
					ex.printStackTrace();
				}
			}
			updateUI();
		}
		else {
			// With a real device, updateUI runs only after the read task succeeds.
			new ReadSchedulingAsyncTask().execute();						
		}	
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		RelayWeeklyScheduling newWeeklyScheduling = intent.getParcelableExtra("relay_weekly_scheduling");		
		// If the intent carries no week under this key, the current week and display stay as they
		// are.
		if (newWeeklyScheduling != null){
			ActivityPlugWeeklyScheduler.weeklyScheduling = newWeeklyScheduling;
			updateUI();
		}		
	}
	
	public void clickOk(View view){
		// In demo mode OK does nothing: nothing is written and the screen stays open.
		if (dataSet.getBoolean("demo_mode")){
			return;
		}
		new WriteSchedulingAsyncTask().execute();
	}
	
	public void clickCancel(View view){
		finish();
	}	
	
	/**
	 * For each day it copies the action value of slots 0 to 47 into the widget, so every day must
	 * answer getSchedule for all 48 indexes.
	 */
	private void updateUI(){
		for (int i = 0; i < 7; i++){
			int[] values = new int[24 * 2];
			for (int j = 0; j < values.length; j++){
				values[j] = weeklyScheduling.get(i).getSchedule(j).getAction().getValue();
			}
			schedulerDays[i].setValues(values);
			schedulerDays[i].update();
		}		
	}
		
	private class ReadSchedulingAsyncTask extends AsyncTask<Void, Integer, Integer> {
		private static final int READ_OK = 1;
		private static final int READ_ERROR = 2;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = ProgressDialog.show(
			 		ActivityPlugWeeklyScheduler.this, 
			 		getText(R.string.activity_dialog_generic_title), 
			 		getText(R.string.activity_dialog_message_wait), 
			 		true);				
		}
			
		@Override
		protected Integer doInBackground(Void... params) {
			try {
				RedCap redCap = new RedCap(DeviceManager.getRemoteDevice());
				// The read replaces the static week as a whole, so any edits made earlier are
				// dropped.
				weeklyScheduling = redCap.getPlugWeeklyScheduling(plugIndex); 
				return READ_OK;
			} 
			catch (Exception ex){
				// Any exception counts as READ_ERROR, and its cause is not kept.
				return READ_ERROR;
			}
		}
			
		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			progressDialog.dismiss();
			alertDialog = new AlertDialog.Builder(ActivityPlugWeeklyScheduler.this);
			switch (result){
			case READ_OK:
				updateUI();
				break;
			case READ_ERROR:
				alertDialog.setMessage(getText(R.string.activity_reading_failed_retry));
				// The prompt cannot be dismissed, so the user must either retry or leave the
				// screen.
				alertDialog.setCancelable(false);
				alertDialog.setPositiveButton(getText(R.string.activity_dialog_yes), new DialogInterface.OnClickListener() {						
					@Override
					public void onClick(DialogInterface dialog, int which) {						
						// A new task is created because an AsyncTask instance can run only once.
						new ReadSchedulingAsyncTask().execute();
					}
				});
				
				alertDialog.setNegativeButton(getText(R.string.activity_dialog_no), new DialogInterface.OnClickListener() {						
					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}						
				});
				alertDialog.show();							
				break;					
			}
		}
	}
	
	private class WriteSchedulingAsyncTask extends AsyncTask<Void, Integer, Integer> {
		private static final int WRITE_OK = 1;
		private static final int WRITE_ERROR = 2;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = ProgressDialog.show(
			 		ActivityPlugWeeklyScheduler.this, 
			 		getText(R.string.activity_dialog_generic_title), 
			 		getText(R.string.activity_dialog_message_wait), 
			 		true);				
		}
			
		@Override
		protected Integer doInBackground(Void... params) {
			try {
				RedCap redCap = new RedCap(DeviceManager.getRemoteDevice());
				// Days 0 to 6 are sent in order. An exception on any day stops the loop, so
				// earlier days stay written and later days are not sent.
				for (int i = 0; i < 7; i++){
					redCap.setPlugDailyScheduling(plugIndex, weeklyScheduling.get(i));
				}
				return WRITE_OK;
			} 
			catch (Exception ex){
				return WRITE_ERROR;
			}
		}
			
		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			progressDialog.dismiss();
			alertDialog = new AlertDialog.Builder(ActivityPlugWeeklyScheduler.this);
			switch (result){
			case WRITE_OK:
				// After a successful write the screen closes and returns to the previous one.
				finish();							
				break;
			case WRITE_ERROR:
				alertDialog.setMessage(getText(R.string.activity_reading_failed_retry));
				alertDialog.setCancelable(false);
				alertDialog.setPositiveButton(getText(R.string.activity_dialog_yes), new DialogInterface.OnClickListener() {						
					@Override
					public void onClick(DialogInterface dialog, int which) {						
						// A retry sends all seven days again, including any that were already
						// written.
						new WriteSchedulingAsyncTask().execute();
					}
				});
				
				alertDialog.setNegativeButton(getText(R.string.activity_dialog_no), new DialogInterface.OnClickListener() {						
					@Override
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
