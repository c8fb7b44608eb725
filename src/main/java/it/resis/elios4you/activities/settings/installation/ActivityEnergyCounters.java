/*
 * Loads the device's energy counters into an edit form, lets the user change them and writes them
 * back to the device. On start the country from the device configuration decides which counter
 * rows are shown and how they are labelled, then a confirmation dialog asks whether to read the
 * current counters. ReadMetersTask fetches the counters in the background and fills the fields.
 * WriteMetersTask parses the fields back into device units and sends them. Both tasks share one
 * progress dialog field and one dialog builder, and the country read in onCreate steers both.
 */
package it.resis.elios4you.activities.settings.installation;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.resis.elios4you.R;
import it.resis.elios4you.activities.BaseActivity;
import it.resis.elios4you.data.economy.uk.EnergyManagementType;
import it.resis.elios4you.data.economy.uk.UKAnalysisManager;
import it.resis.elios4you.framework.remotedevice.DeviceManager;
import it.resis.elios4you.framework.remotedevice.elios4you.Elios4youConfiguration;
import it.resis.elios4you.framework.remotedevice.elios4you.EnergyCountersData;

public class ActivityEnergyCounters extends BaseActivity {

	/**
	 * Shared by both tasks: each onPreExecute opens a new progress dialog here and the matching
	 * onPostExecute dismisses it.
	 */
	private ProgressDialog progressDialog;
	/**
	 * One builder serves every prompt in the activity. Each prompt overwrites the message and
	 * buttons before calling show, so a button set by an earlier prompt stays unless it is
	 * replaced or cleared.
	 */
	private AlertDialog.Builder alertDialog;

	private EditText editTextProducedF1;
	private EditText editTextProducedF2;
	private EditText editTextProducedF3;

	private EditText editTextWithdrawF1;
	private EditText editTextWithdrawF2;
	private EditText editTextWithdrawF3;

	private EditText editTextIntakeF1;
	private EditText editTextIntakeF2;
	private EditText editTextIntakeF3;

	private TextView textViewProducedF1;
	private TextView textViewProducedF2;

	private TextView textViewWithdrawF1;
	private TextView textViewWithdrawF2;

	private TextView textViewIntakeF1;
	private TextView textViewIntakeF2;

	// Country code: 0 = Italy, 1 = UK, 3 = Germany
	private int energyManagementCountry;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings_installation_energy_counters);

		// The country is read once here and cached. The row layout below and the intake handling
		// in both tasks branch on this cached value.
		Elios4youConfiguration currentConfiguration = (Elios4youConfiguration) DeviceManager.getConfigurableDevice()
				.getConfiguration();
		energyManagementCountry = currentConfiguration.getCountry();

		// Keep the soft keyboard hidden when the activity starts
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		alertDialog = new AlertDialog.Builder(this);
		alertDialog.setCancelable(false);

		// Get produced EditText items
		editTextProducedF1 = (EditText) findViewById(R.id.editTextProducedF1);
		editTextProducedF2 = (EditText) findViewById(R.id.editTextProducedF2);
		editTextProducedF3 = (EditText) findViewById(R.id.editTextProducedF3);

		// Get withdraw EditText items
		editTextWithdrawF1 = (EditText) findViewById(R.id.editTextWithdrawF1);
		editTextWithdrawF2 = (EditText) findViewById(R.id.editTextWithdrawF2);
		editTextWithdrawF3 = (EditText) findViewById(R.id.editTextWithdrawF3);

		// Get Intake EditText items
		editTextIntakeF1 = (EditText) findViewById(R.id.editTextIntakeF1);
		editTextIntakeF2 = (EditText) findViewById(R.id.editTextIntakeF2);
		editTextIntakeF3 = (EditText) findViewById(R.id.editTextIntakeF3);

		// Get produced TextView items
		textViewProducedF1 = (TextView) findViewById(R.id.textViewProducedF1);
		textViewProducedF2 = (TextView) findViewById(R.id.textViewProducedF2);

		// Get withdraw TextView items
		textViewWithdrawF1 = (TextView) findViewById(R.id.textViewWithdrawF1);
		textViewWithdrawF2 = (TextView) findViewById(R.id.textViewWithdrawF2);

		// Get Intake TextView items
		textViewIntakeF1 = (TextView) findViewById(R.id.textViewIntakeF1);
		textViewIntakeF2 = (TextView) findViewById(R.id.textViewIntakeF2);

		// Get layouts to hide
		LinearLayout linearLayoutProducedF2 = (LinearLayout) findViewById(R.id.linearLayoutProducedF2);
		LinearLayout linearLayoutProducedF3 = (LinearLayout) findViewById(R.id.linearLayoutProducedF3);
		LinearLayout linearLayoutWithdrawF2 = (LinearLayout) findViewById(R.id.linearLayoutWithdrawF2);
		LinearLayout linearLayoutWithdrawF3 = (LinearLayout) findViewById(R.id.linearLayoutWithdrawF3);
		LinearLayout linearLayoutIntakedF2 = (LinearLayout) findViewById(R.id.linearLayoutIntakedF2);
		LinearLayout linearLayoutIntakedF3 = (LinearLayout) findViewById(R.id.linearLayoutIntakedF3);

		// UK layout keeps one produced row, one intake row pair and a peak withdrawn row. The
		// labels are switched to peak and off-peak wording.
		if (energyManagementCountry == Elios4youConfiguration.COUNTRY_UK) {

			// The manager is loaded from the configuration only to learn the energy contract type
			// checked below.
			UKAnalysisManager ukManager = new UKAnalysisManager();
			ukManager.load((Elios4youConfiguration) DeviceManager.getConfigurableDevice().getConfiguration());

			// Hide one line on each item
			linearLayoutProducedF3.setVisibility(View.GONE);
			linearLayoutProducedF2.setVisibility(View.GONE);
			linearLayoutWithdrawF3.setVisibility(View.GONE);
			linearLayoutIntakedF2.setVisibility(View.GONE);
			linearLayoutIntakedF3.setVisibility(View.GONE);

			// Strategy for GB counters
			// producedF1=producedPeak; producedF2=producedOffPeak;
			// withdrawF1=withdrawnPeak; withdrawF2=withdrawnOfPeak;
			// intakenF1=consumedPeak; intakenF2=consumedOffPeak;

			// Hide the EditText
			editTextProducedF2.setVisibility(View.GONE);

			// Hide one line on each item, depending on energy contract:
			if (ukManager.getEnergyManagementType() == EnergyManagementType.ECONOMY_X) {
				// The off-peak withdrawn row is shown only for the ECONOMY_X contract. Other
				// contracts keep just the peak withdrawn row.
				linearLayoutWithdrawF2.setVisibility(View.VISIBLE);
			} else {
				linearLayoutWithdrawF2.setVisibility(View.GONE);
			}

			// Change the description of counters
			textViewProducedF1.setText(getText(R.string.activity_counters_uk_produced_peak));
			textViewProducedF2.setText(getText(R.string.activity_counters_uk_produced_off_peak));
			textViewWithdrawF1.setText(getText(R.string.activity_counters_uk_withdrawn_peak));
			textViewWithdrawF2.setText(getText(R.string.activity_counters_uk_withdrawn_off_peak));
			textViewIntakeF1.setText(getText(R.string.activity_counters_uk_intaked_peak));
			textViewIntakeF2.setText(getText(R.string.activity_counters_uk_intaked_off_peak));
		}

		// Flat tariff shows only the F1 row of each group, relabelled without time bands.
		if (energyManagementCountry == Elios4youConfiguration.COUNTRY_FLAT) {

			// Hide the lines about counters F2 and F3
			linearLayoutProducedF2.setVisibility(View.GONE);
			linearLayoutProducedF3.setVisibility(View.GONE);
			linearLayoutWithdrawF2.setVisibility(View.GONE);
			linearLayoutWithdrawF3.setVisibility(View.GONE);
			linearLayoutIntakedF2.setVisibility(View.GONE);
			linearLayoutIntakedF3.setVisibility(View.GONE);

			// Change the description of counters
			textViewProducedF1.setText(getText(R.string.activity_counters_de_produced));
			textViewWithdrawF1.setText(getText(R.string.activity_counters_de_withdrawn));
			textViewIntakeF1.setText(getText(R.string.activity_counters_de_intaken));
		}

		// Set the alert text
		alertDialog.setMessage(getText(R.string.activity_counters_message_alert_edit));
		alertDialog.setCancelable(false);

		// Confirming reads the current counters from the device,
		// otherwise the activity is closed
		alertDialog.setPositiveButton(getText(R.string.activity_dialog_yes), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// A new task is created on every click because an AsyncTask instance can be
				// executed only once.
				new ReadMetersTask().execute();
			}
		});
		alertDialog.setNegativeButton(getText(R.string.activity_dialog_no), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				finish();
			}
		});
		// The fields stay empty until the user confirms this dialog. Answering No closes the
		// activity without reading.
		alertDialog.show();
	}

	/**
	 * Reads the counters off the UI thread and fills the form. A null result means the read
	 * failed.
	 */
	private class ReadMetersTask extends AsyncTask<Void, Void, EnergyCountersData> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = ProgressDialog.show(ActivityEnergyCounters.this, getText(R.string.activity_dialog_generic_title), getText(R.string.activity_dialog_message_wait), true);
		}

		@Override
		protected EnergyCountersData doInBackground(Void... params) {
			EnergyCountersData latestData = null;
			try {
				// Any exception thrown while reaching the device or reading the counters is turned
				// into a null result, which onPostExecute treats as a failed read.
				latestData = DeviceManager.getRemoteDevice().getCommandHelper()
						.getEnergyCountersData();
				return latestData;
			} catch (Exception e) {
				return null;
			}
		}

		@Override
		protected void onPostExecute(EnergyCountersData latestData) {
			super.onPostExecute(latestData);
			progressDialog.dismiss();

			// The device counts in hundredths, so each value is divided by 100.0f for display. For
			// example, 12345 is shown as "123.45". Every produced and withdrawn field is filled,
			// including hidden ones, so a later write sends them back unchanged.
			if (latestData != null) {

				// Data for counters F1, F2, F3 produced and withdrawn
				editTextProducedF1.setText(String.valueOf(latestData.producedF1 / 100.0f));
				editTextProducedF2.setText(String.valueOf(latestData.producedF2 / 100.0f));
				editTextProducedF3.setText(String.valueOf(latestData.producedF3 / 100.0f));
				editTextWithdrawF1.setText(String.valueOf(latestData.withdrawnF1 / 100.0f));
				editTextWithdrawF2.setText(String.valueOf(latestData.withdrawnF2 / 100.0f));
				editTextWithdrawF3.setText(String.valueOf(latestData.withdrawnF3 / 100.0f));

				// Italy and flat tariff fill the intake fields from the intaken counters. A
				// country matching none of the three branches leaves the intake fields empty.
				if ((energyManagementCountry == Elios4youConfiguration.COUNTRY_ITALY)
						|| (energyManagementCountry == Elios4youConfiguration.COUNTRY_FLAT)) {
					// Data about intaken
					editTextIntakeF1.setText(String.valueOf(latestData.intakenF1 / 100.0f));
					editTextIntakeF2.setText(String.valueOf(latestData.intakenF2 / 100.0f));
					editTextIntakeF3.setText(String.valueOf(latestData.intakenF3 / 100.0f));
				}

				// Value about consumed
				if (energyManagementCountry == Elios4youConfiguration.COUNTRY_UK) {
					// In the UK the same three intake fields show the consumed values instead.
					editTextIntakeF1.setText(String.valueOf(latestData.getConsumedF1() / 100.0f));
					editTextIntakeF2.setText(String.valueOf(latestData.getConsumedF2() / 100.0f));
					editTextIntakeF3.setText(String.valueOf(latestData.getConsumedF3() / 100.0f));
				}
			}

			// In the case data is null the reading failed
			if (latestData == null) {
				// The shared builder is rebuilt as a retry prompt. Yes starts a fresh read and No
				// closes the activity.
				alertDialog.setMessage(getText(R.string.activity_reading_failed_retry));
				alertDialog.setCancelable(false);

				// If the reading is wrong, you can repeat it or give up
				alertDialog.setPositiveButton(getText(R.string.activity_dialog_yes),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								new ReadMetersTask().execute();
							}
						});
				alertDialog.setNegativeButton(getText(R.string.activity_dialog_no),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Close the activity
								finish();
							}
						});
				alertDialog.show();
			}
		}
	}

	/**
	 * Parses the form into device units on the UI thread, then sends the result in the background.
	 * Parse errors and send errors are reported with different prompts.
	 */
	private class WriteMetersTask extends AsyncTask<Void, Void, Boolean> {
		private EnergyCountersData data;
		/**
		 * Set when a parsed field holds no number: nothing is written and the form stays open.
		 */
		private boolean invalidField;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = ProgressDialog.show(ActivityEnergyCounters.this, getText(R.string.activity_dialog_generic_title), getText(R.string.activity_dialog_message_wait), true);

			// A fresh data object is built for each attempt. The intake counters are set only in
			// the country branches below.
			data = new EnergyCountersData();

			// Parsing happens here rather than in doInBackground because it reads the EditText
			// contents, which belong to the UI thread. Every field is tried even after a failure,
			// so invalidField reports whether any one of them failed.
			try {
				// Input is multiplied by 100 to get back to device units, for example "123.45"
				// becomes about 12345. Empty or non-numeric text is refused, and nothing is written.
				data.producedF1 = Float.parseFloat(editTextProducedF1.getText().toString()) * 100.0f;
			} catch (Exception ex) {
				invalidField = true;
			}

			try {
				// Hidden fields are still parsed and sent. They hold the values last read from the
				// device.
				data.producedF2 = Float.parseFloat(editTextProducedF2.getText().toString()) * 100.0f;
			} catch (Exception ex) {
				invalidField = true;
			}

			try {
				data.producedF3 = Float.parseFloat(editTextProducedF3.getText().toString()) * 100.0f;
			} catch (Exception ex) {
				invalidField = true;
			}

			try {
				data.withdrawnF1 = Float.parseFloat(editTextWithdrawF1.getText().toString()) * 100.0f;
			} catch (Exception ex) {
				invalidField = true;
			}

			try {
				data.withdrawnF2 = Float.parseFloat(editTextWithdrawF2.getText().toString()) * 100.0f;
			} catch (Exception ex) {
				invalidField = true;
			}

			try {
				data.withdrawnF3 = Float.parseFloat(editTextWithdrawF3.getText().toString()) * 100.0f;
			} catch (Exception ex) {
				invalidField = true;
			}

			// For Italy and flat tariff the three intake fields are parsed into the intaken
			// counters. This includes F2 and F3, which are hidden for flat tariff but still sent.
			if ((energyManagementCountry == Elios4youConfiguration.COUNTRY_ITALY)
					|| (energyManagementCountry == Elios4youConfiguration.COUNTRY_FLAT)) {

				// Intake is used also in Germany, consider that there are
				// no F2 and F3 as counters but they had to be set on the
				// elios4you

				try {
					data.intakenF1 = Float.parseFloat(editTextIntakeF1.getText().toString()) * 100.0f;
				} catch (Exception ex) {
					invalidField = true;
				}

				try {
					data.intakenF2 = Float.parseFloat(editTextIntakeF2.getText().toString()) * 100.0f;
				} catch (Exception ex) {
					invalidField = true;
				}

				try {
					data.intakenF3 = Float.parseFloat(editTextIntakeF3.getText().toString()) * 100.0f;
				} catch (Exception ex) {
					invalidField = true;
				}
			}

			// The UK parses the same three intake fields into the consumed counters, mirroring how
			// ReadMetersTask filled them.
			if (energyManagementCountry == Elios4youConfiguration.COUNTRY_UK) {

				try {
					data.setConsumedF1(Float.parseFloat(editTextIntakeF1.getText().toString()) * 100.0f);
				} catch (Exception ex) {
					invalidField = true;
				}

				try {
					data.setConsumedF2(Float.parseFloat(editTextIntakeF2.getText().toString()) * 100.0f);
				} catch (Exception ex) {
					invalidField = true;
				}

				try {
					data.setConsumedF3(Float.parseFloat(editTextIntakeF3.getText().toString()) * 100.0f);
				} catch (Exception ex) {
					invalidField = true;
				}
			}
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// An invalid form never reaches the device. The false result together with
			// invalidField lets onPostExecute show the form-error prompt rather than the retry
			// prompt.
			if (invalidField)
				return false;
			try {
				// Any exception during the send gives false with invalidField unset, which leads
				// to the retry prompt.
				DeviceManager.getRemoteDevice().getCommandHelper().setEnergyCountersData(data);
				return true;
			} catch (Exception e) {
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			progressDialog.dismiss();
			// Only a successful write closes the activity.
			if (result) {
				finish();
			} else if (invalidField) {
				// A form error shows only an OK button with no listener, so the dialog just closes
				// and the form stays open for correction. Setting the negative button to null
				// clears the No button left on the shared builder by earlier prompts.
				alertDialog.setMessage(getText(R.string.activity_invalid_form_data));
				alertDialog.setPositiveButton(getText(R.string.activity_dialog_ok), null);
				alertDialog.setNegativeButton(null, null);
				alertDialog.show();
			} else {
				// A send failure offers a retry. Yes starts a new task, which re-parses whatever
				// the fields hold at that moment.
				alertDialog.setMessage(getText(R.string.activity_writing_failed_retry));
				alertDialog.setCancelable(false);

				alertDialog.setPositiveButton(getText(R.string.activity_dialog_yes),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								new WriteMetersTask().execute();
							}
						});
				// No has no listener here, so the dialog closes and the form stays open. A failed
				// read, by contrast, closes the activity.
				alertDialog.setNegativeButton(getText(R.string.activity_dialog_no), null);
				alertDialog.show();
			}
		}
	}

	public void clickOk(View view) {
		// Each tap starts a new write task, since a finished or running task cannot be executed
		// again.
		new WriteMetersTask().execute();
	}

	public void clickCancel(View view) {
		// Closes the activity without writing anything to the device.
		finish();
	}
}
