/*
 * Shows and stores a whole week of power reducer schedules, one SchedulerDay view per day, each
 * drawn from 48 action values. At start it either fills the week with 48 slots of state 0 per day
 * in demo mode, or reads all seven days from the remote device on a background task. Tapping a day
 * opens ActivityPowerReducerDailyScheduler with the weekly data, and that activity returns the
 * edited copy through onNewIntent. OK writes all seven days back to the device, unless in demo
 * mode, and closes the screen on success. Read and write failures offer a retry or closing the
 * screen.
 */
package it.resis.elios4you.activities.powerreducer;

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
import it.resis.elios4you.framework.powerreducer.scheduling.PowerReducerDailyScheduling;
import it.resis.elios4you.framework.powerreducer.scheduling.PowerReducerSchedule;
import it.resis.elios4you.framework.powerreducer.scheduling.PowerReducerScheduleAction;
import it.resis.elios4you.framework.powerreducer.scheduling.PowerReducerWeeklyScheduling;
import it.resis.elios4you.framework.remotedevice.DeviceManager;
import it.resis.elios4you.framework.scheduling.DailyScheduling;
import it.resis.elios4you.framework.scheduling.InvalidSchedulingException;
import it.resis.elios4you.framework.widget.SchedulerDay;

public class ActivityPowerReducerWeeklyScheduler extends BaseActivity {

    private DataSet dataSet;
    /**
     * Static, so every instance of this activity shares one weekly scheduling. onCreate replaces
     * it with an empty one, and onNewIntent or the read task refill it.
     */
    private static PowerReducerWeeklyScheduling weeklyScheduling;
    /**
     * Array position i is the view for day i, the same index sent as "dayOfTheWeek" and used in
     * updateUI.
     */
    private SchedulerDay[] schedulerDays;

    private AlertDialog.Builder alertDialog;
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_power_reducer_weekly_scheduler);
        weeklyScheduling = new PowerReducerWeeklyScheduling();
        schedulerDays = new SchedulerDay[7];
        schedulerDays[0] = (SchedulerDay) findViewById(R.id.schedulerDay1);
        schedulerDays[1] = (SchedulerDay) findViewById(R.id.schedulerDay2);
        schedulerDays[2] = (SchedulerDay) findViewById(R.id.schedulerDay3);
        schedulerDays[3] = (SchedulerDay) findViewById(R.id.schedulerDay4);
        schedulerDays[4] = (SchedulerDay) findViewById(R.id.schedulerDay5);
        schedulerDays[5] = (SchedulerDay) findViewById(R.id.schedulerDay6);
        schedulerDays[6] = (SchedulerDay) findViewById(R.id.schedulerDay7);

        for(int i = 0; i < schedulerDays.length; ++i) {
            // The loop counter changes on each pass, so the anonymous listener cannot capture it.
            // The day index travels in the view tag instead.
            schedulerDays[i].setTag(i);
            schedulerDays[i].setColors(PowerReducerSchedulerColorHelper.getColors(getBaseContext()));
            schedulerDays[i].setText(DailyScheduling.getNameOfTheDay(i));
            schedulerDays[i].setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    int i = (Integer) v.getTag();
                    Intent intent = new Intent(ActivityPowerReducerWeeklyScheduler.this, ActivityPowerReducerDailyScheduler.class);
                    // Sends the current static scheduling, so the daily screen starts from
                    // whatever was last read or returned.
                    intent.putExtra("power_reducer_weekly_scheduling", weeklyScheduling);
                    intent.putExtra("dayOfTheWeek", i);
                    startActivity(intent);
                }
            });
        }
        IDataSetCollector dataCollector = (IDataSetCollector) DeviceManager.getRemoteDevice().getDataCollector("status");
        dataSet = dataCollector.getDataSet();
        // dataSet is also checked by clickOk, which must not write to the device in demo mode.
        if (dataSet.getBoolean("demo_mode")) {
            for(int day=0; day < 7; ++day) {
                try {
                    PowerReducerDailyScheduling dailyScheduling = new PowerReducerDailyScheduling(day);
                    // Builds slots 0..30, 30..60 and so on up to 1410..1440, for 48 slots per day,
                    // all with action 0.
                    for (int i=0; i < 48; ++i) {
                        int fromTime = 30 * i;
                        final int endTime = 30 * (i + 1);
                        PowerReducerScheduleAction action = new PowerReducerScheduleAction(0);
                        PowerReducerSchedule schedule = new PowerReducerSchedule(fromTime, endTime, action);
                        dailyScheduling.addSchedule(schedule);
                    }
                    weeklyScheduling.set(dailyScheduling);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            updateUI();
        }
        else
            new ReadPowerReducerSchedulingAsyncTask().execute();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        PowerReducerWeeklyScheduling tmpWeeklyScheduling = intent.getParcelableExtra("power_reducer_weekly_scheduling");
        if (tmpWeeklyScheduling!=null) {
            weeklyScheduling = tmpWeeklyScheduling;
            updateUI();
        }
    }

    /**
     * Demo mode returns without writing or finishing, so the screen stays open.
     */
    public void clickOk(View view) {
        if (dataSet.getBoolean("demo_mode")) {
            return;
        }
        new WritePowerReducerSchedulingAsyncTask().execute();
    }

    public void clickCancel(View view) {
        finish();
    }

    /**
     * Each day must hold at least 48 schedules, since getSchedule is called for indexes 0 to 47
     * and only their action values are shown.
     */
    private void updateUI() {
        for (int i = 0; i < 7; ++i) {
            PowerReducerDailyScheduling dailyScheduling = weeklyScheduling.get(i);
            int dailyValues[] = new int[48];
            for (int j = 0; j < dailyValues.length; ++j) {
                dailyValues[j] = dailyScheduling.getSchedule(j).getAction().getValue();
            }
            schedulerDays[i].setValues(dailyValues);
            schedulerDays[i].update();
        }
    }

    /**
     * Fetches the seven days from the device off the UI thread, with a non-cancelable progress
     * dialog shown while it runs.
     */
    private class ReadPowerReducerSchedulingAsyncTask extends AsyncTask<Void, Integer, Integer> {

        private static final int READ_OK = 1;
        private static final int READ_ERROR = 2;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // progressDialog is a field shared with the write task, and onPostExecute dismisses
            // whichever dialog was stored last.
            progressDialog = ProgressDialog.show(ActivityPowerReducerWeeklyScheduler.this, getText(R.string.activity_dialog_generic_title), getText(R.string.activity_dialog_message_wait), true);
        }

        @Override
        protected Integer doInBackground(Void... params) {
            try {
                for (int day=0; day < 7; ++day) {
                    try {
                        weeklyScheduling.set(DeviceManager.getRemoteDevice().getCommandHelper().getPowerReducerDailyScheduling(day));
                    } catch (InvalidSchedulingException e) {
                        e.printStackTrace();
                    }
                }
            } catch(Exception e) {
                return READ_ERROR;
            }
            return READ_OK;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            progressDialog.dismiss();
            alertDialog = new AlertDialog.Builder(ActivityPowerReducerWeeklyScheduler.this);
            switch(result) {
                case READ_OK:
                    updateUI();
                    break;
                case READ_ERROR:
                    alertDialog.setMessage(getText(R.string.activity_reading_failed_retry));
                    alertDialog.setCancelable(false);
                    alertDialog.setPositiveButton(getText(R.string.activity_dialog_yes), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Each retry creates a new task, because an AsyncTask instance can be
                            // executed only once.
                            new ReadPowerReducerSchedulingAsyncTask().execute();
                        }
                    });
                    alertDialog.setNegativeButton(getText(R.string.activity_dialog_no), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Declining the retry closes the screen.
                            finish();
                        }
                    });
                    alertDialog.show();
                    break;
            }
        }
    }

    /**
     * Sends each of the seven days to the device through setRelayDailyScheduling, showing the same
     * kind of progress dialog as the read task.
     */
    private class WritePowerReducerSchedulingAsyncTask extends AsyncTask<Void, Integer, Integer> {

        private static final int WRITE_OK = 1;
        private static final int WRITE_ERROR = 2;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = ProgressDialog.show(ActivityPowerReducerWeeklyScheduler.this, getText(R.string.activity_dialog_generic_title), getText(R.string.activity_dialog_message_wait), true);
        }

        @Override
        protected Integer doInBackground(Void... params) {
            try {
                for (int day = 0; day < 7; ++day) {
                    try {
                        DeviceManager.getRemoteDevice().getCommandHelper().setRelayDailyScheduling(weeklyScheduling.get(day));
                    } catch (InvalidSchedulingException e) {
                        e.printStackTrace();
                    }
                }
            } catch(Exception e) {
                return WRITE_ERROR;
            }
            return WRITE_OK;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            progressDialog.dismiss();
            alertDialog = new AlertDialog.Builder(ActivityPowerReducerWeeklyScheduler.this);
            switch(result) {
                case WRITE_OK:
                    // The screen closes only after every day was sent without an exception other
                    // than InvalidSchedulingException.
                    finish();
                    break;
                case WRITE_ERROR:
                    alertDialog.setMessage(getText(R.string.activity_reading_failed_retry));
                    alertDialog.setCancelable(false);
                    alertDialog.setPositiveButton(getText(R.string.activity_dialog_yes), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Retries the whole week, not only the days that failed.
                            new WritePowerReducerSchedulingAsyncTask().execute();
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
