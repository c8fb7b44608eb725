/*
 * Reads and writes the device parameter "ACT" through three radio buttons: disabled is "0", DC is
 * "1" and AC is "2". onCreate starts ReadTask, which parses the stored value and checks the
 * matching button. clickOk starts WriteTask, which picks the code of the checked button on the UI
 * thread and sends it in one attempt. When either task fails, a yes/no dialog starts a new task or
 * finishes the activity; a successful write finishes it at once.
 */
package it.resis.elios4you.activities.settings.installation;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;

import it.resis.elios4you.R;
import it.resis.elios4you.activities.BaseActivity;
import it.resis.elios4you.framework.remotedevice.DeviceManager;

public class ActivityACTConfiguration extends BaseActivity {
	private RadioButton rbDisabled;
	private RadioButton rbEnabledDC;
	private RadioButton rbEnabledAC;
	
	 @Override
		protected void onCreate(Bundle savedInstanceState) {        
	        super.onCreate(savedInstanceState);

	        setContentView(R.layout.activity_act_configuration);
	        
	        this.rbDisabled = (RadioButton) this.findViewById(R.id.rbDisabled);
	        this.rbEnabledDC = (RadioButton) this.findViewById(R.id.rbEnabledDC);
	        this.rbEnabledAC = (RadioButton) this.findViewById(R.id.rbEnabledAC);
	        
	        new ReadTask().execute();
	 }
	 
	 public void clickOk(View source) {
		 new WriteTask().execute();
	 }
	 
	 public void clickBack(View source) {
		 finish();
	 }
	 
	 private class WriteTask extends AsyncTask<Void, Void, Integer> {
		 private static final int OK = 0;
		 private static final int NOT_SENT = 1;
		 
		 private ProgressDialog progressDialog;
		 /**
		  * The default "0" is what gets sent when none of the three buttons is checked.
		  */
		 private String actValue = "0";

		 @Override 
		 protected void onPreExecute() {
		 	super.onPreExecute();
		 		
		 	this.progressDialog = ProgressDialog.show(ActivityACTConfiguration.this.getActivityThis(), 
		 			                                        ActivityACTConfiguration.this.getText(R.string.activity_dialog_generic_title), 
		 			                                        ActivityACTConfiguration.this.getText(R.string.activity_dialog_message_wait), 
		 			                                        true);
			 
			 // These are separate ifs, not else-ifs, so each true check overwrites the value; with
			 // only one button checked, its code is the one sent.
			 if (rbDisabled.isChecked()) actValue = "0";
			 if (rbEnabledDC.isChecked()) actValue = "1";
			 if (rbEnabledAC.isChecked()) actValue = "2";
		 }
		 
		 @Override
		 protected Integer doInBackground(Void... arg0) {
			 try {
				 // There is a single attempt with no retry loop; the user-facing retry dialog is
				 // the only way to try again.
				 DeviceManager.getRemoteDevice().getCommandHelper().setParameter("ACT", this.actValue);
			 } 
			 catch (Exception ex) {
				 // Any exception, whether from the connection or the command, is reported as
				 // NOT_SENT.
				 return NOT_SENT;
			 }
			 
			 return OK;
		 }
		 
		 @Override
		 protected void onPostExecute(Integer result) {
		 	super.onPostExecute(result);
		 	
		 	progressDialog.dismiss();
		 		
		 	// The builder is made before the switch, but the OK case closes the activity without
		 	// ever showing it.
		 	AlertDialog.Builder dialog = new AlertDialog.Builder(ActivityACTConfiguration.this.getActivityThis());
		 	dialog.setCancelable(false);
		 	dialog.setTitle(ActivityACTConfiguration.this.getText(R.string.activity_dialog_generic_title));
		 		
		 	switch (result) {
				case OK:
					 finish();

					 break;
	    		 		
				case NOT_SENT:
					dialog.setMessage(ActivityACTConfiguration.this.getText(R.string.activity_writing_failed_retry));
					dialog.setPositiveButton(ActivityACTConfiguration.this.getText(R.string.activity_dialog_yes), 
								new DialogInterface.OnClickListener() {
					    			@Override
					    			public void onClick(DialogInterface dialog, int which) {
					    				new WriteTask().execute();
					    			}
	                        	});
					dialog.setNegativeButton(ActivityACTConfiguration.this.getText(R.string.activity_dialog_no), 
								new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										ActivityACTConfiguration.this.finish();
									}
								});
							    			
					dialog.show();

					break;
	    		 		
				// doInBackground returns only OK or NOT_SENT, so this branch does nothing.
				default:
				 }
			}
		}
	 
	private class ReadTask extends AsyncTask<Void, Void, Boolean> {		 
	 	private ProgressDialog progressDialog;
	 	private int actValue;
		 
	 	@Override 
	 	protected void onPreExecute() {
	 		super.onPreExecute();
	 		
	 		this.progressDialog = ProgressDialog.show(ActivityACTConfiguration.this.getActivityThis(), 
	 												  ActivityACTConfiguration.this.getText(R.string.activity_dialog_generic_title), 
	 												  ActivityACTConfiguration.this.getText(R.string.activity_dialog_message_wait), 
	 												  true);
		}
		
		@Override
	 	protected Boolean doInBackground(Void... arg0) {
	 		try {
				// A reply that is not a decimal integer, or is null, throws inside Integer.valueOf
				// and counts as a read failure, just like a connection error.
				this.actValue = Integer.valueOf(DeviceManager.getRemoteDevice().getCommandHelper().getParameter("ACT"));
	 		} 
	 		catch (Exception ex) {
	 			return false;
	 		}
	 		
	 		return true;
	 	}
	 	
	 	@Override
	 	protected void onPostExecute(Boolean result) {
	 		super.onPostExecute(result);
	 		
	 		progressDialog.dismiss();
	 		
	 		if (!result) {
				new AlertDialog.Builder(ActivityACTConfiguration.this.getActivityThis())
				.setCancelable(false)
				.setMessage(ActivityACTConfiguration.this.getText(R.string.activity_reading_failed_retry))
				.setPositiveButton(ActivityACTConfiguration.this.getText(R.string.activity_dialog_yes), 
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											new ReadTask().execute();
										}
									})
				.setNegativeButton(ActivityACTConfiguration.this.getText(R.string.activity_dialog_no), 
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											ActivityACTConfiguration.this.finish();
										}
										})
				.show();	
	 		}
	 		
	 		else {
	 			// Example: a reply of "2" parses to 2 and checks the AC button. A value outside 0
	 			// to 2 leaves all three buttons unchanged.
	 			switch (this.actValue) {
				case 0:
					ActivityACTConfiguration.this.rbDisabled.setChecked(true);
					
					break;
					
				case 1:
					ActivityACTConfiguration.this.rbEnabledDC.setChecked(true);
					
					break;
					
				case 2:
					ActivityACTConfiguration.this.rbEnabledAC.setChecked(true);
					
					break;
	 		}
	 		}
	 	}
	 }
}
