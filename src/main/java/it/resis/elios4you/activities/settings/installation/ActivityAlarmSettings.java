/*
 * Shows and edits the names of two device alarms. onCreate starts LoadDeviceConfigurationTask,
 * which queries the remote device and the configurable device's configuration in the background
 * and puts the two names into the text fields. clickOk starts SaveDeviceConfigurationTask, which
 * sets both names on the configuration and writes it. Each task makes up to five attempts with 500
 * ms pauses. The activity keeps the latest task of each kind, so that onDestroy can cancel them.
 */
package it.resis.elios4you.activities.settings.installation;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;

import it.resis.elios4you.R;
import it.resis.elios4you.activities.BaseActivity;
import it.resis.elios4you.framework.remotedevice.DeviceManager;
import it.resis.elios4you.framework.remotedevice.elios4you.Elios4youCommandHelper;
import it.resis.elios4you.framework.remotedevice.elios4you.Elios4youConfiguration;

import java.net.ConnectException;

public class ActivityAlarmSettings extends BaseActivity {
	private EditText editTextAlarm1Text;
	private EditText editTextAlarm2Text;
	
	/**
	 * Retry handlers replace the task references. This keeps onDestroy cancelling whichever
	 * task was started last.
	 */
	private LoadDeviceConfigurationTask loadDeviceConfigurationTask;
	private SaveDeviceConfigurationTask saveDeviceConfigurationTask;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {        
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_settings_installation_alarms);
        // Keeps the soft keyboard hidden when the screen opens, even though the first view is an
        // edit field.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        
        editTextAlarm1Text = (EditText) this.findViewById(R.id.editTextAlarm1Text);
        editTextAlarm2Text = (EditText) this.findViewById(R.id.editTextAlarm2Text);
        
        loadDeviceConfigurationTask = new LoadDeviceConfigurationTask();
   	 	loadDeviceConfigurationTask.execute();
    }
    
    public void clickOk(View source) {
    	// Replacing the reference means onDestroy cancels this newest save.
    	saveDeviceConfigurationTask = new SaveDeviceConfigurationTask();
    	saveDeviceConfigurationTask.execute();
    }
    
    public void clickCancel(View source) {
    	finish();
    }
    
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		if (saveDeviceConfigurationTask != null) {
			// cancel(true) interrupts a running background thread; the interrupted sleep in the
			// retry loops then breaks out early.
			saveDeviceConfigurationTask.cancel(true);
		}
		
		if (loadDeviceConfigurationTask != null) {
			loadDeviceConfigurationTask.cancel(true);
		}
	}
    
    private class SaveDeviceConfigurationTask extends AsyncTask<Void, Void, Boolean> {
    	/**
    	 * The check runs++ <= MAX_ATTEMPS lets runs 0 through 4 pass, so at most five attempts are
    	 * made.
    	 */
    	private static final long MAX_ATTEMPS = 4;
    	
    	private ProgressDialog progressDialog;
    	
    	@Override
    	protected void onPreExecute() {
    		super.onPreExecute();
    		
    		this.progressDialog = ProgressDialog.show(ActivityAlarmSettings.this, 
    												  getText(R.string.activity_dialog_generic_title), 
    												  getText(R.string.activity_dialog_message_wait), 
    												  true); 
    	}
    	
    	@Override
    	protected void onPostExecute(Boolean writtenSuccessfully) {
    		super.onPostExecute(writtenSuccessfully);
    		
    		this.progressDialog.dismiss();
    		
    		if (this.isCancelled()) {
    			finish();
    			
    			return;
    		}
    		
    		// After a failed save, "Yes" starts a new save task.
    		if (!writtenSuccessfully) {
    	    	AlertDialog.Builder alertDialog = new AlertDialog.Builder(ActivityAlarmSettings.this);
    	        alertDialog.setCancelable(false);
    	        alertDialog.setMessage(getText(R.string.activity_writing_failed_retry)); 
    	    	alertDialog.setPositiveButton(getText(R.string.activity_dialog_yes), 
    	                new DialogInterface.OnClickListener() {
    	                	public void onClick(DialogInterface dialog, int id) {
    	                		// The reference is replaced so that the new task is the one
    	                		// onDestroy cancels.
    	                		saveDeviceConfigurationTask = new SaveDeviceConfigurationTask();
    	                    	saveDeviceConfigurationTask.execute();
    	                	}
    	                });
    	    	
    	    	alertDialog.setNegativeButton(getText(R.string.activity_dialog_no), 
    	                new DialogInterface.OnClickListener() {
    	                	// "No" only closes the dialog, so the activity stays open with the
    	                	// edited names still in the fields.
    	                	public void onClick(DialogInterface dialog, int id) {
    	                    	
    	                	}
    	                });
    	        
    	   	 	alertDialog.show();
    		}
    		
    		else {
    			finish();
    		}
    	}
    	
		@Override
		protected Boolean doInBackground(Void... arg0) {
			long runs = 0;
			boolean written = false;
			
			while (!written && runs++ <= MAX_ATTEMPS) {
				try {
					// The configuration is fetched again on every attempt, and both names are set
					// on it before the write.
					Elios4youConfiguration configuration = (Elios4youConfiguration) DeviceManager.getConfigurableDevice().getConfiguration();
					
					configuration.setAlarm1Name(editTextAlarm1Text.getText().toString());
					configuration.setAlarm2Name(editTextAlarm2Text.getText().toString());

					configuration.write(true);
					
					written = true;
		      	} 
				
				catch (Exception ex) {
					written = false;
					
					// An interrupt, such as one from cancel(true), ends the loop with written
					// still false.
					try { Thread.sleep(500); } catch (InterruptedException e) { break; }
				}
			}

			return written;
		}
    }
    
    private class LoadDeviceConfigurationTask extends AsyncTask<Void, Void, Boolean> {
    	private static final long MAX_ATTEMPS = 4;
    	
    	private ProgressDialog progressDialog;
    	private String alarm1;
    	private String alarm2;
    	
    	@Override
    	protected void onPreExecute() {
    		super.onPreExecute();
    		
    		this.progressDialog = ProgressDialog.show(ActivityAlarmSettings.this, 
    												  getText(R.string.activity_dialog_generic_title), 
    												  getText(R.string.activity_dialog_message_wait), 
    												  true); 
    	}
    	
    	@Override
    	protected void onPostExecute(Boolean readSuccessfully) {
    		super.onPostExecute(readSuccessfully);
    		
    		this.progressDialog.dismiss();
    		
    		if (this.isCancelled()) {
    			finish();
    			
    			return;
    		}
    		
    		// After a failed load, "Yes" starts a new load and "No" closes the activity, since
    		// there are no values to edit.
    		if (!readSuccessfully) {
    	    	AlertDialog.Builder alertDialog = new AlertDialog.Builder(ActivityAlarmSettings.this);
    	        alertDialog.setCancelable(false);
    	        alertDialog.setMessage(getText(R.string.activity_reading_failed_retry)); 
    	    	alertDialog.setPositiveButton(getText(R.string.activity_dialog_yes), 
    	                new DialogInterface.OnClickListener() {
    	                	public void onClick(DialogInterface dialog, int id) {
    	                		// The reference is replaced so that onDestroy cancels
    	                		// this new load.
    	                		loadDeviceConfigurationTask = new LoadDeviceConfigurationTask();
    	                   	 	loadDeviceConfigurationTask.execute();
    	                	}
    	                });
    	    	
    	    	alertDialog.setNegativeButton(getText(R.string.activity_dialog_no), 
    	                new DialogInterface.OnClickListener() {
    	                	public void onClick(DialogInterface dialog, int id) {
    	                    	finish();
    	                	}
    	                });
    	        
    	   	 	alertDialog.show();
    		}
    		
    		else {
    			// The fields are filled only after a successful load, with the names taken from
    			// the configuration.
    			editTextAlarm1Text.setText(this.alarm1);
    			editTextAlarm2Text.setText(this.alarm2);
    		}
    	}

		@Override
		protected Boolean doInBackground(Void... arg0) {
			long runs = 0;
			boolean loaded = false;
			
			while (!loaded && runs++ <= MAX_ATTEMPS) {
				try {
					// The formatted "ALR1" and "ALR2" values are replaced below by the
					// configuration's names. These calls still run on every attempt, and a
					// ConnectException from them triggers a retry.
					this.alarm1 = Elios4youCommandHelper.formatAlarmText(DeviceManager.getRemoteDevice().getCommandHelper().getParameter("ALR1"));
					this.alarm2 = Elios4youCommandHelper.formatAlarmText(DeviceManager.getRemoteDevice().getCommandHelper().getParameter("ALR2"));
					
		            Elios4youConfiguration configuration = (Elios4youConfiguration) DeviceManager.getConfigurableDevice().getConfiguration();
		            
		            this.alarm1 = configuration.getAlarm1Name();
		            this.alarm2 = configuration.getAlarm2Name();
		      
		      		loaded = true;
				} 
				
				catch (ConnectException ex) {	
					loaded = false;
					
					try { Thread.sleep(500); } catch (InterruptedException e) { break; }
				}
			}
			
			return loaded;
		}
    }
}
