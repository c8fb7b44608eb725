/*
 * Asks for confirmation, then runs a worker thread that tells the remote device to clear its
 * database. If the device succeeds, the thread also erases the local database, between disabling
 * and re-enabling the device's data collectors. The outcome travels back as a Message whose what
 * field holds a ClearDatabaseAction code. DatabaseClearResponseHandler then dismisses the progress
 * dialog and shows either a closing confirmation or a retry prompt. The handler, progress dialog
 * and alert builder are static fields shared by the activity, runnable and handler; onDestroy sets
 * them to null.
 */
package it.resis.elios4you.activities.settings.installation;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import it.resis.elios4you.R;
import it.resis.elios4you.activities.BaseActivity;
import it.resis.elios4you.data.DataBase;
import it.resis.elios4you.framework.remotedevice.DeviceManager;

public class ActivityClearRemoteDatabase extends BaseActivity
{
	private static ProgressDialog progressDialog;
	private static Handler handler;
	private static AlertDialog.Builder alertDialog;

    @Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
    	setContentView(R.layout.activity_settings_installation_clear_remote_database);
    	
    	// The Handler is created on the main thread here, so its messages, and the dialog work in
    	// handleMessage, run on that thread.
    	handler = new DatabaseClearResponseHandler(this);
    	
    	// One builder is reused for every dialog on this screen, so each use resets the message
    	// and the buttons it needs.
    	alertDialog = new AlertDialog.Builder(this);
        alertDialog.setCancelable(false);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		
		handler = null;
		progressDialog = null;
		alertDialog = null;
	}

	public void clickOk(View target)
    {
		alertDialog.setMessage(getText(R.string.activity_settings_installation_clear_remote_database_message_confirmation));
		alertDialog.setPositiveButton(getText(R.string.activity_dialog_yes), new DialogInterface.OnClickListener() 
        {  
            public void onClick(DialogInterface dialog, int which) 
            {
            	// The final true makes the progress dialog indeterminate, since the clear reports
            	// no progress.
            	progressDialog = ProgressDialog.show(ActivityClearRemoteDatabase.this, getText(R.string.activity_dialog_generic_title), getText(R.string.activity_settings_installation_clear_remote_database_message_deleting), true);
        		
                new Thread(null, new ClearRemoteDatabaseRunnable(), "ClearRemoteDatabaseRunnable").start();
            }  
        });  
        alertDialog.setNegativeButton(getText(R.string.activity_dialog_no), null);
            
        alertDialog.show();
    }
    
    public void clickCancel(View target)
    {
    	finish();
    }
	
	private class ClearRemoteDatabaseRunnable implements Runnable
    {
		public void run()
	    {
	        Message msg = new Message();
	        
	        try
	        {
                // The local erase runs only after the device reports that its clear command ended.
                boolean clearEnded = DeviceManager.getRemoteDevice().getCommandHelper().clearDatabase();
                
                if (clearEnded)
                {
                	DeviceManager.getRemoteDevice().disableDataCollectors();

	                DataBase.getInstance().eraseData();
	                
                	DeviceManager.getRemoteDevice().enableDataCollectors();
	                
                	msg.what = ClearDatabaseAction.DATABASE_CLEAR_OK.getCode();
                }
                else
                {
                	// Throwing sends a false result down the same error path as any exception from
                	// the device calls.
                	throw new Exception("Clear command failed");
                }
	        }
	        catch (Exception ex)
	        {
	            msg.what = ClearDatabaseAction.DATABASE_CLEAR_ERROR.getCode();
	        }
	         
	        // The message is processed on the handler's thread rather than on this worker thread.
	        handler.sendMessage(msg);
	    }
    }

	private static class DatabaseClearResponseHandler extends Handler 
	{
	    ActivityClearRemoteDatabase activity;
	        
	    public DatabaseClearResponseHandler(ActivityClearRemoteDatabase activity) 
	    {
	        this.activity = activity;
	    }
	        
	    @Override
	    public void handleMessage(Message msg) 
	    {
	        if (progressDialog != null)
	        {
	        	progressDialog.dismiss();
	        }
	        
	        // Looking up the action by position relies on each code from getCode matching its
	        // constant's ordinal.
	        ClearDatabaseAction clearDatabaseAction = ClearDatabaseAction.values()[msg.what];
	        
	        switch (clearDatabaseAction)
	        {
		    	case DATABASE_CLEAR_OK:
		    	{
		    		alertDialog.setMessage(activity.getText(R.string.activity_settings_installation_clear_remote_database_message_delete_ok));
		    		alertDialog.setPositiveButton(activity.getText(R.string.activity_dialog_ok), new DialogInterface.OnClickListener() 
		            {  
		                public void onClick(DialogInterface dialog, int which)
		                {  
                    		activity.finish();
		                }  
		            });  
		    		// Clears the "No" button left on the shared builder by the confirmation
		    		// dialog, so the success dialog offers only OK.
		    		alertDialog.setNegativeButton(null, null);
		        	
		    		alertDialog.show();
		    		
		    		break;
		    	}
		    	case DATABASE_CLEAR_ERROR:
		    	{
		    		alertDialog.setMessage(activity.getText(R.string.activity_settings_installation_clear_remote_database_message_delete_error));
		            alertDialog.setCancelable(false);
		            alertDialog.setPositiveButton(activity.getText(R.string.activity_dialog_yes), new DialogInterface.OnClickListener() 
		            {  
		                public void onClick(DialogInterface dialog, int which) 
		                {  
		                	progressDialog = ProgressDialog.show(activity, activity.getText(R.string.activity_dialog_generic_title), activity.getText(R.string.activity_settings_installation_clear_remote_database_message_deleting), true);
		                	
		    	        	// ClearRemoteDatabaseRunnable is an inner class, so a retry needs the
		    	        	// activity instance to create it.
		    	        	Thread thread = new Thread(null, activity.new ClearRemoteDatabaseRunnable(), "ClearRemoteDatabaseRunnable");
		    		        
		    	        	thread.start();
		                }  
		            });  
		            alertDialog.setNegativeButton(activity.getText(R.string.activity_dialog_no), null);
		            
		            alertDialog.show();
		    		
		    		break;
		    	}
	        }
	    }
	}
}
