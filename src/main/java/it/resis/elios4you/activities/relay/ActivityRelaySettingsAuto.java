/*
 * Lets the user set the thresholds and delays that switch the device relay in automatic mode, and
 * uploads them to the device. On create, the activity reads the "status" data set once, builds the
 * two threshold spinners, and wires each seekbar to its edit text in both directions, using the
 * shared checkSuspended flag to stop the two listeners from calling each other in a loop. The
 * current relay data then comes either from fixed demo lines or from a background read of the
 * device, and setUiFromData copies it into the widgets. Pressing OK builds a RelayData from the
 * widgets and writes it in the background. Both background tasks show a progress dialog and offer
 * a retry when they fail.
 */
package it.resis.elios4you.activities.relay;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import it.resis.elios4you.R;
import it.resis.elios4you.activities.BaseActivity;
import it.resis.elios4you.framework.data.DataSet;
import it.resis.elios4you.framework.datacollector.IDataSetCollector;
import it.resis.elios4you.framework.remotedevice.DeviceManager;
import it.resis.elios4you.framework.remotedevice.elios4you.Elios4youConfiguration;
import it.resis.elios4you.framework.remotedevice.elios4you.RelayData;

public class ActivityRelaySettingsAuto extends BaseActivity {

	/**
	 * A power seekbar's progress times this factor gives the value shown and sent, and loaded
	 * values are divided by it. With 1, the progress equals the edge value.
	 */
	private final static int POWER_SEEKBAR_MULTIPLIER = 1;

	/**
	 * Upper bound for both delay seekbars and for the clamping done by the delay text watchers.
	 */
	private final static int MAX_DELAY = 120;

	/**
	 * Upper clamp for the edge text watchers and the max of both power seekbars. It is 3 * 1000 in
	 * demo mode and comes from the device configuration otherwise. It is static, so its value is
	 * shared across instances.
	 */
	private static int maxPower;

	private EditText editTextSwitchOnDelay;
	private EditText editTextSwitchOffDelay;
	private EditText editTextLowEdge;
	private EditText editTextHighEdge;

	private Spinner spinnerEdgeLowEnergy;
	private Spinner spinnerEdgeHighEnergy;

	private SeekBar seekBarLowEdge;
	private SeekBar seekBarHighEdge;
	private SeekBar seekBarSwitchOnDelay;
	private SeekBar seekBarSwitchOffDelay;

	/**
	 * Set around programmatic setText/setProgress calls so the re-entrant afterTextChanged and
	 * updateSeekBarValueText return at once instead of rewriting the text being typed or
	 * recursing. It is static, so all instances share it.
	 */
	private static boolean checkSuspended;
	private DataSet dataSet;
	/**
	 * Lower bound for typed delays: 1 while the low-energy spinner is at position 2, otherwise 0.
	 */
	private int delayMinValue = 0;

	private ProgressDialog progressDialog;
	private AlertDialog.Builder alertDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_settings_installation_rely_settings_auto);

		// Keeps the soft keyboard hidden when the screen opens, even though it has edit texts.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		TextView textViewOk = (TextView) findViewById(R.id.textViewButtonOk);
		textViewOk.setText(getString(R.string.activity_dialog_activate));

		spinnerEdgeLowEnergy = (Spinner) findViewById(R.id.spinnerEdgeLowEnergy);

		ArrayAdapter<CharSequence> adapter;
		// This data set is read once here. It decides the low-energy spinner entries and whether
		// demo mode is on, and clickOk checks it again.
		IDataSetCollector dataSetCollector = (IDataSetCollector) DeviceManager.getRemoteDevice()
				.getDataCollector("status");
		dataSet = dataSetCollector.getDataSet();
		// With the power reducer enabled, the low-energy spinner uses a different entry array, so
		// positions map to enum ordinals only if both arrays follow the enum order.
		if (dataSet.getBoolean("power_reducer_enabled")) {
			adapter = ArrayAdapter.createFromResource(this,
					R.array.activity_settings_installation_rely_management_energy_edge1_pr,
					android.R.layout.simple_spinner_item);
		} else {
			adapter = ArrayAdapter.createFromResource(this,
					R.array.activity_settings_installation_rely_management_energy_edge1,
					android.R.layout.simple_spinner_item);
		}
		adapter.setDropDownViewResource(R.layout.multi_line_spinner_item);
		spinnerEdgeLowEnergy.setAdapter(adapter);

		spinnerEdgeLowEnergy.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, final int position, long id) {
				// Position 2 raises the minimum delay to 1 and bumps any delay currently at 0 up
				// to 1. The setProgress calls go through the seekbar listeners, which refresh the
				// texts.
				if (position == 2) {
					delayMinValue = 1;
					if (seekBarSwitchOnDelay.getProgress() == 0) {
						seekBarSwitchOnDelay.setProgress(1);
					}
					if (seekBarSwitchOffDelay.getProgress() == 0) {
						seekBarSwitchOffDelay.setProgress(1);
					}
				} else {
					delayMinValue = 0;
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				delayMinValue = 0;
			}
		});

		seekBarLowEdge = (SeekBar) findViewById(R.id.seekBarLowEdge);
		seekBarLowEdge.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Any seekbar movement rewrites all four texts from the seekbars, unless a text
				// watcher is in the middle of syncing.
				updateSeekBarValueText();
			}
		});

		editTextLowEdge = (EditText) findViewById(R.id.editTextLowEdge);
		editTextLowEdge.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				try {
					if (checkSuspended) {
						return;
					}
					// Empty or non-numeric text, such as "" or a lone "-", throws
					// NumberFormatException. It is ignored, so the seekbar keeps its last value.
					int value = Integer.parseInt(s.toString());
					// For example, with maxPower 3000, typing 5000 replaces the text with "3000",
					// and the SeekBar clamps setProgress(5000) to its max of 3000.
					if (value > maxPower) {
						checkSuspended = true;
						editTextLowEdge.setText(String.valueOf(maxPower));
						seekBarLowEdge.setProgress(value);
						checkSuspended = false;
					} else if (value < 0) {
						checkSuspended = true;
						editTextLowEdge.setText(String.valueOf(0));
						seekBarLowEdge.setProgress(value);
						checkSuspended = false;
					} else {
						// In range, only the seekbar moves and the typed text is left as it is.
						// The flag stops updateSeekBarValueText from rewriting it under the
						// cursor.
						checkSuspended = true;
						seekBarLowEdge.setProgress(value);
						checkSuspended = false;
					}
				} catch (NumberFormatException e) {
				}
			}
		});

		spinnerEdgeHighEnergy = (Spinner) findViewById(R.id.spinnerEdgeHighEnergy);
		// The high-energy spinner always uses the same entry array, whatever the power reducer
		// state.
		ArrayAdapter<CharSequence> adapter2 = ArrayAdapter.createFromResource(this,
				R.array.activity_settings_installation_rely_management_energy_edge2,
				android.R.layout.simple_spinner_item);
		adapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinnerEdgeHighEnergy.setAdapter(adapter2);

		seekBarHighEdge = (SeekBar) findViewById(R.id.seekBarHighEdge);
		seekBarHighEdge.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				updateSeekBarValueText();

			}
		});

		editTextHighEdge = (EditText) findViewById(R.id.editTextHighEdge);
		editTextHighEdge.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				try {
					if (checkSuspended) {
						return;
					}
					// Same clamping as the low-edge watcher, against maxPower and 0.
					int value = Integer.parseInt(s.toString());
					if (value > maxPower) {
						checkSuspended = true;
						editTextHighEdge.setText(String.valueOf(maxPower));
						seekBarHighEdge.setProgress(value);
						checkSuspended = false;
					} else if (value < 0) {
						checkSuspended = true;
						editTextHighEdge.setText(String.valueOf(0));
						seekBarHighEdge.setProgress(value);
						checkSuspended = false;
					} else {
						checkSuspended = true;
						seekBarHighEdge.setProgress(value);
						checkSuspended = false;
					}
				} catch (NumberFormatException e) {
				}
			}
		});

		seekBarSwitchOnDelay = (SeekBar) findViewById(R.id.seekBarSwitchOnDelay);
		// Both delay seekbars run from 0 to MAX_DELAY; only the typed values are held to
		// delayMinValue.
		seekBarSwitchOnDelay.setMax(MAX_DELAY);
		seekBarSwitchOnDelay.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				updateSeekBarValueText();

			}
		});

		seekBarSwitchOffDelay = (SeekBar) findViewById(R.id.seekBarSwitchOffDelay);
		seekBarSwitchOffDelay.setMax(MAX_DELAY);
		seekBarSwitchOffDelay.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				updateSeekBarValueText();

			}
		});

		editTextSwitchOnDelay = (EditText) findViewById(R.id.editTextSwitchOnDelay);
		editTextSwitchOnDelay.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				try {
					if (checkSuspended) {
						return;
					}
					int value = Integer.parseInt(s.toString());
					// For example, 150 becomes "120", and the seekbar clamps the raw value to 120.
					if (value > MAX_DELAY) {
						checkSuspended = true;
						editTextSwitchOnDelay.setText(String.valueOf(MAX_DELAY));
						seekBarSwitchOnDelay.setProgress(value);
						checkSuspended = false;
					} else if (value < delayMinValue) {
						checkSuspended = true;
						editTextSwitchOnDelay.setText(String.valueOf(delayMinValue));
						seekBarSwitchOnDelay.setProgress(delayMinValue);
						checkSuspended = false;
					} else {
						checkSuspended = true;
						seekBarSwitchOnDelay.setProgress(value);
						checkSuspended = false;
					}
				} catch (NumberFormatException e) {
				}
			}
		});

		editTextSwitchOffDelay = (EditText) findViewById(R.id.editTextSwitchOffDelay);
		editTextSwitchOffDelay.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				try {
					if (checkSuspended) {
						return;
					}
					int value = Integer.parseInt(s.toString());
					// Same clamping as the switch-on delay watcher, against MAX_DELAY and
					// delayMinValue.
					if (value > MAX_DELAY) {
						checkSuspended = true;
						editTextSwitchOffDelay.setText(String.valueOf(MAX_DELAY));
						seekBarSwitchOffDelay.setProgress(value);
						checkSuspended = false;
					} else if (value < delayMinValue) {
						checkSuspended = true;
						editTextSwitchOffDelay.setText(String.valueOf(delayMinValue));
						seekBarSwitchOffDelay.setProgress(delayMinValue);
						checkSuspended = false;
					} else {
						checkSuspended = true;
						seekBarSwitchOffDelay.setProgress(value);
						checkSuspended = false;
					}
				} catch (NumberFormatException e) {
				}
			}
		});

		// Demo mode sets a fixed power range and parses a fixed set of response lines instead of
		// contacting the device. If parsing fails, the widgets keep their defaults.
		if (dataSet.getBoolean("demo_mode")) {
			try {
				RelayData relayData;
				maxPower = 3 * 1000;
				seekBarLowEdge.setMax(maxPower);
				seekBarHighEdge.setMax(maxPower);
				relayData = RelayData.Helper.parse(new String[] { "@REL", "REL=1", "MODE=0", "LOW=0", "HIGH=0", "LOW T=5", "HIGH T=5", "",
						"ready..." });
				setUiFromData(relayData);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			// read current relay configuration from the device
			new ReadRelayDataAsyncTask().execute();
		}

	}

	/**
	 * Copies relay data into the widgets. Spinner selections use enum ordinals, so each spinner's
	 * entry array must follow its enum's order.
	 */
	private void setUiFromData(RelayData relayData) {
		// The max must already be set at this point, or the SeekBar clamps the loaded edge values.
		seekBarLowEdge.setProgress(relayData.lowEdgeValue / POWER_SEEKBAR_MULTIPLIER);
		seekBarHighEdge.setProgress(relayData.highEdgeValue / POWER_SEEKBAR_MULTIPLIER);

		// SPF_MODE_ON selects the diverted-power-reducer entry, whatever lowEdgeType holds.
		if (relayData.spfMode == RelayData.SPF_MODE_ON) {
			spinnerEdgeLowEnergy.setSelection(RelayData.LowEnergyEdgeType.ACTIVATION_DIVERTED_PR_GREATER_THAN.ordinal());
		} else {
			spinnerEdgeLowEnergy.setSelection(relayData.lowEdgeType.ordinal());
		}
		spinnerEdgeHighEnergy.setSelection(relayData.highEdgeType.ordinal());

		// delayLow drives the switch-on delay and delayHigh the switch-off delay. The write task
		// uses the same mapping in reverse.
		seekBarSwitchOnDelay.setProgress(relayData.delayLow);
		seekBarSwitchOffDelay.setProgress(relayData.delayHigh);
		// Called explicitly because setProgress fires no listener when the progress does not
		// change, which would leave the texts out of date.
		updateSeekBarValueText();
	}

	/**
	 * Each setText here fires that field's watcher, which parses the text back and sets the same
	 * progress. Inside that watcher the flag makes the nested refresh return, so the refresh does
	 * not recurse.
	 */
	private void updateSeekBarValueText() {
		if (checkSuspended) {
			return;
		}

		editTextSwitchOnDelay.setText(String.valueOf(seekBarSwitchOnDelay.getProgress()));
		editTextSwitchOffDelay.setText(String.valueOf(seekBarSwitchOffDelay.getProgress()));
		// The edge texts show progress times the multiplier, and the delay texts show raw progress
		// in the same units as the seekbars.
		editTextHighEdge.setText(String.valueOf(seekBarHighEdge.getProgress() * POWER_SEEKBAR_MULTIPLIER));
		editTextLowEdge.setText(String.valueOf(seekBarLowEdge.getProgress() * POWER_SEEKBAR_MULTIPLIER));
	}

	/**
	 * In demo mode nothing is written. Otherwise a new task takes a snapshot of the widgets as
	 * they are when OK is pressed.
	 */
	public void clickOk(View view) {
		if (dataSet.getBoolean("demo_mode")) {
			return;
		}

		// upload parameters
		new WriteRelayDataAsyncTask().execute();
	}

	/**
	 * Closes the screen without writing anything to the device.
	 */
	public void clickCancel(View view) {
		finish();
	}

	/**
	 * Builds RelayData from the widgets in its constructor, which runs on the UI thread. It then
	 * checks the data and writes it in doInBackground, and reports the outcome as one of the codes
	 * below.
	 */
	private class WriteRelayDataAsyncTask extends AsyncTask<Void, Integer, Integer> {

		private static final int WRITE_OK = 0x01;
		private static final int WRITE_ERROR = 0x02;
		private static final int INCONSISTENT_DATA = 0x03;

		private RelayData data;

		public WriteRelayDataAsyncTask() {
			data = new RelayData();

			// Spinner positions index directly into the enum values, which relies on the entry
			// arrays following the enum order.
			data.lowEdgeType = RelayData.LowEnergyEdgeType.values()[spinnerEdgeLowEnergy.getSelectedItemPosition()];
			data.highEdgeType = RelayData.HighEnergyEdgeType.values()[spinnerEdgeHighEnergy.getSelectedItemPosition()];
			data.lowEdgeValue = seekBarLowEdge.getProgress()
					* POWER_SEEKBAR_MULTIPLIER;
			data.highEdgeValue = seekBarHighEdge.getProgress()
					* POWER_SEEKBAR_MULTIPLIER;

			// Mode is always sent as AUTOMATIC from this screen.
			data.mode = RelayData.AUTOMATIC;

			data.delayHigh = seekBarSwitchOffDelay.getProgress();
			data.delayLow = seekBarSwitchOnDelay.getProgress();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Indeterminate progress dialog, kept in the field shared with the read task so
			// onPostExecute can dismiss it.
			progressDialog = ProgressDialog.show(ActivityRelaySettingsAuto.this, ActivityRelaySettingsAuto.this.getText(R.string.activity_dialog_generic_title), ActivityRelaySettingsAuto.this
					.getText(R.string.activity_dialog_message_wait), true);
		}

		@Override
		protected Integer doInBackground(Void... arg0) {
			try {
				// Inconsistent data returns before the device is contacted. A write that returns
				// false and any exception both end as WRITE_ERROR.
				if (!RelayData.isConsistent(data)) {
					return INCONSISTENT_DATA;
				}
				if (!DeviceManager.getRemoteDevice().getCommandHelper().setRelayData(data)) {
					throw new Exception("Write failed");
				}
				return WRITE_OK;
			} catch (Exception e) {
				return WRITE_ERROR;
			}
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			progressDialog.dismiss();
			alertDialog = new AlertDialog.Builder(ActivityRelaySettingsAuto.this);
			alertDialog.setCancelable(false);
			switch (result) {
			// A successful write closes the screen with no dialog.
			case WRITE_OK:
				ActivityRelaySettingsAuto.this.finish();
				break;
			case WRITE_ERROR:
				alertDialog.setMessage(ActivityRelaySettingsAuto.this.getText(R.string.activity_writing_failed_retry));
				alertDialog.setCancelable(false);
				// Yes starts a new task, whose constructor reads the widgets again. No only closes
				// the dialog and leaves the screen open for edits.
				alertDialog.setPositiveButton(ActivityRelaySettingsAuto.this.getText(R.string.activity_dialog_yes), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						(new WriteRelayDataAsyncTask()).execute();
					}
				});
				alertDialog.setNegativeButton(ActivityRelaySettingsAuto.this.getText(R.string.activity_dialog_no), null);
				alertDialog.show();
				break;
			case INCONSISTENT_DATA:
				// Inconsistent data only gets an OK button, so the user corrects the values and
				// presses OK again.
				alertDialog.setMessage(ActivityRelaySettingsAuto.this.getText(R.string.activity_settings_installation_rely_management_message_wrong_data));
				alertDialog.setPositiveButton(ActivityRelaySettingsAuto.this.getText(R.string.activity_dialog_ok), null);
				alertDialog.show();
				break;
			}
		}
	}

	/**
	 * Reads the current relay data from the device and loads it into the widgets. It sets the
	 * power seekbar range before the read so the loaded values fit.
	 */
	private class ReadRelayDataAsyncTask extends AsyncTask<Void, Integer, Integer> {

		private static final int READ_OK = 0x01;
		private static final int READ_ERROR = 0x02;

		private RelayData data;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = ProgressDialog.show(ActivityRelaySettingsAuto.this, ActivityRelaySettingsAuto.this.getText(R.string.activity_dialog_generic_title), ActivityRelaySettingsAuto.this
					.getText(R.string.activity_dialog_message_wait), true);

			/*
			 * read maximum exchange power from the device configuration
			 */
			Elios4youConfiguration deviceConfiguration = (Elios4youConfiguration) DeviceManager.getDeviceConfiguration();
			// For example, an exchange power of 4.5 gives 4.5 * 1000 / 1 = 4500 as the max of both
			// power seekbars.
			maxPower = (int) (deviceConfiguration.getExchangePower() * 1000 / POWER_SEEKBAR_MULTIPLIER);
			seekBarLowEdge.setMax(maxPower);
			seekBarHighEdge.setMax(maxPower);
		}

		@Override
		protected Integer doInBackground(Void... arg0) {
			try {
				// obtain relay data
				data = DeviceManager.getRemoteDevice().getCommandHelper().getRelayData();
				// A null result is treated like an exception, as READ_ERROR.
				if (data == null) {
					throw new Exception("Read failed");
				}
				return READ_OK;
			} catch (Exception e) {
				return READ_ERROR;
			}

		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			progressDialog.dismiss();
			alertDialog = new AlertDialog.Builder(ActivityRelaySettingsAuto.this);
			switch (result) {
			case READ_OK:
				// Only a successful read fills the widgets; until then they keep their defaults.
				setUiFromData(data);
				break;
			case READ_ERROR:
				// The dialog cannot be cancelled. Yes retries with a new task, and No closes the
				// screen, since there is no device configuration to edit.
				alertDialog.setMessage(ActivityRelaySettingsAuto.this.getText(R.string.activity_reading_failed_retry)).setCancelable(false)
						.setPositiveButton(ActivityRelaySettingsAuto.this.getText(R.string.activity_dialog_yes), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								(new ReadRelayDataAsyncTask()).execute();
							}
						}).setNegativeButton(ActivityRelaySettingsAuto.this.getText(R.string.activity_dialog_no), new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								ActivityRelaySettingsAuto.this.finish();
							}
						}).show();

			}
		}
	}

}
