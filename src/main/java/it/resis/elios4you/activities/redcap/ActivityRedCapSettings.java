/*
 * Settings screen that turns the RedCap feature of the current remote device on or off and gives
 * access to device binding, plug pairing, the device list and a network reset. onCreate wires the
 * preference listeners, builds the reset confirmation dialog and starts ReadStateTask, which
 * checks hardware compatibility and the current state and then calls updatePreferences.
 * updatePreferences records the state in redCapEnabled and enables or disables the other entries.
 * The toggle runs EnableRCTask, which reads that field to choose its command. All three tasks
 * share the single progressDialog field: each assigns it in onPreExecute and dismisses it in
 * onPostExecute.
 */
package it.resis.elios4you.activities.redcap;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.Preference;
import android.view.View;

import it.resis.elios4you.R;
import it.resis.elios4you.activities.BasePreferenceActivity;
import it.resis.elios4you.framework.devices.redcap.RedCap;
import it.resis.elios4you.framework.remotedevice.CommandException;
import it.resis.elios4you.framework.remotedevice.DeviceManager;
import it.resis.elios4you.framework.remotedevice.elios4you.HardwareInfo;
import it.resis.elios4you.wizard.WizardActivity;
import it.resis.elios4you.wizard.WizardConfiguration;

public class ActivityRedCapSettings extends BasePreferenceActivity
{
	/**
	 * Bound to the remote device in onCreate; EnableRCTask and ReadStateTask send their commands
	 * through it.
	 */
	RedCap redCap;
	/**
	 * Holds the wait dialog of whichever task started last, so starting a second task before the
	 * first ends replaces the reference.
	 */
	ProgressDialog progressDialog;
	/**
	 * Reset confirmation builder, filled in at the end of onCreate and shown by the reset_network
	 * listener.
	 */
	AlertDialog.Builder dialog;
	/**
	 * Last state applied by updatePreferences; stays false until ReadStateTask reports, and
	 * decides whether EnableRCTask sends Disable or Enable.
	 */
	protected boolean redCapEnabled = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		redCap = new RedCap(DeviceManager.getRemoteDevice());
		
		addPreferencesFromResource(R.xml.preferences_redcap);
		setContentView(R.layout.activity_settings_main);
		setStatusBarTitle(getText(R.string.redcap_settings_title)); 
		
		findPreference("redcap_enabling").setOnPreferenceClickListener
		(
			new Preference.OnPreferenceClickListener()
			{
				public boolean onPreferenceClick(Preference preference)
				{
					// Returning false lets the default preference click handling run as well.
					new EnableRCTask().execute();
					return false;
				}
			}
		);
		
      findPreference("add_device").setOnPreferenceClickListener
      (
      	new Preference.OnPreferenceClickListener()
         {
         	public boolean onPreferenceClick(Preference preference) 
         	{
         		startActivity(new Intent(ActivityRedCapSettings.this, AddSmartRCDevice.class));
         		
         		return false;
         	}
         }
      );              
        
      // The plug binding wizard: pairs a smart plug step by step
      findPreference("add_plug").setOnPreferenceClickListener
      (
      	new Preference.OnPreferenceClickListener()
         {
         	public boolean onPreferenceClick(Preference preference) 
         	{
         		WizardActivity.startWizard(ActivityRedCapSettings.this, ActivityPlugWizardStart.class, new WizardConfiguration());
         		
         		return false;
         	}
         }
      );
        
      findPreference("reset_network").setOnPreferenceClickListener
      (
      	new Preference.OnPreferenceClickListener()
         {
         	public boolean onPreferenceClick(Preference preference) 
         	{
         		 // Clicks are only delivered after onCreate has returned, by which time dialog has
         		 // been built further down.
         		 dialog.show();
         		 
         		 return false;
         	}
         }
      );
        
      findPreference("device_list").setOnPreferenceClickListener
      (
   		new Preference.OnPreferenceClickListener()
         {
         	public boolean onPreferenceClick(Preference preference) 
         	{
         		startActivity(new Intent(getBaseContext(), DeviceListActivity.class));
         		return false;
         	}
         }
      );
      
      
		dialog = new AlertDialog.Builder(ActivityRedCapSettings.this);
		dialog.setTitle(getText(R.string.activity_dialog_generic_title));
		dialog.setMessage(getText(R.string.redcap_reset_network_confirmation));
			
			
		dialog.setPositiveButton(getText(R.string.activity_dialog_yes), new DialogInterface.OnClickListener()
		{                 
			public void onClick(DialogInterface dialog, int which) 
			{
				// Confirming runs the reset in the background; the No button has no listener and
				// just closes the dialog.
				new ResetTask().execute();
			}
		}); 
			
		dialog.setNegativeButton(getText(R.string.activity_dialog_no), null); 
		
		// Until this read finishes, the preferences keep the enabled state defined in the XML
		// resource.
		new ReadStateTask().execute();
	}

	public void clickBack(View pView)
	{
		finish();
	}
	
	
	/**
	 * The toggle entry shows the action the next click will perform: disable texts while enabled,
	 * enable texts while disabled. The four other entries are usable only while RedCap is enabled.
	 */
	private void updatePreferences(boolean pRedCapEnabled)
	{
		redCapEnabled = pRedCapEnabled;

		if(pRedCapEnabled)
		{
			findPreference("redcap_enabling").setTitle(getString(R.string.redcap_plug_settings_disable_title));
			findPreference("redcap_enabling").setSummary(getString(R.string.redcap_plug_settings_disable_summary));
			findPreference("reset_network").setEnabled(true);
			findPreference("add_device").setEnabled(true);
			findPreference("add_plug").setEnabled(true);
			findPreference("device_list").setEnabled(true);
		}
		else
		{
			findPreference("redcap_enabling").setTitle(getString(R.string.redcap_plug_settings_enable_title));
			findPreference("redcap_enabling").setSummary(getString(R.string.redcap_plug_settings_enable_summary));
			findPreference("reset_network").setEnabled(false);
			findPreference("add_device").setEnabled(false);
			findPreference("add_plug").setEnabled(false);
			findPreference("device_list").setEnabled(false);
		}
	}	

		
	// ----------------------------- AsyncTask ----------------------------- //
	private class EnableRCTask extends AsyncTask<Void, Void, Integer>
	{
		/**
		 * EnableRCTask flips RedCap to the opposite of redCapEnabled; COMMAND_FAILED uses the same
		 * value, 3, as in ReadStateTask.
		 */
		final static int COMMAND_OK = 0;
		final static int COMMAND_FAILED = 3;
		
		@Override
		protected void onPreExecute()
		{			
			super.onPreExecute();
			progressDialog = ProgressDialog.show(ActivityRedCapSettings.this,
				getText(R.string.activity_dialog_generic_title),
				getText(R.string.activity_dialog_message_wait), true);
		}
		
		@Override
		protected Integer doInBackground(Void... pParams)
		{			
			try
			{
				// Example: ReadStateTask reported enabled, so redCapEnabled is true and Disable is
				// sent.
				if (redCapEnabled)
					redCap.Disable();
				else redCap.Enable();
			}
			
			catch (CommandException e)
			{
				return COMMAND_FAILED;
			}
						
			// Only CommandException is turned into COMMAND_FAILED; any other exception is not
			// caught here.
			return COMMAND_OK;
		}
		
		
		@Override
		protected void onPostExecute(Integer pResult)
		{
			super.onPostExecute(pResult);
			progressDialog.dismiss();

			// Create a dialog, regardless of the outcome... the outcome will initialize the content		
			AlertDialog.Builder lDialog = new AlertDialog.Builder(ActivityRedCapSettings.this);			
					
			// Then initialize the content...
			int result = pResult;

			switch (result)
			{
				case (COMMAND_OK):
				{
					// Success inverts the stored state, e.g. false becomes
					// updatePreferences(true).
					updatePreferences(!redCapEnabled);
					
					break;
				}
				
				case (COMMAND_FAILED):
				{
					// Failure forces the disabled layout, so a retry from this dialog reads
					// redCapEnabled as false and always sends Enable.
					updatePreferences(false);
					
					lDialog.setMessage(getText(R.string.redcap_cant_activate))
				     .setCancelable(false)
				     .setPositiveButton(getText(R.string.activity_dialog_yes), new DialogInterface.OnClickListener()
				     {
				         public void onClick(DialogInterface dialog, int id)
				         {
				        	 new EnableRCTask().execute();
				         }
				     })
				     .setNegativeButton(getText(R.string.activity_dialog_no), null).show();  
		           
					break;
				}
			}
		}
	}
	
	

	/**
	 * Sends clearNetwork through a new RedCap for the current remote device; true means the
	 * command did not throw.
	 */
	private class ResetTask extends AsyncTask<Void, Void, Boolean>
	{
		@Override
		protected void onPreExecute()
		{
			progressDialog = ProgressDialog.show(ActivityRedCapSettings.this,
				getText(R.string.activity_dialog_generic_title),
				getText(R.string.activity_dialog_message_wait), true);						
		}
		
		@Override
		protected Boolean doInBackground(Void... pVoid)
		{
			try 
			{
				new RedCap(DeviceManager.getRemoteDevice()).clearNetwork();
			}
			
			catch (CommandException e)
			{
				return false;
			}
			
			return true;
		}
		
		
		@Override
		protected void onPostExecute(Boolean pResult)
		{
			progressDialog.dismiss();
			AlertDialog.Builder lDialog = new AlertDialog.Builder(ActivityRedCapSettings.this);
			
			// Success shows a dismissable dialog with only a title; failure asks to retry, where
			// Yes starts a new ResetTask and No just closes the dialog.
			if (pResult)
			{				
				lDialog.setCancelable(true);	
				lDialog.setTitle(getText(R.string.activity_operation_done));	
				lDialog.setPositiveButton(getText(R.string.activity_dialog_ok), null);
				lDialog.show();
			}
			
			else
			{
				lDialog.setCancelable(true);	
				lDialog.setTitle(getText(R.string.activity_dialog_generic_title));
				lDialog.setMessage(getText(R.string.activity_operation_failed_retry));	
				lDialog.setPositiveButton(getText(R.string.activity_dialog_yes), new DialogInterface.OnClickListener()
				{					
					@Override
					public void onClick(DialogInterface dialog, int which)
					{
						new ResetTask().execute();												
					}
				});
				lDialog.setNegativeButton(getText(R.string.activity_dialog_no), null);
				lDialog.show();
			}
		}
	}
		
	
	
	/**
	 * Reads compatibility and state; COMMAND_FAILED shares the value 3 with EnableRCTask.
	 */
	private class ReadStateTask extends AsyncTask<Void, Void, Integer>
	{
		final static int REDCAP_DISABLED = 0;
		final static int REDCAP_ENABLED = 1;
		final static int COMMAND_FAILED = 3;
		final static int NOT_COMPATIBLE = 4;
		
		@Override
		protected void onPreExecute()
		{
			progressDialog = ProgressDialog.show(ActivityRedCapSettings.this,
				getText(R.string.activity_dialog_generic_title),
				getText(R.string.activity_dialog_message_wait), true);			
		}
		
		@Override
		protected Integer doInBackground(Void... pVoid)
		{			
			try 
			{
				// The hardware mark is checked first, so isEnabled is queried only on compatible
				// hardware. Any exception, not just CommandException, maps to COMMAND_FAILED.
				if (!HardwareInfo.isRedCapCompatible(DeviceManager.getRemoteDevice().getCommandHelper().getHardwareInfo().getHardwareMark()))				
					return NOT_COMPATIBLE;
				
				else
					return redCap.isEnabled() ? REDCAP_ENABLED : REDCAP_DISABLED;
			}
			
			catch (Exception e)
			{
				return COMMAND_FAILED;
			}			
		}
		
		
		@Override
		protected void onPostExecute(Integer pResult)
		{
			progressDialog.dismiss();
			
			switch (pResult)
			{
				case REDCAP_ENABLED:
					updatePreferences(true);
					break;
				case REDCAP_DISABLED:
					updatePreferences(false);
					break;			
				// The entries are disabled, and the non-cancelable dialog's only button closes the
				// whole screen.
				case NOT_COMPATIBLE:
					updatePreferences(false);
					AlertDialog.Builder lDialog3 = new AlertDialog.Builder(ActivityRedCapSettings.this);
					lDialog3.setMessage(getText(R.string.redcap_not_compatible))
				     .setCancelable(false)
				     .setPositiveButton(getText(R.string.activity_dialog_ok), new DialogInterface.OnClickListener()
				     {
				         public void onClick(DialogInterface dialog, int id)
				         {
				        	 ActivityRedCapSettings.this.finish();
				         }
				     }).setNegativeButton(null, null).show();  
					break;
				// The preferences are left as they were; the dialog cannot be dismissed, so the
				// user must either retry the read or leave the screen.
				case COMMAND_FAILED:
					AlertDialog.Builder lDialog2 = new AlertDialog.Builder(ActivityRedCapSettings.this);					
					lDialog2.setMessage(getText(R.string.activity_reading_failed_retry))
				     .setCancelable(false)
				     .setPositiveButton(getText(R.string.activity_dialog_yes), new DialogInterface.OnClickListener()
				     {
				         public void onClick(DialogInterface dialog, int id)
				         {
				        	 new ReadStateTask().execute();
				         }
				     })
				     .setNegativeButton(getText(R.string.activity_dialog_no), new DialogInterface.OnClickListener()
				     {
				         public void onClick(DialogInterface dialog, int id)
				         {
				        	ActivityRedCapSettings.this.finish();
				         }
				     }).show();    
					break;
			}			
		}
	}
}
