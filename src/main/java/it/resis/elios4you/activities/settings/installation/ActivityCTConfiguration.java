/*
 * Loads the device's TAM parameter into one of three radio buttons, lets the installer pick a
 * mode, and stores the choice back into the same parameter. onCreate builds a CTConfiguration,
 * gives it the remote device's command helper as both reader and writer, then starts reading it.
 * updateUI copies TAM into the buttons and updateConfiguration copies the checked button back into
 * TAM. When a write completes, doActionOnConfigurationWrite copies the edited configuration into
 * the shared device configuration and closes the screen. If the write succeeded, it first opens
 * the TA wizard.
 */
package it.resis.elios4you.activities.settings.installation;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import it.resis.elios4you.R;
import it.resis.elios4you.activities.ActivityConfigurationEditor;
import it.resis.elios4you.activities.wizard.ta.ActivityWizardTA01;
import it.resis.elios4you.framework.devices.IConfigurationReader;
import it.resis.elios4you.framework.devices.IConfigurationWriter;
import it.resis.elios4you.framework.remotedevice.DeviceManager;
import it.resis.elios4you.framework.remotedevice.elios4you.CTConfiguration;
import it.resis.elios4you.wizard.ExitAction;
import it.resis.elios4you.wizard.WizardActivity;
import it.resis.elios4you.wizard.WizardConfiguration;

public class ActivityCTConfiguration extends ActivityConfigurationEditor
{
	private RadioGroup radioGroup;
	private RadioButton radioMode0;
	private RadioButton radioMode1;
	private RadioButton radioMode2;

    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
    	setContentView(R.layout.activity_settings_installation_ct_configuration);
    	
    	radioGroup = (RadioGroup) findViewById(R.id.radioGroup);
    	radioMode0 = (RadioButton) findViewById(R.id.radioMode0);
    	radioMode1 = (RadioButton) findViewById(R.id.radioMode1);
    	radioMode2 = (RadioButton) findViewById(R.id.radioMode2);
    	
    	// configuration is inherited; its reader and writer must be set here, before
    	// readConfiguration runs at the end of onCreate.
    	configuration = new CTConfiguration();
    	configuration.setReader(getConfigurationReader());
    	configuration.setWriter(getConfigurationWriter());
        
		// The mode selection is shown only while the installer code is typed in
		final EditText editTextPassword = (EditText) findViewById(R.id.editTextCode);
		editTextPassword.setOnKeyListener(new View.OnKeyListener()
    	{
   	        public boolean onKey(View v, int keyCode, KeyEvent event)
   	        {
	   	        if (((EditText)v).getEditableText().toString().equals("8596"))
	   	        {
	   	        	radioGroup.setVisibility(View.VISIBLE);
	   	        }
	   	        else
	   	        {
	   	        	radioGroup.setVisibility(View.INVISIBLE);
	   	        }

            	// Returning false leaves the key unconsumed, so the EditText still handles it and
            	// the text keeps changing normally.
            	return false;
   	        }
    	});
		
		readConfiguration();
    }
    
    protected IConfigurationWriter getConfigurationWriter()
    {
		// The reader and writer are the same command helper object cast to each interface; a
		// helper that does not implement the interface fails here with a ClassCastException.
		return (IConfigurationWriter) DeviceManager.getRemoteDevice().getCommandHelper();
    }
    
    protected IConfigurationReader getConfigurationReader()
    {
		return (IConfigurationReader) DeviceManager.getRemoteDevice().getCommandHelper();
    }
    
    protected void updateUI()
    {
    	// Guards calls made before onCreate has built the configuration.
    	if (configuration == null)
    	{
    		return;
    	}
    	
		try 
		{
			// Only the values "0", "1" and "2" check a button; any other value leaves the buttons
			// as they were, and any exception thrown while reading TAM is swallowed with the same
			// result.
			if (configuration.getParameter("TAM").getValue().equals("0"))
			{
				radioMode0.setChecked(true);
			}
			
			if (configuration.getParameter("TAM").getValue().equals("1"))
			{
				radioMode1.setChecked(true);
			}
			
			if (configuration.getParameter("TAM").getValue().equals("2"))
			{
				radioMode2.setChecked(true);
			}
		}
		catch (Exception ex) 
		{
			// Nothing
		}
    }
    
    protected void updateConfiguration()
    {
    	try 
    	{
			// Each checked mode writes its digit into TAM, for example radioMode2 writes "2"; with
			// no button checked, TAM keeps its previous value.
			if (radioMode0.isChecked())
			{
				configuration.getParameter("TAM").setValue("0");
			}
			
			if (radioMode1.isChecked())
			{
				configuration.getParameter("TAM").setValue("1");
			}
			
			if (radioMode2.isChecked())
			{
				configuration.getParameter("TAM").setValue("2");
			}
		}
    	catch (Exception ex) 
    	{
			// Nothing
		}
    }

	/**
	 * The shared device configuration is overwritten and the screen closed whatever writingOK is.
	 * A mode actually written starts the TA wizard, which shows the sensors' readings.
	 */
	public void doActionOnConfigurationWrite(boolean writingOK)
	{
		DeviceManager.getDeviceConfiguration().copyFrom(configuration);

		if (writingOK)
			WizardActivity.startWizard(this, ActivityWizardTA01.class, new WizardConfiguration(ExitAction.DO_NOTHING, ExitAction.DO_NOTHING));

		finish();
    }
}
