/*
 * Edits the single device parameter PWM_MOD through one spinner, on top of the
 * configuration-editor base activity. onCreate builds a PowerReducerConfiguration that uses the
 * remote device's command helper as both reader and writer, then starts a read. updateUI maps the
 * stored value to a spinner position, and updateConfiguration maps the position back to a value.
 * After a write, a background task rereads the device configuration when the write succeeded. It
 * then opens the power reducer settings screen if PWM_MOD is 4, and always closes this screen.
 */
package it.resis.elios4you.activities.peripherals;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.Spinner;

import it.resis.elios4you.R;
import it.resis.elios4you.activities.ActivityConfigurationEditor;
import it.resis.elios4you.activities.powerreducer.ActivityPowerReducerConfiguration;
import it.resis.elios4you.framework.devices.ConfigurationException;
import it.resis.elios4you.framework.devices.IConfigurationReader;
import it.resis.elios4you.framework.devices.IConfigurationWriter;
import it.resis.elios4you.framework.devices.powerreducer.PowerReducerConfiguration;
import it.resis.elios4you.framework.remotedevice.DeviceManager;

public class ActivityPeripheralsConfiguration extends ActivityConfigurationEditor {

	private Spinner spinnerPWM_MOD;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_settings_peripherals);
		
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		// The reader and writer are attached before readConfiguration runs at the end of onCreate;
		// both come from the same command helper object through the two overrides below.
		configuration = new PowerReducerConfiguration();
		configuration.setReader(getConfigurationReader());
		configuration.setWriter(getConfigurationWriter());
		
		spinnerPWM_MOD = (Spinner) findViewById(R.id.spinnerPWM_MOD);
		
		readConfiguration();
	}

	@Override
	protected void updateUI() {
		
		if (configuration==null) return;
		
		try {
			// Value 3 selects position 1 and value 4 selects position 2. Any other value, such as
			// 0 or 7, selects position 0. If the parameter is missing or unreadable, the exception
			// is caught and the spinner keeps its current position.
			switch (configuration.getParameter("PWM_MOD").getValueAsInt()) {
				case 3: spinnerPWM_MOD.setSelection(1); break;
				case 4: spinnerPWM_MOD.setSelection(2); break;
				default: spinnerPWM_MOD.setSelection(0); break;
			}
		} catch (Exception e) {}
	}

	@Override
	protected void updateConfiguration() {
		try {
			// This is the inverse of updateUI: position 1 writes 3, position 2 writes 4, and any
			// other position writes 0. For example, a stored 7 is shown at position 0 and is saved
			// back as 0.
			switch (spinnerPWM_MOD.getSelectedItemPosition()) {
				case 1: configuration.getParameter("PWM_MOD").setValue(3); break;
				case 2: configuration.getParameter("PWM_MOD").setValue(4); break;
				default: configuration.getParameter("PWM_MOD").setValue(0); break;
			}
		} catch (Exception e) {}
	}

	@Override
	protected IConfigurationWriter getConfigurationWriter() {
		return (IConfigurationWriter) DeviceManager.getRemoteDevice().getCommandHelper();
	}

	@Override
	protected IConfigurationReader getConfigurationReader() {
		return (IConfigurationReader) DeviceManager.getRemoteDevice().getCommandHelper();
	}

	@Override
	public void doActionOnConfigurationWrite(boolean result) {
		// The write result becomes the task's only parameter, params[0].
		new ReadDeviceConfigurationTask().execute(result);
	}
	
	private class ReadDeviceConfigurationTask extends AsyncTask<Boolean, Void, Void> {

		@Override
		protected Void doInBackground(Boolean... params) {

			// A failed write skips the reread, but onPostExecute still runs and closes the screen.
			if (params[0]==false) return null;
			
			try {
				DeviceManager.getConfigurableDevice().getConfiguration().read();
			} catch (ConfigurationException e) {}

			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			
			try {
				// This checks this screen's own configuration field. A value of 4 opens the power
				// reducer settings; finish runs in every case, even when the check throws.
				if (configuration.getParameter("PWM_MOD").getValueAsInt() == 4)
				startActivity(new Intent(getBaseContext(), ActivityPowerReducerConfiguration.class));
			} catch (Exception e) {}
			finish();
		}
	}
}
