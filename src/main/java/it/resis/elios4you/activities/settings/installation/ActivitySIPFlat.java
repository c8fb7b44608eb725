/*
 * Edits the flat-tariff installation settings and saves them as country code 3. onCreate fills the
 * form from SipEdit.conf, which the country selection screen must have set first. clickOk
 * validates the form and starts SaveDeviceConfiguration, which copies the form into SipEdit.conf
 * on the UI thread and writes it with retries in the background. After a successful write it
 * copies the result into the device manager's configuration and flags the analysis screen to
 * refresh.
 */
package it.resis.elios4you.activities.settings.installation;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;

import it.resis.elios4you.R;
import it.resis.elios4you.activities.FormActivity;
import it.resis.elios4you.activities.analysis.ActivityAnalysis;
import it.resis.elios4you.framework.devices.ConfigurationException;
import it.resis.elios4you.framework.remotedevice.DeviceManager;
import it.resis.elios4you.framework.remotedevice.elios4you.Elios4youConfiguration;
import it.resis.elios4you.framework.utilities.DateUtiltities;

import java.util.TimeZone;

public class ActivitySIPFlat extends FormActivity {
	private Spinner spinnerCurrency;
	private EditText editTextPowerProduction;
	private EditText editTextPowerExchange;
	private EditText editConsumptionTariff;
	private EditText editProductionTariff;
	private Spinner spinnerTimeZone;
	private boolean pvPowerEnabled = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sip_flat);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		// The production power field can be edited only when the ECP parameter value is empty.
		pvPowerEnabled = DeviceManager.getConfigurableDevice().getConfiguration().getParameter("ECP").getValue().equals("");
		editTextPowerProduction = (EditText) findViewById(R.id.editTextPowerProduction);
		editTextPowerProduction.setText(String.valueOf(SipEdit.conf.getGenerationCapacity()));
		editTextPowerProduction.setEnabled(pvPowerEnabled);
		editTextPowerExchange = (EditText) findViewById(R.id.editTextPowerExchange);
		editTextPowerExchange.setText(String.valueOf(SipEdit.conf.getExchangePower()));
		editConsumptionTariff = (EditText) findViewById(R.id.editConsumptionTariff);
		editConsumptionTariff.setText(String.valueOf(SipEdit.conf.getWithdrawnTariffF1()));
		editProductionTariff = (EditText) findViewById(R.id.editProductionTariff);
		editProductionTariff.setText(String.valueOf(SipEdit.conf.getProductionBillingFirstTariff()));
		spinnerCurrency = (Spinner) findViewById(R.id.spinnerCurrency);
		spinnerCurrency.setSelection(SipEdit.conf.getCurrency());
		// Replaces the shared static list with every zone ID that TimeZone knows; the spinner
		// shows it and the lookup below searches it.
		Elios4youConfiguration.timeZones = TimeZone.getAvailableIDs();
		spinnerTimeZone = (Spinner) findViewById(R.id.spinnerTimeZone);
		ArrayAdapter<?> adapter = new ArrayAdapter<Object>(this, android.R.layout.simple_spinner_item, Elios4youConfiguration.timeZones);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerTimeZone.setAdapter(adapter);
		// Linear search for the stored zone ID; if it is not found, the first zone in the list is
		// selected.
		int pos = 0;
		for (int i = 0; i < Elios4youConfiguration.timeZones.length; i++)
			if (SipEdit.conf.getTimeZoneId().equals(Elios4youConfiguration.timeZones[i])) {
				pos = i;
				break;
			}
		spinnerTimeZone.setSelection(pos);
	}

	public void clickOk(View v) {
		if (validateForm((ViewGroup) findViewById(R.id.baseLayout)))
			(new SaveDeviceConfiguration()).execute();
	}

	public void clickCancel(View v) {
		this.finish();
	}

	private class SaveDeviceConfiguration extends AsyncTask<Void, Void, Boolean> {

		/**
		 * Because the loop tests attempts <= MAX_ATTEMPTS, there are up to 5 writes, with a 500 ms
		 * pause after each one, including a successful one.
		 */
		private static final long MAX_ATTEMPTS = 4;
		private ProgressDialog progressDialog;

		@Override
		protected void onPreExecute() {

			super.onPreExecute();
			// Views are read here on the UI thread before the background write; the parseFloat
			// calls rely on validateForm having accepted the numeric fields.
			SipEdit.conf.setCountry(3);
			SipEdit.conf.setTimeZoneId(spinnerTimeZone.getSelectedItem().toString());
			SipEdit.conf.setTimeZoneOffset(DateUtiltities.getTimeZoneOffset(spinnerTimeZone.getSelectedItem().toString()));
			SipEdit.conf.setLanguageId(Elios4youConfiguration.getLanguageIdByAndroidLanguage());
			SipEdit.conf.setGenerationCapacity(Float.parseFloat(editTextPowerProduction.getText().toString()));
			SipEdit.conf.setExchangePower(Float.parseFloat(editTextPowerExchange.getText().toString()));
			SipEdit.conf.setProductionBillingType(Elios4youConfiguration.ProductionBillingType.SINGLE);
			SipEdit.conf.setProductionBillingFirstTariff(Float.parseFloat(editProductionTariff.getText().toString()));
			// One consumption tariff is stored for both the F1 and F23 tariffs, with tariff type
			// 0.
			SipEdit.conf.setWithdrawnTariffType(0);
			SipEdit.conf.setWithdrawnTariffF1(Float.parseFloat(editConsumptionTariff.getText().toString()));
			SipEdit.conf.setWithdrawnTariffF23(Float.parseFloat(editConsumptionTariff.getText().toString()));
			SipEdit.conf.setTimeSlots1(0xF030);
			SipEdit.conf.setTimeSlots2(0);
			SipEdit.conf.setTimeSlots3(0);
			SipEdit.conf.setTimeSlots4(0);
			SipEdit.conf.setCurrency(spinnerCurrency.getSelectedItemPosition());
			progressDialog = ProgressDialog.show(ActivitySIPFlat.this, getText(R.string.activity_dialog_generic_title), ActivitySIPFlat.this.getText(R.string.activity_dialog_message_wait), true);
		}

		@Override
		protected Boolean doInBackground(Void... params) {

			try {
				boolean written = false;
				long attempts = 0;

				// Attempts go 0, 1, 2, 3, 4, so a configuration that keeps failing is tried five
				// times before written stays false.
				while (!written && attempts <= MAX_ATTEMPTS) {
					try {
						SipEdit.conf.write(true);
						// The device manager's configuration is updated only after write succeeds,
						// so a failed attempt leaves it unchanged.
						DeviceManager.getConfigurableDevice().getConfiguration().copyFrom(SipEdit.conf);
						written = true;
					}
					catch (ConfigurationException e) {
					}
					attempts++;
					Thread.sleep(500);
				}
				return written;
			}
			catch (InterruptedException e) {
			}

			return null;
		}

		@Override
		protected void onPostExecute(Boolean writeSuccess) {

			super.onPostExecute(writeSuccess);
			progressDialog.dismiss();

			// Yes retries with a new task; No only dismisses the dialog, which leaves the form
			// open for editing.
			if (!writeSuccess) {
				AlertDialog.Builder builder = new AlertDialog.Builder(ActivitySIPFlat.this);
				builder.setCancelable(false);
				builder.setMessage(getText(R.string.activity_writing_failed_retry));
				builder.setPositiveButton(getText(R.string.activity_dialog_yes), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						(new SaveDeviceConfiguration()).execute();
					}
				});
				builder.setNegativeButton(getText(R.string.activity_dialog_no), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
					}
				});
				builder.show();
			}
			else {
				// Tells the analysis screen to refresh its views with the new configuration before
				// this screen closes.
				ActivityAnalysis.updateViewRequest = true;
				ActivitySIPFlat.this.finish();
			}
		}
	}
}
