/*
 * Android screen for viewing and changing the five-digit numeric PIN stored in the saved
 * connection configuration. On creation it loads that configuration from shared preferences and
 * starts a background read task, which puts the stored PIN into the text field if the PIN is
 * valid. The OK button starts a write task that validates the field, sends the PIN to the remote
 * device with retries, saves it to preferences and restarts the remote device. Both tasks share
 * the activity's configuration object and the PIN field.
 */
package it.resis.elios4you.activities.settings.application;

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
import it.resis.elios4you.framework.remotedevice.smartconnection.ConnectionConfiguration;

import java.net.ConnectException;

public class Activity4CloudPin extends BaseActivity {

//#####  USER INTERFACE OBJECTS  #######################################

	private EditText editTextRelayConnectionPin;
	
//#####  OTHER PRIVATE FIELDS  #########################################

	private ConnectionConfiguration configuration;


//#####  ACTIVITY LIFECYCLE  ###########################################	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_4_cloud_security_pin);
		
		editTextRelayConnectionPin = (EditText) findViewById(R.id.editTextRelayConnectionPin);
		
        //Keep the soft keyboard hidden when the activity opens
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        //Read saved configuration
		configuration = new ConnectionConfiguration();
		// This must run before the read task starts, because that task takes the PIN from this
		// object.
		configuration.loadFromSharedPreferences(getApplicationContext());

        //Load the current PIN into the UI
		new ReadRelayConfiguration().execute();
	}
	
	
//#####  USER INTERFACE COMMANDS LISTENERS  ############################
	
	public void clickOk(View view) {
		new WriteRelayConfiguration().execute();
	}
	
	public void clickCancel(View view) {
		finish();
	}
	
	

//#####  OTHER METHODS  ####################################################

	private int isValidPin(String pin) {
		// Returns the parsed PIN only if it lies in 10000..99999, and 0 otherwise; 0 can mark
		// "invalid" because it is outside the range itself. For example "12345" gives 12345, while
		// "9999" gives 0, and "0123" parses to 123 and also gives 0. Non-numeric, empty or null
		// text gives 0 through the NumberFormatException branch.
		int ret = 0;
	
	    try {
	    	ret = Integer.parseInt(pin);
	    	if(ret <= 9999 || ret >= 100000) {
	    		ret = 0;
	    	}
	    } catch(NumberFormatException  e) {
	    	ret = 0;
	    }

	    return ret;
	}
	
	
	
//#####  ASYNCHRONOUS TASKS  #######################################################

    private class ReadRelayConfiguration extends AsyncTask<Void, Void, RelayConnectionConfiguration> {
    	
    	/**
    	 * The loop test uses "<=", so this value allows up to five passes.
    	 */
    	private final static long MAX_ATTEMPTS = 4;
    	
        private ProgressDialog progressDialog;
        
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            
            //Creates the dialog indicating operation in progress and asking to wait
            progressDialog = ProgressDialog.show(Activity4CloudPin.this, getText(R.string.activity_dialog_generic_title), getText(R.string.activity_dialog_message_wait), true);
        }

        @Override
        protected RelayConnectionConfiguration doInBackground(Void... params) {
        	String strPinConfiguration;
        	
        	int i = 0;
        	RelayConnectionConfiguration configuration = null;
        	// The result object is created before the PIN is read, so the loop ends after its
        	// first pass plus the 500 ms pause. An interrupt during the pause exits the loop with
        	// the object already built.
        	while (configuration==null && i <= MAX_ATTEMPTS) {
				try {
					configuration = new RelayConnectionConfiguration();
					//Read current PIN from saved configuration
					strPinConfiguration = Activity4CloudPin.this.configuration.getSecurityPin();
					// checkPin stays 0 when the stored PIN is missing or outside the five-digit
					// range, and onPostExecute then leaves the field empty.
					configuration.checkPin = isValidPin(strPinConfiguration);
					i++;
					Thread.sleep(500);
				} catch (InterruptedException e) {
					break;
				}								
			};
			
			return configuration;
        }


        @Override
        protected void onPostExecute(RelayConnectionConfiguration configuration) {
            super.onPostExecute(configuration);

            //Cancel progress dialog
            progressDialog.dismiss();
           	// The dialog offered depends on the saved relay mode: with a relay mode other than
           	// off, the user may switch relay off; with relay off, the user may retry the read.
           	if(configuration==null) {
        		//Read operation not performed, prompt for error
        		AlertDialog.Builder builder = new AlertDialog.Builder(Activity4CloudPin.this);
               	                	
            	builder.setCancelable(false);
        		// Comparing from the constant side also treats a null relay mode as not "off".
        		if(!ConnectionConfiguration.RELAY_MODE_OFF.equals(Activity4CloudPin.this.configuration.getRelayMode())){
            		builder.setMessage(getText(R.string.activity_settings_realy_configuration_reading_failed_disable_force_relay));
                   	builder.setPositiveButton(getText(R.string.activity_dialog_yes), new DialogInterface.OnClickListener() {
            	   		
                		@Override
                		public void onClick(DialogInterface dialog, int which) {
                        	//Saved configuration is set no-relay
                			Activity4CloudPin.this.configuration.setRelayMode(ConnectionConfiguration.RELAY_MODE_OFF);
                			// The mode is saved before the restart, so the remote device starts
                			// again with relay off.
                			Activity4CloudPin.this.configuration.saveToSharedPreferences(getApplicationContext());
        					//Remote device will be restarted in new configuration
        					DeviceManager.stopRemoteDeviceUIThreadSafe();
                        	try {
        						// A failed restart is ignored, and the activity closes either way.
        						DeviceManager.startRemoteDeviceUIThreadSafe();
        					} catch (Exception e) {}
                			//Closes the activity and goes back to caller activity
        					Activity4CloudPin.this.finish();
                		}
                	});
                   	builder.setNegativeButton(getText(R.string.activity_dialog_no), new DialogInterface.OnClickListener() {
                		
                		@Override
                		public void onClick(DialogInterface dialog, int which) {
                			//Closes the activity
                			Activity4CloudPin.this.finish();
                		}
                	});
            	} else {
            		// A retry starts a new task instance, because an AsyncTask can be executed
            		// only once.
            		builder.setMessage(getText(R.string.activity_reading_failed_retry));
                	builder.setPositiveButton(getText(R.string.activity_dialog_yes), new DialogInterface.OnClickListener() {
            	   		
                		@Override
                		public void onClick(DialogInterface dialog, int which) {
                			//New attempt to read the configuration
                        	new ReadRelayConfiguration().execute();
                		}
                	});
                   	builder.setNegativeButton(getText(R.string.activity_dialog_no), new DialogInterface.OnClickListener() {
                		
                		@Override
                		public void onClick(DialogInterface dialog, int which) {
                			//Closes the activity
                			Activity4CloudPin.this.finish();
                		}
                	});
                   	
            	}
            	builder.show();
        	} else {
        		//Sync ui control with previous configuration
        		if(configuration.checkPin != 0) 
        			//Avoid write initial (invalid) value
        			editTextRelayConnectionPin.setText(String.valueOf(configuration.checkPin));
        	}
        }

    }
    	
    
    private class WriteRelayConfiguration extends AsyncTask<Void, Void, Boolean> {
        
    	/**
    	 * Because the loop test uses "<=", this allows up to five send attempts, each followed by
    	 * a 500 ms pause.
    	 */
    	private final static long MAX_ATTEMPS = 4;
    	
    	private ProgressDialog progressDialog;
        /**
         * The validated PIN is copied here on the UI thread, so doInBackground sends it without
         * reading the view.
         */
        private int checkPin = 0;
    
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            
            //Collect data from UI controls
            String strPin = editTextRelayConnectionPin.getText().toString();
            int chkPin = isValidPin(strPin);
            if(chkPin == 0){
            	//Invalid value, prompt error message and cancel operation
            	AlertDialog.Builder builder = new AlertDialog.Builder(Activity4CloudPin.this);
            	builder.setMessage(getText(R.string.activity_4_cloud_connection_pin_wront));
            	builder.setPositiveButton(getText(R.string.activity_dialog_ok), new DialogInterface.OnClickListener() {
            	   		
            		@Override
            		public void onClick(DialogInterface dialog, int which) {
            			//Do nothing and continue in this activity
            		}
            	});
            	builder.show();
            	// progressDialog is never created on this path, so the isCancelled checks in
            	// doInBackground and onPostExecute must stop the task before it sends anything or
            	// dismisses the dialog.
            	cancel(true);
            } else {
            	checkPin = chkPin;
            	//Creates the dialog indicating operation in progress and asking to wait
                progressDialog = ProgressDialog.show(Activity4CloudPin.this, getText(R.string.activity_dialog_generic_title), getText(R.string.activity_dialog_message_wait), true);
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            // This return also avoids calling dismiss on the progress dialog, which is null when
            // validation failed.
            if(isCancelled()) 
            	return;
            
            //Cancel progress dialog
            progressDialog.dismiss();
           	// On failure, "Yes" closes the activity and "No" (a null listener) keeps the user on
           	// this screen. The code below runs in both cases.
           	if(!result) {
           		AlertDialog.Builder builder = new AlertDialog.Builder(Activity4CloudPin.this);
           		builder.setCancelable(false);
           		builder.setMessage(getText(R.string.activity_settings_realy_configuration_writing_failed_continue));
           		builder.setPositiveButton(getText(R.string.activity_dialog_yes), new DialogInterface.OnClickListener() {
                              
           		@Override
                    public void onClick(DialogInterface dialog, int which) {
                           //Closes the activity and returns to caller activity
                           Activity4CloudPin.this.finish();
                    }
           		});
           		builder.setNegativeButton(getText(R.string.activity_dialog_no), null);
           		builder.show();
           	}
        
           	//Save configuration into shared preferences
           	configuration.setSecurityPin(String.valueOf(checkPin));
           	// The PIN is saved and the device restarted whether or not the send succeeded.
           	configuration.saveToSharedPreferences(getApplicationContext());
        
           	//New configuration set, restart remote device
           	try {
           		// Stop comes before start so the device reconnects with the new PIN. Any exception
           		// from either call is ignored.
           		DeviceManager.stopRemoteDeviceUIThreadSafe();
           		DeviceManager.startRemoteDeviceUIThreadSafe();
           	} catch (Exception e) {}
        
           	//Closes the activity and returns to caller activity (only if successfully modified)
           	if(result) Activity4CloudPin.this.finish();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
        	int i = 0;	
        	boolean bSuccess = false;

            // If validation failed and the task was cancelled, nothing is sent and false is
            // returned.
            if(isCancelled()) return bSuccess;
        	
     		while (bSuccess==false && i <= MAX_ATTEMPS) {
            	try {
            		//Send the PIN to the device
            		DeviceManager.getRemoteDevice().getCommandHelper().setParameter("PIN", String.valueOf(checkPin));
            		// This is reached only when setParameter returns without a ConnectException.
            		// Other exceptions are not caught here.
            		bSuccess = true;
            	} catch (ConnectException e) { }
             	// Each pass counts as an attempt, whether it succeeded or failed.
             	i++;
            	try {
					// The pause also runs after a successful send, which adds 500 ms before the
					// result is delivered.
					Thread.sleep(500);
				} catch (InterruptedException e) {
					break;
				}								
     		};
     			
     		return bSuccess;
        }
    }
     
    /**
     * Carries the read result from doInBackground to onPostExecute; a checkPin of 0 means no valid
     * stored PIN.
     */
    private class RelayConnectionConfiguration {
    	public int checkPin;
    }
}
