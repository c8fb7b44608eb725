/*
 * Edits the device's MBS settings: an on/off switch, a serial-parameter id chosen from a spinner,
 * and a numeric address. Reading and writing both run as background tasks behind a blocking
 * progress dialog and share the activity fields enabled, serialParameterId and address. The read
 * task fills these fields and then the views. The write task copies the view state into them on
 * the UI thread, then sends them to the device. A failure in either task offers a retry, and
 * declining closes the screen. A successful write also closes it.
 */
package it.resis.elios4you.activities.settings.installation;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;

import it.resis.elios4you.R;
import it.resis.elios4you.activities.BaseActivity;
import it.resis.elios4you.framework.remotedevice.DeviceManager;

public class ActivityMBSConfiguration extends BaseActivity {    
    /**
     * Shared by the read and write tasks; each task creates its own dialog in onPreExecute and
     * dismisses it in onPostExecute.
     */
    private ProgressDialog progressDialog;
    
    private EditText etAddress;
    private Spinner spSerialParameters;
    private RadioButton rbEnabled;
    private RadioButton rbDisabled;
    
    /**
     * Spinner position i stands for the device id at index i, so the spinner's entries must stay
     * in this order and count, 24 positions. A read id is turned back into a position by searching
     * this array.
     */
    private int[] serialParametersIds = new int[] {1, 2, 3, 4, 9, 10, 11, 12, 17, 18, 19, 20, 25, 26, 27, 28, 33, 34, 35, 36, 41, 42, 43, 44};
    
    /**
     * Holds the id last read from the device, replaced by the spinner's id only after a later user
     * selection, and is the value written.
     */
    private int serialParameterId = 0;
    private int address = 0;
    private boolean enabled = false;

	/**
	 * Counts selection events so the first one, fired when the spinner is first laid out, does not
	 * overwrite serialParameterId.
	 */
	private int check = 0;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		
		setContentView(R.layout.activity_mbs_configuration);
		spSerialParameters = (Spinner)findViewById(R.id.spSerialParameters);
        spSerialParameters.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
    		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
    		// Ignores the first selection event
    		if(++check>1)
				serialParameterId = serialParametersIds[spSerialParameters.getSelectedItemPosition()];
    		
    		}
    		public void onNothingSelected(AdapterView<?> parent) {}
    	});
        

        etAddress = (EditText)findViewById(R.id.etAddress);
        
        rbEnabled = (RadioButton)findViewById(R.id.rbEnabled);
        rbDisabled = (RadioButton)findViewById(R.id.rbDisabled);
		
		readConfiguration();
	}
	
	public void clickOk(View view) {
		writeConfiguration();
	}
	
	public void clickBack(View view) {
		finish();
	}
	
    private void readConfiguration() {
   		new ReadConfigurationTask().execute();
    }
    
    private void writeConfiguration() {
    	new WriteConfigurationTask().execute();
    }
    
	private class ReadConfigurationTask extends AsyncTask<Void, Void, Boolean> {

		@Override
        protected void onPreExecute() {
			progressDialog = new ProgressDialog(getActivityThis());
			progressDialog.setMessage(getString(R.string.dialog_performing_operation));
			progressDialog.setCancelable(false);
			progressDialog.show();
		}
		
		@Override
		protected Boolean doInBackground(final Void... params) {
			try {
				// Id and address are read only when MBS is on. When it is off they keep their
				// earlier values and the views are left unfilled.
				enabled = DeviceManager.getRemoteDevice().getCommandHelper().getMBSEnable();
				
				if (enabled) {
					serialParameterId = DeviceManager.getRemoteDevice().getCommandHelper().getMBSSerialParameterId();
					address = DeviceManager.getRemoteDevice().getCommandHelper().getMBSAddress();
				}
				
				return true;
			} catch (Exception e) {
				e.printStackTrace();
				
				return false;
			}
		}
		
		@Override
		protected void onPostExecute(final Boolean success) {
			progressDialog.dismiss();
			
			if (success) {
				if (enabled) {
					// If the read id is not in the table, no position matches and the spinner
					// keeps its current selection.
					for (int i = 0; i < serialParametersIds.length; i++) {
						if (serialParametersIds[i] == serialParameterId) {
							spSerialParameters.setSelection(i);
							break;
						}
					}
					
					etAddress.setText(String.valueOf(address));
				}
				
				// The spinner and address field are enabled only when the device reports MBS on.
				// Their enabled state later decides which values the write task sends.
				spSerialParameters.setEnabled(enabled);
				etAddress.setEnabled(enabled);
				
				rbEnabled.setChecked(enabled);
				rbDisabled.setChecked(!enabled);
			} else {
				new AlertDialog.Builder(getActivityThis())
				.setCancelable(false)
				.setMessage(getText(R.string.activity_reading_failed_retry))
				.setPositiveButton(getText(R.string.activity_dialog_yes), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
				           readConfiguration();
				        }
				})
				.setNegativeButton(getText(R.string.activity_dialog_no), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						ActivityMBSConfiguration.this.finish();
				    }
				})
				.show();
			}
		}
	}
	
	private class WriteConfigurationTask extends AsyncTask<Void, Void, Boolean> {

		/**
		 * Captured on the UI thread in onPreExecute so doInBackground never touches views.
		 */
		private boolean etAddressEnabled;
		private boolean spSerialParametersEnabled;
		
		/**
		 * Cleared when reading the views fails, for example an empty or non-numeric address. The
		 * background step then returns false and the write-failed retry prompt appears without any
		 * command being sent.
		 */
		boolean preCheckOk = true;
		
		@Override
        protected void onPreExecute() {
			progressDialog = new ProgressDialog(getActivityThis());
			progressDialog.setMessage(getString(R.string.dialog_performing_operation));
			progressDialog.setCancelable(false);
			progressDialog.show();
			
			try {
				enabled = rbEnabled.isChecked();
				
				etAddressEnabled = etAddress.isEnabled();
				
				if (etAddressEnabled)
					address = Integer.valueOf(etAddress.getEditableText().toString());
				
				spSerialParametersEnabled = spSerialParameters.isEnabled();
			} catch (Exception ex) {
				preCheckOk = false;
			}
		}
		
		@Override
		protected Boolean doInBackground(final Void... params) {
			try {
				if (!preCheckOk)
					return false;
					
				// The on/off state is always sent first; the id and address follow only when their
				// views were enabled at capture time.
				DeviceManager.getRemoteDevice().getCommandHelper().setMBSEnable(enabled);
			
				if (spSerialParametersEnabled)
					DeviceManager.getRemoteDevice().getCommandHelper().setMBSSerialParameterId(serialParameterId);
				
				if (etAddressEnabled)
					DeviceManager.getRemoteDevice().getCommandHelper().setMBSAddress(address);
					
				return true;
			} catch (Exception e) {
				e.printStackTrace();
				
				return false;
			}
		}
		
		@Override
		protected void onPostExecute(final Boolean success) {
			progressDialog.dismiss();
			
			if (!success) {
				new AlertDialog.Builder(getActivityThis())
				.setCancelable(false)
				.setMessage(getText(R.string.activity_writing_failed_retry))
				.setPositiveButton(getText(R.string.activity_dialog_yes), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
				           writeConfiguration();
				        }
				})
				.setNegativeButton(getText(R.string.activity_dialog_no), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
				        ActivityMBSConfiguration.this.finish();
				    }
				})
				.show();
			} else {
				
				// The views are updated to the written on/off state just before the activity
				// finishes.
				spSerialParameters.setEnabled(enabled);
				
				etAddress.setEnabled(enabled);
				
				ActivityMBSConfiguration.this.finish();
			}
		}
	}
}
