/*
 * Starts a timed boost on the remote device's power reducer. A seek bar with positions 0 to 9
 * picks a duration, shown as hh:mm:ss or as a localized "forever" text. OK sends the request on a
 * background task behind a progress dialog, unless the status data set reported demo mode when the
 * screen was created. On success the screen closes. On failure, a dialog that cannot be cancelled
 * offers either a retry, which starts a new task, or closing the screen; onResume shows that
 * dialog again when the user returns.
 */
package it.resis.elios4you.activities.powerreducer;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import it.resis.elios4you.R;
import it.resis.elios4you.activities.BaseActivity;
import it.resis.elios4you.framework.datacollector.IDataSetCollector;
import it.resis.elios4you.framework.remotedevice.DeviceManager;

public class ActivityPowerReducerBoost extends BaseActivity {
    
    private SeekBar seekBarDuration;
    private TextView textViewDuration;
    
    /**
     * These fields belong to this instance, so onResume can show the failure dialog it built
     * again.
     */
    private ProgressDialog progressDialog;
    private AlertDialog.Builder alertDialog;
    private AlertDialog failureDialog;
    private volatile boolean showAlert;
    
    /**
     * This is read once in onCreate. While it is true, clickOk does nothing.
     */
    private boolean demoMode = false;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_power_reducer_boost_parameters);

        textViewDuration = (TextView) findViewById(R.id.textViewDuration);

        seekBarDuration = (SeekBar) findViewById(R.id.seekBarDuration);
        // A maximum of 9 gives ten positions. The last one maps to 65535 seconds, which is
        // displayed as "forever".
        seekBarDuration.setMax(9);
        seekBarDuration.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                int i = getSecondsByPosition(progress);
                String s = getDurationDescription(i);
                // The method returns a fixed "forever" marker, which is swapped here for the
                // localized string.
                if (s.equals("forever")) s = getResources().getString(R.string.power_reducer_boost_time_forever);
                textViewDuration.setText(s);
            }
        });
        // The listener is already attached, so this initial position 6 fills the label at once:
        // 9000 seconds, shown as "02:30:00".
        seekBarDuration.setProgress(6);
        seekBarDuration.setEnabled(true);
        
        IDataSetCollector status = (IDataSetCollector) DeviceManager.getRemoteDevice().getDataCollector("status");
        
        demoMode = status.getDataSet().getBoolean("demo_mode");
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        
        try {
        	// Shows the retry dialog again when returning to the screen, unless it is still shown.
        	// showAlert is true only after a failed write, until the next write starts. If showing
        	// fails, the screen closes.
        	if (alertDialog != null && showAlert == true && (failureDialog == null || !failureDialog.isShowing())) failureDialog = alertDialog.show();
        } catch (Exception e) {
            finish();
        }
    }
    
    /**
     * Hours, minutes and seconds are each padded to two digits. For example, 5400 gives h=1, m=30,
     * s=0 and returns "01:30:00". Any value of 65535 or more returns "forever".
     */
    public String getDurationDescription(int value)
    {
        if (value < 65535) {
            int h = value/3600;
            int m = (value%3600)/60;
            int s = value%60;
            
            String sh = String.format("%02d", h);
            String sm = String.format("%02d", m);
            String ss = String.format("%02d", s);
            
            return sh + ":" + sm + ":" + ss;
        }
        
        return "forever";
    }
        
    public void clickCancel(View v)
    {
        finish();
    }
    
    public void clickOk(View v)
    {
    	if (demoMode) return;
    	
        (new TaskSetBoostWrite()).execute();
    }

    public class BoostSettings {
        public boolean active;
        public int duration;
        public int power;
    } 
    
    private class TaskSetBoostWrite extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            
        	// The flag is cleared before every write, including a retry. This way onResume cannot
        	// reshow an old failure dialog while a new attempt is running.
        	showAlert = false;

            progressDialog = ProgressDialog.show(ActivityPowerReducerBoost.this, 
                    getText(R.string.activity_dialog_generic_title), 
                    getText(R.string.activity_dialog_message_wait), 
                    true);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            
            try {
                // The duration comes from the current seek bar position; for example, position 6
                // sends 9000. Any exception counts as a failed write.
                DeviceManager.getRemoteDevice().getCommandHelper().setPowerReducerBoost(true, 10000, getSecondsByPosition(seekBarDuration.getProgress()));
            } catch (Exception e) {
                return false;
            }
            
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            
            // destroyed is inherited. When it is set, neither dialog is touched.
            if (destroyed) return;
            
            progressDialog.dismiss();
            
            if (result) {
                finish();
            } else {
                alertDialog = new AlertDialog.Builder(ActivityPowerReducerBoost.this);
                // Because the dialog cannot be cancelled, the user must choose yes or no.
                alertDialog.setCancelable(false);

                alertDialog.setMessage(getText(R.string.activity_writing_failed_retry));

                alertDialog.setPositiveButton(getText(R.string.activity_dialog_yes), new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        // Each retry creates a new task, because an AsyncTask instance can execute
                        // only once.
                        new TaskSetBoostWrite().execute();
                    }
                });

                alertDialog.setNegativeButton(getText(R.string.activity_dialog_no), new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                });

        		// The flag is set before the dialog is shown, so onResume can show the builder
        		// again if the screen is left and resumed.
        		showAlert = true;
                failureDialog = alertDialog.show();
            }
        }
    }
    
    /**
     * A value of -1, or anything above 10800, gives 10. Otherwise each range maps to 1 through 8;
     * for example, 2000 falls in the 1801 to 2700 range and gives 3.
     */
    public int getPositionBySeconds(int value)
    {
        int pos = 10;
        
        if (value == -1) return pos;
        
        if (value <= 900) pos = 1;
        else
        if (value <= 1800) pos = 2;
        else
        if (value <= 2700) pos = 3;
        else
        if (value <= 3600) pos = 4;
        else
        if (value <= 5400) pos = 5;
        else
        if (value <= 7200) pos = 6;
        else
        if (value <= 9000) pos = 7;
        else
        if (value <= 10800) pos = 8;
        
        return pos;
    }
    
    public int getSecondsByPosition(int pos)
    {
        // Positions 0 to 8 map to 900 through 14400 seconds. Any other position, including 9 or a
        // negative number, maps to 65535.
        int secs = 900;
        
        switch (pos) {
            case 0: secs = 900; break;
            case 1: secs = 1800; break;
            case 2: secs = 2700; break;
            case 3: secs = 3600; break;
            case 4: secs = 5400; break;
            case 5: secs = 7200; break;
            case 6: secs = 9000; break;
            case 7: secs = 10800; break;
            case 8: secs = 14400; break;
            default: secs = 65535; break;
        }
        
        return secs;
    }
}
