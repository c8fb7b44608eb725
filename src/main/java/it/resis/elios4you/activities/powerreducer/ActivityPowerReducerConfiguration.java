/*
 * Edits the power reducer's SPF_ parameters, with six text fields and a priority checkbox each
 * bound to one parameter of a PowerReducerConfiguration. An advanced section stays hidden unless a
 * fixed code is typed into the code field. In demo mode, the configuration is filled by
 * readDemoData and shown at once. Otherwise it is read from the device through the command helper,
 * which acts as both reader and writer. After a write, the values are copied into DeviceManager's
 * device configuration and the screen closes.
 */
package it.resis.elios4you.activities.powerreducer;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;

import it.resis.elios4you.R;
import it.resis.elios4you.activities.ActivityConfigurationEditor;
import it.resis.elios4you.framework.datacollector.IDataSetCollector;
import it.resis.elios4you.framework.devices.IConfigurationReader;
import it.resis.elios4you.framework.devices.IConfigurationWriter;
import it.resis.elios4you.framework.devices.powerreducer.PowerReducerConfiguration;
import it.resis.elios4you.framework.remotedevice.DeviceManager;

public class ActivityPowerReducerConfiguration extends ActivityConfigurationEditor {

	private EditText editTextSPF_LDW;
	private EditText editTextSPF_SPW;
	private EditText editTextSPF_PIT;
	private EditText editTextSPF_PKP;
	private EditText editTextSPF_PKI;
	private EditText editTextSPF_PKD;
	private CheckBox checkBoxPriorityManagement;

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_settings_power_reducer);
		
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		configuration = new PowerReducerConfiguration();
		configuration.setReader(getConfigurationReader());
		configuration.setWriter(getConfigurationWriter());
		
		editTextSPF_LDW = (EditText) findViewById(R.id.editTextSPF_LDW);
		editTextSPF_SPW = (EditText) findViewById(R.id.editTextSPF_SPW);
		editTextSPF_PIT = (EditText) findViewById(R.id.editTextSPF_PIT);
		editTextSPF_PKP = (EditText) findViewById(R.id.editTextSPF_PKP);
		editTextSPF_PKI = (EditText) findViewById(R.id.editTextSPF_PKI);		
		editTextSPF_PKD = (EditText) findViewById(R.id.editTextSPF_PKD);
		checkBoxPriorityManagement = (CheckBox) findViewById(R.id.checkBoxPriorityManagement);
		
		// The advanced section starts hidden and becomes visible only through the code field's key
		// listener below.
		findViewById(R.id.advancedSettings).setVisibility(View.GONE);

        EditText editTextCode = (EditText) findViewById(R.id.editTextCode);
        editTextCode.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// This runs on every key event and checks the whole field text each time, so
				// editing the code away hides the section again. Returning false lets the EditText
				// still process the key.
				if (((EditText)v).getEditableText().toString().equals("8596")) 
				{
					findViewById(R.id.advancedSettings).setVisibility(View.VISIBLE);
				} else
				{
					findViewById(R.id.advancedSettings).setVisibility(View.GONE);					
				}
				return false;
			}
		});

		IDataSetCollector status = (IDataSetCollector) DeviceManager.getRemoteDevice().getDataCollector("status");
		
		if (status.getDataSet().getBoolean("demo_mode"))
		{
			try {
				// Demo mode replaces the configuration built above with a fresh instance, filled
				// from demo data, that has no reader or writer attached.
				configuration = new PowerReducerConfiguration();
				((PowerReducerConfiguration)configuration).readDemoData();

				// No device read happens in demo mode, so the fields are filled directly here.
				updateUI();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}else{
			readConfiguration();
		}
	}

	@Override
	protected void updateUI() {
		
		if (configuration==null) return;
		
		try 
		{
			// If any parameter lookup throws, the fields after it keep their previous contents.
			editTextSPF_LDW.setText(configuration.getParameter("SPF_LDW").getValue());
			editTextSPF_SPW.setText(configuration.getParameter("SPF_SPW").getValue());
			editTextSPF_PIT.setText(configuration.getParameter("SPF_PIT").getValue());
			editTextSPF_PKP.setText(configuration.getParameter("SPF_PKP").getValue());
			editTextSPF_PKI.setText(configuration.getParameter("SPF_PKI").getValue());
			editTextSPF_PKD.setText(configuration.getParameter("SPF_PKD").getValue());
			// The box is checked only when SPF_PRI is exactly "1"; any other text, such as "01",
			// leaves it unchecked.
			checkBoxPriorityManagement.setChecked(configuration.getParameter("SPF_PRI").getValue().equals("1"));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void updateConfiguration() {
		try 
		{			
			// Text is stored exactly as typed, with no range or format check here. SPF_PRI is
			// written as the integer 1 or 0.
			configuration.getParameter("SPF_LDW").setValue(editTextSPF_LDW.getEditableText().toString());
			configuration.getParameter("SPF_SPW").setValue(editTextSPF_SPW.getEditableText().toString());
			configuration.getParameter("SPF_PIT").setValue(editTextSPF_PIT.getEditableText().toString());			
			configuration.getParameter("SPF_PKP").setValue(editTextSPF_PKP.getEditableText().toString());
			configuration.getParameter("SPF_PKI").setValue(editTextSPF_PKI.getEditableText().toString());
			configuration.getParameter("SPF_PKD").setValue(editTextSPF_PKD.getEditableText().toString());
			configuration.getParameter("SPF_PRI").setValue(checkBoxPriorityManagement.isChecked()?1:0);
		} catch (Exception e) {
			e.printStackTrace();
		}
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
		// The copy and finish run whether the write succeeded or failed, so the shared device
		// configuration receives the edited values either way.
		DeviceManager.getDeviceConfiguration().copyFrom(configuration);
		finish();
	}
}
