/*
 * Shows and edits the relay's export-control settings on the remote device. onCreate wires the
 * form and starts ReadTask, which fetches the relay mode and the current export-control values off
 * the UI thread and fills the fields. clickOk checks the password and values, then builds newData,
 * or leaves it null to clear the password or turn the feature off. It then starts WriteTask, which
 * sends the data and rereads the device configuration. currentData and newData are shared between
 * the click handler and the tasks, so clickOk relies on ReadTask having set currentData first.
 * Both tasks show a blocking progress dialog and offer a retry when they fail.
 */
package it.resis.elios4you.activities.settings.installation;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import it.resis.elios4you.R;
import it.resis.elios4you.activities.BaseActivity;
import it.resis.elios4you.framework.remotedevice.DeviceManager;
import it.resis.elios4you.framework.remotedevice.elios4you.RelayData;
import it.resis.elios4you.framework.remotedevice.elios4you.RelayExportControlData;

public class ActivityRelayExportControl extends BaseActivity {

	/**
	 * OK button; it starts disabled and is enabled only by the key listener on the password field.
	 */
	private TextView textViewButtonOk;
	private EditText editTextPassword;
	private EditText editTextActivationThreshold;
	private EditText editTextDeactivationThreshold;
	private EditText editTextActivationDelay;
	private EditText editTextCheckPeriod;
	private EditText editTextGenerationPower;
	private CheckBox checkBoxEnabled;
	
	/**
	 * Values read from the device by ReadTask; its password is the one a typed password must match
	 * in clickOk.
	 */
	private RelayExportControlData currentData;
	/**
	 * Built by clickOk and consumed by WriteTask; null makes WriteTask clear the device password
	 * instead of sending values.
	 */
	private RelayExportControlData newData;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings_installation_relay_export_control);
		
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		
		textViewButtonOk = (TextView)findViewById(R.id.textViewButtonOk);
		textViewButtonOk.setEnabled(false);
		
		editTextPassword = (EditText)findViewById(R.id.editTextPassword);
		// the service code reveals the protected settings and enables the OK button; they stay
		// open while the 5-digit password is typed next
		editTextPassword.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Runs on every key event and compares the whole field text, so the match fires
				// once the field holds exactly the code; returning false lets the key still reach
				// the EditText.
				if (((EditText)v).getEditableText().toString().equals("11235813")) {
					findViewById(R.id.protectedContent).setVisibility(View.VISIBLE);
					textViewButtonOk.setEnabled(true);
				}
				return false;
			}
		});
		
		editTextActivationThreshold = (EditText)findViewById(R.id.editTextActivationThreshold);
		editTextDeactivationThreshold = (EditText)findViewById(R.id.editTextDeactivationThreshold);
		editTextActivationDelay = (EditText)findViewById(R.id.editTextActivationDelay);
		editTextCheckPeriod = (EditText)findViewById(R.id.editTextCheckPeriod);
		
		editTextGenerationPower = (EditText)findViewById(R.id.editTextGenerationPower);
		// The NOM parameter is read as a float and scaled by 1000, then truncated to an int for
		// display; for example 3.5 becomes 3500.0 and is shown as "3500".
		float nominalPower = DeviceManager.getConfigurableDevice().getConfiguration().getParameter("NOM").getValueAsFloat() * 1000;
		editTextGenerationPower.setText(String.valueOf((int)nominalPower));
		
		TextView v = (TextView)findViewById(R.id.textViewActivationThreshold);
		// The label text carries %1 and %2 placeholders that are replaced by the allowed minimum
		// and maximum; the two thresholds get a "%" suffix, while the delay and period labels do
		// not.
		v.setText(((String) v.getText()).replace("%1", String.valueOf(RelayExportControlData.ACTIVATION_THRESHOLD_MIN) + "%").replace("%2", String.valueOf(RelayExportControlData.ACTIVATION_THRESHOLD_MAX) + "%"));
		
		v = (TextView)findViewById(R.id.textViewDeactivationThreshold);
		v.setText(((String) v.getText()).replace("%1", String.valueOf(RelayExportControlData.DEACTIVATION_THRESHOLD_MIN) + "%").replace("%2", String.valueOf(RelayExportControlData.DEACTIVATION_THRESHOLD_MAX) + "%"));
		
		v = (TextView)findViewById(R.id.textViewActivationDelay);
		v.setText(((String) v.getText()).replace("%1", String.valueOf(RelayExportControlData.ACTIVATION_DELAY_MIN)).replace("%2", String.valueOf(RelayExportControlData.ACTIVATION_DELAY_MAX)));
		
		v = (TextView)findViewById(R.id.textViewCheckPeriod);
		v.setText(((String) v.getText()).replace("%1", String.valueOf(RelayExportControlData.ACTIVATION_CHECK_PERIOD_MIN)).replace("%2", String.valueOf(RelayExportControlData.ACTIVATION_CHECK_PERIOD_MAX)));
		
		checkBoxEnabled = (CheckBox)findViewById(R.id.checkBoxEnabled);
		checkBoxEnabled.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Re-applies the enabled state so the value fields follow the checkbox as soon as
				// it is toggled.
				updateUI();
			}
		});

		editTextPassword.getEditableText().toString().equals("11235813");
		
		(new ReadTask()).execute();
	}
	
	/**
	 * Enables the five value fields only while the checkbox is checked; it is also called after
	 * ReadTask sets the checkbox from the relay mode.
	 */
	private void updateUI() {
		editTextGenerationPower.setEnabled(checkBoxEnabled.isChecked());
		editTextActivationThreshold.setEnabled(checkBoxEnabled.isChecked());
		editTextDeactivationThreshold.setEnabled(checkBoxEnabled.isChecked());
		editTextActivationDelay.setEnabled(checkBoxEnabled.isChecked());
		editTextCheckPeriod.setEnabled(checkBoxEnabled.isChecked());
	}
	
	/**
	 * Returns the first field whose text is not an integer in its range, checking activation
	 * threshold, deactivation threshold, delay and check period in that order, so the caller can
	 * focus it. Null means every field passed or the feature is unchecked; when unchecked, no
	 * values are checked. The generation power field is not checked here.
	 */
	private View testUIValues() {
		if (!checkBoxEnabled.isChecked())
			return null;
		
		try {
			if (!checkMinMax(editTextActivationThreshold, RelayExportControlData.ACTIVATION_THRESHOLD_MIN, RelayExportControlData.ACTIVATION_THRESHOLD_MAX))
				return editTextActivationThreshold;
			
			if (!checkMinMax(editTextDeactivationThreshold, RelayExportControlData.DEACTIVATION_THRESHOLD_MIN, RelayExportControlData.DEACTIVATION_THRESHOLD_MAX))
				return editTextDeactivationThreshold;
			
			if (!checkMinMax(editTextActivationDelay, RelayExportControlData.ACTIVATION_DELAY_MIN, RelayExportControlData.ACTIVATION_DELAY_MAX))
				return editTextActivationDelay;
			
			if (!checkMinMax(editTextCheckPeriod, RelayExportControlData.ACTIVATION_CHECK_PERIOD_MIN, RelayExportControlData.ACTIVATION_CHECK_PERIOD_MAX))
				return editTextCheckPeriod;
		}
		catch (Exception e) {
			return null;
		}
		return null;
	}
	
	/**
	 * Parses the whole text as an int; empty or non-numeric text and values outside the inclusive
	 * bounds give false. With min 10 and max 90, "90" passes while "91" and "" fail.
	 */
	private boolean checkMinMax(EditText text, int min, int max) {
		Integer intValue;
		try {
			intValue = Integer.valueOf(text.getText().toString());
		}
		catch (NumberFormatException e) {
			return false;
		}
		if (intValue >= min && intValue <= max)
			return true;
		return false;
	}
	
	/**
	 * Runs its checks in a fixed order: the service code clears the password; otherwise the
	 * password must be a non-negative integer, exactly 5 characters long, and match the stored
	 * password if there is one. Then come the field ranges and, when enabled, the relations
	 * between thresholds and times. Each failure shows the dialog with its own message and returns
	 * without writing.
	 */
	public void clickOk(View v) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(false);
		builder.setTitle(getText(R.string.activity_dialog_generic_title));
		builder.setMessage(getText(R.string.activity_reading_failed_retry));
		builder.setPositiveButton(getText(R.string.activity_dialog_ok), null);
		
		String password = editTextPassword.getText().toString().trim();
		// the service code clears the export control password
		if (password.equals("11235813")) {
			newData = null;
			(new WriteTask()).execute();
			return;
		}
		
		try {
			// "-1234" is rejected here, while "01234" passes and still counts as 5 characters in
			// the length check below.
			Integer intValue = Integer.parseInt(password);
			if (intValue < 0) {
				throw new Exception();
			}
		}
		catch (Exception e) {
			builder.setMessage(getText(R.string.relay_export_control_password_hint_number_only));
			builder.show();
			editTextPassword.requestFocus();
			return;
		}
		
		if (password.length() != 5) {
			builder.setMessage(getText(R.string.relay_export_control_password_hint_length));
			builder.show();
			editTextPassword.requestFocus();
			return;
		}
		
		// When the device holds no password (null), any 5-digit password is accepted and is sent
		// as the new one if the feature is enabled.
		if (currentData.password != null && !currentData.password.equals(password)) {
			builder.setMessage(getText(R.string.relay_export_control_password_hint_mismatch));
			builder.show();
			editTextPassword.requestFocus();
			return;
		}

		View badView = testUIValues();
		if (badView != null) {
			builder.setMessage(getText(R.string.relay_export_control_invalid_value));
			builder.show();
			badView.requestFocus();
			return;
		}
		
		// The fields are parsed again here; testUIValues already guaranteed they hold in-range
		// integers. When the box is unchecked, newData goes back to null, so WriteTask takes the
		// password-clearing path.
		newData = new RelayExportControlData();
		if (checkBoxEnabled.isChecked()) {
			newData.password = password;
			newData.activationThreshold = Integer.valueOf(editTextActivationThreshold.getText().toString());
			newData.deactivationThreshold = Integer.valueOf(editTextDeactivationThreshold.getText().toString());
			newData.activationDelay = Integer.valueOf(editTextActivationDelay.getText().toString());
			newData.checkPeriod = Integer.valueOf(editTextCheckPeriod.getText().toString());
			
			// The activation threshold may equal the deactivation threshold but not be lower;
			// activation 50 with deactivation 60 is rejected.
			if (newData.activationThreshold < newData.deactivationThreshold) {
				builder.setMessage(getText(R.string.relay_export_control_invalid_threshold_values));
				builder.show();
				return;
			}
			// With a delay under 30 the check period only has to stay in the general range, which
			// testUIValues has already enforced.
			if (newData.activationDelay >= 0 && newData.activationDelay < 30) {
				if (newData.checkPeriod < RelayExportControlData.ACTIVATION_CHECK_PERIOD_MIN || newData.checkPeriod > RelayExportControlData.ACTIVATION_CHECK_PERIOD_MAX) {
					builder.setMessage(getText(R.string.relay_export_control_invalid_time_values));
					builder.show();
					return;
				}
			}
			// With a delay of 30 or more the period must be at least twice the delay; a delay of
			// 40 needs a period from 80 up to the maximum.
			if (newData.activationDelay >= 30) {
				if (newData.checkPeriod < newData.activationDelay * 2 || newData.checkPeriod > RelayExportControlData.ACTIVATION_CHECK_PERIOD_MAX) {
					builder.setMessage(getText(R.string.relay_export_control_invalid_time_values));
					builder.show();
					return;
				}
			}
		}
		else
			newData = null;
		
		(new WriteTask()).execute();
	}

	public void clickCancel(View v) {
		this.finish();
	}

	/**
	 * Sends newData, or clears the password when it is null, then rereads the device configuration
	 * so the local copy matches the device; the int codes choose which dialog follows.
	 */
	private class WriteTask extends AsyncTask<Void, Void, Integer> {

		private ProgressDialog progressDialog;
		
		private static final int OK = 0;
		private static final int NOT_SENT = 1;
		private static final int INVALID_VALUES = 2;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = ProgressDialog.show(ActivityRelayExportControl.this, getText(R.string.activity_dialog_generic_title), ActivityRelayExportControl.this.getText(R.string.activity_dialog_message_wait), true);
		}
		
		@Override
		protected Integer doInBackground(Void... params) {
			try {
				if (newData != null) {
					// A false return means the device refused the values (INVALID_VALUES); an
					// exception anywhere in the try gives NOT_SENT.
					if (DeviceManager.getRemoteDevice().getCommandHelper().setRelayExportControlData(newData)) {
						DeviceManager.getDeviceConfiguration().read(true);
						return OK;
					}
					return INVALID_VALUES;
				}
				else {
					DeviceManager.getRemoteDevice().getCommandHelper().setRelayExportControlDataPassword(null);
					DeviceManager.getDeviceConfiguration().read(true);
					return OK;
				}
			}
			catch (Exception e) {
			}
			return NOT_SENT;
			
		}

		@Override
		protected void onPostExecute(Integer result) {
			
			super.onPostExecute(result);
			progressDialog.dismiss();
			
			AlertDialog.Builder builder = new AlertDialog.Builder(ActivityRelayExportControl.this);
			builder.setCancelable(false);
			builder.setTitle(getText(R.string.activity_dialog_generic_title));
			
			// OK closes the screen. NOT_SENT offers a retry through a new task, since an AsyncTask
			// instance runs only once, and that task reuses the same newData; No closes the
			// screen. INVALID_VALUES leaves the form open for corrections.
			switch (result) {
			
				case OK :
					ActivityRelayExportControl.this.finish();
					break;
					
				case NOT_SENT :
					builder.setMessage(getText(R.string.activity_writing_failed_retry));
					builder.setPositiveButton(getText(R.string.activity_dialog_yes), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							(new WriteTask()).execute();
						}
					});
					builder.setNegativeButton(getText(R.string.activity_dialog_no), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							ActivityRelayExportControl.this.finish();
						}
					});
					builder.show();
					break;
					
				case INVALID_VALUES :
					builder.setMessage(getText(R.string.relay_export_control_invalid_values));
					builder.setPositiveButton(getText(R.string.activity_dialog_ok), null);
					builder.show();
					break;
			}
			
		}
	}
	
	/**
	 * Reads the relay data and the export-control data in one try block, so if either read fails,
	 * the whole read counts as failed.
	 */
	private class ReadTask extends AsyncTask<Void, Void, Boolean> {
		
		private ProgressDialog progressDialog;
		/**
		 * Only its mode is used, to set the enabled checkbox.
		 */
		private RelayData relayData;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = ProgressDialog.show(ActivityRelayExportControl.this, getText(R.string.activity_dialog_generic_title), ActivityRelayExportControl.this.getText(R.string.activity_dialog_message_wait), true);
		}
		
		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				relayData = DeviceManager.getRemoteDevice().getCommandHelper().getRelayData(); 
				// Assigned on the background thread and read by onPostExecute and clickOk on the
				// UI thread.
				currentData = DeviceManager.getRemoteDevice().getCommandHelper().getRelayExportControlData();
				return true;
			}
			catch (Exception e) {
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean readSuccess) {
			
			super.onPostExecute(readSuccess);
			progressDialog.dismiss();
			
			// Yes starts a fresh ReadTask because a finished AsyncTask cannot be executed again;
			// No closes the screen.
			if (!readSuccess) {
				AlertDialog.Builder builder = new AlertDialog.Builder(ActivityRelayExportControl.this);
				builder.setCancelable(false);
				builder.setMessage(getText(R.string.activity_reading_failed_retry));
				builder.setPositiveButton(getText(R.string.activity_dialog_yes), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						(new ReadTask()).execute();
					}
				});
				builder.setNegativeButton(getText(R.string.activity_dialog_no), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						ActivityRelayExportControl.this.finish();
					}
				});
				builder.show();
			}
			else {
				editTextActivationThreshold.setText(String.valueOf(currentData.activationThreshold));
				editTextDeactivationThreshold.setText(String.valueOf(currentData.deactivationThreshold));
				editTextActivationDelay.setText(String.valueOf(currentData.activationDelay));
				editTextCheckPeriod.setText(String.valueOf(currentData.checkPeriod));

				// The stored values are shown in every case, but the checkbox is checked only when
				// the relay is in EXPORT_CONTROL mode.
				checkBoxEnabled.setChecked(relayData.mode == RelayData.EXPORT_CONTROL);
				updateUI();
				
				// Clears the password field, so the password or the service code must be typed
				// again before saving.
				editTextPassword.setText("");
			}
		}
	}
}
