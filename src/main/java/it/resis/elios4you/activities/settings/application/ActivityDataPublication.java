/*
 * Edits the device parameters "url" and "path" through the remote device's command helper.
 * onCreate starts ReadParameters, which fetches both values and fills the two text fields. clickOk
 * starts WriteParameters, which copies the field texts on the UI thread and sends them from the
 * background. Each task makes up to five attempts. If every attempt fails, a yes/no dialog either
 * starts a fresh task or closes the activity; a successful write closes it directly.
 */
package it.resis.elios4you.activities.settings.application;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import it.resis.elios4you.R;
import it.resis.elios4you.activities.BaseActivity;
import it.resis.elios4you.framework.remotedevice.DeviceManager;

import java.net.ConnectException;

public class ActivityDataPublication extends BaseActivity {
	private EditText editTextAddress;
	private EditText editTextPath;
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {        
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_data_publication);
        
        this.editTextAddress = (EditText) this.findViewById(R.id.editTextAddress);
        this.editTextPath = (EditText) this.findViewById(R.id.editTextPath);
       
        
        new ReadParameters().execute();
    }
	
	public void clickOk(View source) {
		new WriteParameters().execute();
	}
	
	public void clickCancel(View source) {
		ActivityDataPublication.this.finish();
	}
	
	private class WriteParameters extends AsyncTask<Void, Void, Boolean> {
		/**
		 * The check runs++ <= MAX_ATTEMPTS compares before incrementing, so runs 0 through 4 pass
		 * and at most five attempts are made.
		 */
		private static final long MAX_ATTEMPTS = 4;
		
		private ProgressDialog progressDialog;
		private String address;
		private String path;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			// The texts are copied here, on the UI thread, so doInBackground works only on these
			// strings.
			this.address = editTextAddress.getText().toString();
			this.path = editTextPath.getText().toString();
			
			this.progressDialog = ProgressDialog.show(ActivityDataPublication.this, 
					   								  getResources().getText(R.string.activity_dialog_generic_title), 
					   								  getResources().getText(R.string.activity_dialog_message_wait), 
					   								  true);
		}
		
		@Override
		protected Boolean doInBackground(Void... arg0) {
			long runs = 0;
			boolean written = false;
			
			while (!written && runs++ <= MAX_ATTEMPTS) {
				try {
					// Both values are sent again on every attempt, so a failure after "url" was
					// set still resends "url" along with "path".
					DeviceManager.getRemoteDevice().getCommandHelper().setParameter("url", this.address);
					DeviceManager.getRemoteDevice().getCommandHelper().setParameter("path", this.path);
					
					// Setting written before the sleep means an interrupted sleep, caught below,
					// still ends the loop as a success.
					written = true;
					
		            // The pause follows only a successful write; failed attempts retry at once,
		            // with no delay between them.
		            Thread.sleep(500);
		      	} 
				
				catch (Exception ex) {
					// retry on the next attempt
				}
			}
			
			return written;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			
			this.progressDialog.dismiss();
			
			if (!result) {
				new AlertDialog.Builder(ActivityDataPublication.this)
				.setCancelable(false)
				.setMessage(getText(R.string.activity_writing_failed_retry))
				.setPositiveButton(getText(R.string.activity_dialog_yes), 
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								// A new task is created because an AsyncTask instance can be
								// executed only once.
								new WriteParameters().execute();
							}
						})
				.setNegativeButton(getText(R.string.activity_dialog_no), 
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int id) {
								ActivityDataPublication.this.finish();
							}
						})
				.show();
			}
			
			else {
				ActivityDataPublication.this.finish();
			}
		}
	}
	
	private class ReadParameters extends AsyncTask<Void, Void, String[]> {
		private static final long MAX_ATTEMPTS = 4;
		
		private ProgressDialog progressDialog;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			this.progressDialog = ProgressDialog.show(ActivityDataPublication.this, 
																getResources().getText(R.string.activity_dialog_generic_title), 
																getResources().getText(R.string.activity_dialog_message_wait), 
																true);
		}
		
		@Override
		protected String[] doInBackground(Void... arg0) {
			String[] parameters = new String[2];
			long runs = 0;

			// The loop ends as soon as both values are non-null, or after five attempts counted
			// the same way as in WriteParameters.
			while ((parameters[0] == null || parameters[1] == null) && runs++ <= MAX_ATTEMPTS) {
				try {
					parameters[0] = DeviceManager.getRemoteDevice().getCommandHelper().getParameter("url");
			        parameters[1] = DeviceManager.getRemoteDevice().getCommandHelper().getParameter("path");
			        
			        // Returning here skips the trailing pause once both values are known.
			        if (parameters[0] != null && parameters[1] != null) {
			        	return parameters;
			        }
				} 
				
				catch (ConnectException ex) {
					// retry on the next attempt
				}
				
				try {
		            Thread.sleep(500);
		      	} 
				
				catch (InterruptedException e) {
		            // An interrupted pause gives up at once, and the null result brings up the
		            // retry dialog.
		            return null;
		      	}
		    }
			
			return null;
		}
		
		@Override
		protected void onPostExecute(String[] result) {
			super.onPostExecute(result);
			
			progressDialog.dismiss();
			
			if (result == null) {
				new AlertDialog.Builder(ActivityDataPublication.this)
					.setCancelable(false)
					.setMessage(getText(R.string.activity_reading_failed_retry))
					.setPositiveButton(getText(R.string.activity_dialog_yes), 
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int id) {
									new ReadParameters().execute();
								}
							})
					.setNegativeButton(getText(R.string.activity_dialog_no), 
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int id) {
									ActivityDataPublication.this.finish();
								}
							})
					.show();	
			}
			
			else {
				// Index 0 holds the "url" value and index 1 the "path" value, in the order
				// doInBackground filled them.
				ActivityDataPublication.this.editTextAddress.setText(result[0]);
				ActivityDataPublication.this.editTextPath.setText(result[1]);
			}
		}
	}
}
