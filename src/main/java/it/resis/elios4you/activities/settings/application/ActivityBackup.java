/*
 * Lets the user pick a storage location and back up the app database to a fixed file name there.
 * onCreate builds one spinner label per entry of StorageUtils.getStorageList(). clickOk starts
 * BackupTask, which shows a wait dialog, creates the target file and runs the database backup off
 * the UI thread, then reports the outcome. The task reads the shared storageList and
 * spinnerMediaList fields, so spinner position i must keep pointing at storageList entry i.
 */
package it.resis.elios4you.activities.settings.application;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import it.resis.elios4you.R;
import it.resis.elios4you.activities.BaseActivity;
import it.resis.elios4you.data.DataBase;
import it.resis.elios4you.framework.utilities.StorageUtils;

import java.io.File;
import java.util.List;

public class ActivityBackup extends BaseActivity {
	private ProgressDialog progressDialog;
	private AlertDialog.Builder alertDialog;
	
	/**
	 * Entry order here matches the adapter's label order, because the labels are built from this
	 * list in one pass.
	 */
	private List<StorageUtils.StorageInfo> storageList;
	private Spinner spinnerMediaList;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {        
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_backup);
        
        spinnerMediaList = (Spinner) findViewById(R.id.spinnerMediaList);
        
        storageList = StorageUtils.getStorageList();
        
        String[] displayNames = new String[storageList.size()];
        int i = 0;
        
        for (StorageUtils.StorageInfo info : storageList) {
        	// Example: a display name "Card" with path "/mnt/sdcard" gives the label "Card
        	// (sdcard)"; every "/mnt/" in the path is dropped.
        	displayNames[i++] = info.getDisplayName() + " (" + info.path.replace("/mnt/", "") + ")";
        }
        
        spinnerMediaList = (Spinner) findViewById(R.id.spinnerMediaList);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, displayNames);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerMediaList.setAdapter(adapter);
        spinnerMediaList.setSelection(0);
    }
    
    public void clickOk(View source) {
    	BackupTask backupTask = new BackupTask();
    	
    	backupTask.execute();
    }
    
    public void clickCancel(View source) {
    	finish();
    }
    
    private class BackupTask extends AsyncTask<Void, Void, Boolean>  {
		@Override
    	protected void onPreExecute() {
			super.onPreExecute();
			
			progressDialog = ProgressDialog.show(ActivityBackup.this, 
    										     getText(R.string.activity_dialog_generic_title), 
    										     getText(R.string.activity_dialog_message_wait), true);
		}
		
		@Override
		protected Boolean doInBackground(Void... arg0) {
			try {				 
				// The chosen entry comes from the spinner's current position, read when the task
				// runs, not when onCreate ran.
				String filename = storageList.get(spinnerMediaList.getSelectedItemPosition()).path + "/e4ubck.dat";
				
				// createNewFile returns false rather than throwing when the file already exists,
				// so an old backup does not stop the run.
				new File(filename).createNewFile();
				 
				DataBase.getInstance().backupDatabase(getApplicationContext(), filename);
				 
				return true;
			}
			
			catch (Exception ex) {
				 // Any failure from creating the file or from the backup falls through to the
				 // false result.
				 ex.printStackTrace();
			}
			
			return false;
		}
		
		@Override
    	protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			
			progressDialog.dismiss();
			
			// On success the dialog cannot be cancelled and its button closes the activity. On
			// failure a plain dialog is shown and the activity stays open, so the user can try
			// again.
			if (result) {
				alertDialog = new AlertDialog.Builder(ActivityBackup.this);
    	        alertDialog.setCancelable(false);
    	        alertDialog.setMessage(getText(R.string.activity_operation_done));
    	    	alertDialog.setNegativeButton(getText(R.string.activity_dialog_ok), new DialogInterface.OnClickListener() {
    				@Override
    				public void onClick(DialogInterface dialog, int which) {
    					ActivityBackup.this.finish();
    				}
    			});
    	    	alertDialog.show();
			}
			
			else { 
	        	alertDialog = new AlertDialog.Builder(ActivityBackup.this);
	        	alertDialog.setMessage(getText(R.string.activity_operation_failed));
	        	alertDialog.setPositiveButton(getText(R.string.activity_dialog_ok), null);
	        	alertDialog.show();
			}
		}
	};
}
