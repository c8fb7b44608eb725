/*
 * Lets the user view and edit the automatic on/off rules of one plug: activation and deactivation
 * power thresholds, their delays and types, and a minimum run time. Each numeric value has a seek
 * bar and an edit text that mirror each other. Moving a seek bar rewrites every edit text through
 * updateSeekBarValueText. Typing clamps the value and moves the seek bar, while the shared
 * checkSuspended flag keeps the two kinds of listener from retriggering each other. At start, demo
 * mode shows fixed defaults; otherwise a read task finds the matching switch device on the RedCap
 * and fills the controls, and OK starts a write task that sends the values back to that device.
 */
package it.resis.elios4you.activities.redcap;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import it.resis.elios4you.R;
import it.resis.elios4you.activities.BaseActivity;
import it.resis.elios4you.framework.data.DataSet;
import it.resis.elios4you.framework.datacollector.IDataSetCollector;
import it.resis.elios4you.framework.devices.redcap.AutoSettings;
import it.resis.elios4you.framework.devices.redcap.RedCap;
import it.resis.elios4you.framework.devices.redcap.SwitchDevice;
import it.resis.elios4you.framework.remotedevice.CommandException;
import it.resis.elios4you.framework.remotedevice.DeviceManager;
import it.resis.elios4you.framework.remotedevice.elios4you.Elios4youConfiguration;

public class ActivityPlugAutoSettings extends BaseActivity {

    /* Configuration values */
    private static final int POWER_SEEK_BAR_MULTIPLIER = 1;
    /**
     * Upper bound for both delay seek bars, and the value a typed delay above it is clamped to.
     */
    private static final int MAX_DELAY = 120;
    /**
     * Upper bound for the minimum run time seek bar, and the clamp value for typed durations.
     */
    private static final int MAX_DURATION = 240;
    /**
     * Maximum threshold for both power seek bars and the clamp for typed thresholds. Demo mode
     * sets it to a fixed 3000; otherwise the read task derives it from the device configuration.
     */
    private static int maxPower;

    /**
     * Status data set of the remote device; its "demo_mode" flag picks between defaults and a
     * device read in onCreate, and blocks writing in clickOk.
     */
    private DataSet dataSet;

    /**
     * Builder reused by both tasks to show result and retry dialogs.
     */
    private AlertDialog.Builder alertDialog;
    /**
     * Modal wait dialog opened by each task's onPreExecute and dismissed in its onPostExecute.
     */
    private ProgressDialog progressDialog;
    private boolean read;
    /**
     * Command wrapper around the current remote device, used for reading switch devices and
     * writing their auto settings.
     */
    private RedCap redCap;
    /**
     * Filled by the read task with the device whose id equals plugId; stays null until a read
     * succeeds, and the write task sends the settings for it.
     */
    private SwitchDevice switchDevice;

    private EditText editTextMinDuration;
    private EditText editTextActivationDelay;
    private EditText editTextDeactivationDelay;
    private EditText editTextActivationThreshold;
    private EditText editTextDeactivationThreshold;

    private SeekBar seekBarActivationDelay;
    private SeekBar seekBarDeactivationDelay;
    private SeekBar seekBarActivationThreshold;
    private SeekBar seekBarDeactivationThreshold;
    private SeekBar seekBarMinDuration;

    private Spinner spinnerActivationType;
    private Spinner spinnerDeactivationType;

    /**
     * -1 means no plug was passed; onCreate closes the activity if the id is still negative.
     */
    private int plugId = -1;

    /**
     * Plug id int extra.
     */
    private static final String EXTRA_PLUG_ID = "plug_id";

    /**
     * Re-entrancy guard. While it is true, every text watcher returns at once and
     * updateSeekBarValueText does nothing. Each watcher sets it around its own setText and
     * setProgress calls so that those calls do not loop back through the other listener. Being
     * static, it is shared by every instance of this activity.
     */
    private static boolean checkSuspended = false;

    /**
     * Binds and wires every control before loading data, because updateUi and the read task
     * dereference all seek bars, edit texts and spinners. It then either shows demo defaults or
     * starts the asynchronous device read.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_redcap_plug_settings_auto);

        /* Don't show keyboard. */
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        /* Get the plug id. */
        final Intent intent = this.getIntent();
        try {
            // getIntExtra returns the default -1 when the extra is absent.
            plugId = intent.getIntExtra(EXTRA_PLUG_ID, -1);
        } catch (NumberFormatException ex) {
            /* Nothing to do. */
        }

        // Without a valid plug there is nothing to edit, so the activity closes before any view is
        // wired.
        if (plugId < 0) {
            finish();
            return;
        }

        /* Update button text. */
        final TextView textViewButtonOk = (TextView) findViewById(R.id.textViewButtonOk);
        // The OK button gets the activation label instead of its layout text.
        textViewButtonOk.setText(getString(R.string.activity_dialog_activate));

        /* Set activation type. */

        spinnerActivationType = (Spinner) findViewById(R.id.spinnerEdgeLowEnergy);
        // Spinner entries come from a resource array. Position 0 later decides that the activation
        // threshold is written as a negative number.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
                R.array.activity_settings_installation_rely_management_energy_edge1,
                android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerActivationType.setAdapter(adapter);

        /* Set activation power thresholds. */

        /* Seek bar. */
        seekBarActivationThreshold = (SeekBar) findViewById(R.id.seekBarLowEdge);
        // Fires on both user drags and programmatic setProgress, and each change refreshes all
        // five edit texts unless the guard flag is set.
        seekBarActivationThreshold
                .setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        updateSeekBarValueText();
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                });

        /* Edit text. */
        editTextActivationThreshold = (EditText) findViewById(R.id.editTextLowEdge);
        // Keeps the seek bar in step with typed text and clamps the typed value to the range 0 to
        // maxPower.
        editTextActivationThreshold.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                try {
                    if (checkSuspended == true) {
                        return;
                    }
                    // Empty or non-numeric text, such as a cleared field, throws
                    // NumberFormatException. The exception is swallowed, so the seek bar keeps its
                    // last position.
                    int power = Integer.parseInt(s.toString());

                    // Too high: the field is rewritten to the maximum. The seek bar receives the
                    // typed value, which SeekBar clamps to its max; for example, with maxPower
                    // 3000, typing 4500 gives the text "3000" and progress 3000.
                    if (power > maxPower) {
                        // The flag is set before setText so that the nested afterTextChanged call
                        // and the onProgressChanged callback both return without acting.
                        checkSuspended = true;
                        editTextActivationThreshold.setText(String.valueOf(maxPower));
                        seekBarActivationThreshold.setProgress(power);
                        checkSuspended = false;
                    } else if (power < 0) {
                        checkSuspended = true;
                        editTextActivationThreshold.setText(String.valueOf(0));
                        seekBarActivationThreshold.setProgress(power);
                        checkSuspended = false;
                    } else {
                        // In range: only the seek bar moves, and the flag stops
                        // updateSeekBarValueText from rewriting the field the user is typing into.
                        checkSuspended = true;
                        seekBarActivationThreshold.setProgress(power);
                        checkSuspended = false;
                    }
                } catch (NumberFormatException ex) {
                }
            }
        });

        /* Set deactivation type. */

        spinnerDeactivationType = (Spinner) findViewById(R.id.spinnerEdgeHighEnergy);
        // The same adapter variable is reused for the deactivation spinner's own resource array;
        // position 0 again means a negative stored threshold.
        adapter = ArrayAdapter.createFromResource(this,
                R.array.activity_settings_installation_rely_management_energy_edge2,
                android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerDeactivationType.setAdapter(adapter);

        /* Set deactivation power thresholds. */

        /* Seek bar. */
        seekBarDeactivationThreshold = (SeekBar) findViewById(R.id.seekBarHighEdge);
        // Same refresh behaviour as the activation threshold seek bar.
        seekBarDeactivationThreshold
                .setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        updateSeekBarValueText();
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }

                });

        /* Edit text. */
        editTextDeactivationThreshold = (EditText) findViewById(R.id.editTextHighEdge);
        // Same clamp to 0 to maxPower as the activation threshold watcher, applied to the
        // deactivation pair.
        editTextDeactivationThreshold.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                try {
                    if (checkSuspended == true) {
                        return;
                    }
                    int power = Integer.parseInt(s.toString());

                    if (power > maxPower) {
                        checkSuspended = true;
                        editTextDeactivationThreshold.setText(String.valueOf(maxPower));
                        seekBarDeactivationThreshold.setProgress(power);
                        checkSuspended = false;
                    } else if (power < 0) {
                        checkSuspended = true;
                        editTextDeactivationThreshold.setText(String.valueOf(0));
                        seekBarDeactivationThreshold.setProgress(power);
                        checkSuspended = false;
                    } else {
                        checkSuspended = true;
                        seekBarDeactivationThreshold.setProgress(power);
                        checkSuspended = false;
                    }
                } catch (NumberFormatException ex) {
                }
            }

        });

        /* Set activation delay. */

        /* Seek bar. */
        seekBarActivationDelay = (SeekBar) findViewById(R.id.seekBarSwitchOnDelay);
        // Delay range is 0 to MAX_DELAY, that is 0 to 120.
        seekBarActivationDelay.setMax(MAX_DELAY);
        // Any progress change refreshes all edit texts.
        seekBarActivationDelay.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                updateSeekBarValueText();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

        });

        /* Set deactivation delay. */

        /* Seek bar. */
        seekBarDeactivationDelay = (SeekBar) findViewById(R.id.seekBarSwitchOffDelay);
        // Same 0 to MAX_DELAY range as the activation delay.
        seekBarDeactivationDelay.setMax(MAX_DELAY);
        seekBarDeactivationDelay.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                updateSeekBarValueText();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

        });

        /* Edit text. */
        editTextActivationDelay = (EditText) findViewById(R.id.editTextSwitchOnDelay);
        // Clamps typed delays to 0 to MAX_DELAY; for example, typing 150 becomes "120" and moves
        // the seek bar to its end.
        editTextActivationDelay.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                try {
                    if (checkSuspended == true) {
                        return;
                    }
                    int delay = Integer.parseInt(s.toString());

                    if (delay > MAX_DELAY) {
                        checkSuspended = true;
                        editTextActivationDelay.setText(String.valueOf(MAX_DELAY));
                        seekBarActivationDelay.setProgress(delay);
                        checkSuspended = false;
                    } else if (delay < 0) {
                        checkSuspended = true;
                        editTextActivationDelay.setText(String.valueOf(0));
                        seekBarActivationDelay.setProgress(delay);
                        checkSuspended = false;
                    } else {
                        checkSuspended = true;
                        seekBarActivationDelay.setProgress(delay);
                        checkSuspended = false;
                    }
                } catch (NumberFormatException ex) {
                }
            }
        });

        /* Edit text. */
        editTextDeactivationDelay = (EditText) findViewById(R.id.editTextSwitchOffDelay);
        // Same clamp to 0 to MAX_DELAY for the deactivation delay pair.
        editTextDeactivationDelay.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                try {
                    if (checkSuspended == true) {
                        return;
                    }
                    int delay = Integer.parseInt(s.toString());

                    if (delay > MAX_DELAY) {
                        checkSuspended = true;
                        editTextDeactivationDelay.setText(String.valueOf(MAX_DELAY));
                        seekBarDeactivationDelay.setProgress(delay);
                        checkSuspended = false;
                    } else if (delay < 0) {
                        checkSuspended = true;
                        editTextDeactivationDelay.setText(String.valueOf(0));
                        seekBarDeactivationDelay.setProgress(delay);
                        checkSuspended = false;
                    } else {
                        checkSuspended = true;
                        seekBarDeactivationDelay.setProgress(delay);
                        checkSuspended = false;
                    }
                } catch (NumberFormatException ex) {
                }
            }
        });

        /* Set minimum run time delay. */

        /* Seek bar. */
        seekBarMinDuration = (SeekBar) findViewById(R.id.seekBarMinDuration);
        // Minimum run time range is 0 to MAX_DURATION, that is 0 to 240.
        seekBarMinDuration.setMax(MAX_DURATION);
        seekBarMinDuration.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                updateSeekBarValueText();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

        });

        /* Edit text. */
        editTextMinDuration = (EditText) findViewById(R.id.editTextMinDuration);
        // Clamps typed durations to 0 to MAX_DURATION; for example, 300 becomes "240".
        editTextMinDuration.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                try {
                    if (checkSuspended == true) {
                        return;
                    }
                    int duration = Integer.parseInt(s.toString());

                    if (duration > MAX_DURATION) {
                        checkSuspended = true;
                        editTextMinDuration.setText(String.valueOf(MAX_DURATION));
                        seekBarMinDuration.setProgress(duration);
                        checkSuspended = false;
                    } else if (duration < 0) {
                        checkSuspended = true;
                        editTextMinDuration.setText(String.valueOf(0));
                        seekBarMinDuration.setProgress(duration);
                        checkSuspended = false;
                    } else {
                        checkSuspended = true;
                        seekBarMinDuration.setProgress(duration);
                        checkSuspended = false;
                    }
                } catch (NumberFormatException ex) {
                }
            }
        });

        /* Get remote device instance. */
        redCap = new RedCap(DeviceManager.getRemoteDevice());

        /* Get status data set of the device. */
        IDataSetCollector dataCollector = (IDataSetCollector) DeviceManager
                .getRemoteDevice().getDataCollector("status");
        // The status data set is read here only for its demo flag, both now and on OK.
        dataSet = dataCollector.getDataSet();

        /* In demo mode load default auto settings. */
        if (dataSet.getBoolean("demo_mode") != false) {
            // Exceptions in the demo path are only printed, so the screen stays open with whatever
            // state the controls have.
            try {
                // Power seek bar maxima must be set before updateUi, or SeekBar would clamp the
                // thresholds to its default maximum of 100.
                maxPower = 3000 * POWER_SEEK_BAR_MULTIPLIER;
                seekBarActivationThreshold.setMax(maxPower);
                seekBarDeactivationThreshold.setMax(maxPower);
                // Fixed default settings are shown without contacting the device.
                AutoSettings defaultSettings = new AutoSettings(0, 5, 0, 5, 0);
                updateUi(defaultSettings);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
            // Real device: settings arrive later from the read task, which also sets maxPower.
            new PlugSettingsAutoReadTask().execute();
        }
    }

    /**
     * Updates the UI with the specified settings.
     *
     * @param settings Settings to show.
     */
    private void updateUi(AutoSettings settings) {

        /* Set activation threshold. */

        seekBarActivationThreshold.setProgress(settings.activationThreshold
                / POWER_SEEK_BAR_MULTIPLIER);

        /* Set activation delay. */

        seekBarActivationDelay.setProgress(settings.activationDelay);

        /* Set activation type. */

        spinnerActivationType.setSelection(settings.activationType);

        /* Set deactivation threshold. */

        seekBarDeactivationThreshold
                .setProgress(settings.deactivationThreshold / POWER_SEEK_BAR_MULTIPLIER);

        /* Set deactivation delay. */

        seekBarDeactivationDelay.setProgress(settings.deactivationDelay);

        /* Set deactivation type. */

        spinnerDeactivationType.setSelection(settings.deactivationType);

        /* Set minimum run time delay. */

        seekBarMinDuration.setProgress(settings.minRuntimeDuration);

        // setProgress fires no listener when the value does not change, so an explicit refresh
        // makes every edit text match its seek bar after loading.
        updateSeekBarValueText();
    }

    /**
     * Update edit values related to the seek bars progress.
     */
    private void updateSeekBarValueText() {
        // Skipped while a text watcher is applying its own value, so the field being edited is not
        // overwritten.
        if (checkSuspended == true) {
            return;
        }
        // Every field is rewritten from its seek bar, and thresholds are multiplied back by the
        // multiplier (1), so progress 1500 shows "1500". Each setText runs that field's watcher,
        // which sets the same progress again; that does nothing unless the value is out of range.
        editTextActivationDelay.setText(String.valueOf(seekBarActivationDelay.getProgress()));
        editTextDeactivationDelay.setText(String.valueOf(seekBarDeactivationDelay.getProgress()));
        editTextDeactivationThreshold.setText(String.valueOf(seekBarDeactivationThreshold
                .getProgress()
                * POWER_SEEK_BAR_MULTIPLIER));
        editTextActivationThreshold.setText(String.valueOf(seekBarActivationThreshold.getProgress()
                * POWER_SEEK_BAR_MULTIPLIER));
        editTextMinDuration.setText(String.valueOf(seekBarMinDuration.getProgress()));
    }

    /**
     * On click ok handler.
     *
     * @param view View that generate the callback.
     */
    public void clickOk(View view) {
        // In demo mode OK does nothing: nothing is written and the screen stays open.
        if (dataSet.getBoolean("demo_mode") != false) {
            return;
        }
        // The task constructor runs here on the UI thread and captures the current control values
        // before any background work starts.
        new PlugSettingsAutoWriteTask().execute();
    }

    /**
     * On click cancel handler.
     *
     * @param view View that generate the callback.
     */
    public void clickCancel(View view) {
        // Closes without writing; edits are discarded.
        finish();
    }

    /**
     * A sub-class of {@link AsyncTask} to write auto settings.
     */
    private class PlugSettingsAutoWriteTask extends AsyncTask<Void, Integer, Integer> {

        /**
         * Result codes returned by doInBackground and dispatched in onPostExecute.
         */
        private static final int INCONSISTENT_DATA = 3;
        private static final int WRITE_ERROR = 2;
        private static final int WRITE_OK = 1;
        private AutoSettings settings;

        /**
         * Takes a snapshot of all controls on the UI thread, so the background work never touches
         * views. When a type spinner is at position 0 its threshold is negated; for example,
         * progress 1200 with activation type 0 gives -1200.
         */
        public PlugSettingsAutoWriteTask() {
            int activationThreshold = seekBarActivationThreshold.getProgress()
                    * POWER_SEEK_BAR_MULTIPLIER;
            if (spinnerActivationType.getSelectedItemPosition() == 0) {
                // The first activation type stores the threshold as a negative value
                activationThreshold = -activationThreshold;
            }
            int deactivationThreshold = seekBarDeactivationThreshold.getProgress()
                    * POWER_SEEK_BAR_MULTIPLIER;
            if (spinnerDeactivationType.getSelectedItemPosition() == 0) {
                // The first deactivation type stores the threshold as a negative value
                deactivationThreshold = -deactivationThreshold;
            }

            // Builds the AutoSettings to send from the signed thresholds, both delays and the
            // minimum run time read from the seek bars.
            settings = new AutoSettings(activationThreshold, seekBarActivationDelay.getProgress(),
                    deactivationThreshold, seekBarDeactivationDelay.getProgress(),
                    seekBarMinDuration.getProgress(), false);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Indeterminate, non-cancellable-by-progress wait dialog that blocks input during the
            // write.
            progressDialog = ProgressDialog.show(ActivityPlugAutoSettings.this,
                    getText(R.string.activity_dialog_generic_title),
                    getText(R.string.activity_dialog_message_wait), true);
        }

        /**
         * The consistency check runs before any device command, and inconsistent data gives its
         * own result instead of an error. Any exception from the remote write is reported as
         * WRITE_ERROR.
         */
        @Override
        protected Integer doInBackground(Void... params) {
            try {
                if (settings.isConsistent() == false) {
                    return INCONSISTENT_DATA;
                }
                redCap.setSwitchDeviceAutoSettings(switchDevice, settings);
                return WRITE_OK;
            } catch (Exception e) {
                return WRITE_ERROR;
            }
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);

            // The wait dialog is closed first, then the outcome is handled.
            progressDialog.dismiss();
            alertDialog = new AlertDialog.Builder(ActivityPlugAutoSettings.this);
            alertDialog.setCancelable(false);
            switch (result) {
                // A successful write closes the screen.
                case WRITE_OK:
                    finish();
                    break;
                // Yes starts a fresh write task, whose constructor re-reads the controls; No only
                // closes the dialog and leaves the screen open for editing.
                case WRITE_ERROR:
                    alertDialog.setMessage(getText(R.string.activity_writing_failed_retry));
                    alertDialog.setCancelable(false);
                    alertDialog.setPositiveButton(getText(R.string.activity_dialog_yes),
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    new PlugSettingsAutoWriteTask().execute();
                                }

                            });
                    alertDialog.setNegativeButton(getText(R.string.activity_dialog_no), null);
                    alertDialog.show();
                    break;
                // OK just closes the message so the user can correct the values.
                case INCONSISTENT_DATA:
                    alertDialog
                            .setMessage(getText(R.string.activity_settings_installation_rely_management_message_wrong_data));
                    alertDialog.setPositiveButton(getText(R.string.activity_dialog_ok), null);
                    alertDialog.show();
                    break;
            }
        }

    }

    /**
     * Looks up the plug's switch device on the RedCap and loads its auto settings into the
     * controls, offering a retry when that fails.
     */
    private class PlugSettingsAutoReadTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Runs on the UI thread, so maxPower and the seek bar maxima are set before
            // onPostExecute calls updateUi.
            progressDialog = ProgressDialog.show(ActivityPlugAutoSettings.this,
                    getText(R.string.activity_dialog_generic_title),
                    getText(R.string.activity_dialog_message_wait), true);

            /* Get maximum allowed power. */
            Elios4youConfiguration conf = (Elios4youConfiguration) DeviceManager
                    .getDeviceConfiguration();
            // Exchange power is scaled by 1000 and truncated to an int; for example, 4.5 gives a
            // maxPower of 4500.
            maxPower = (int) (conf.getExchangePower() * 1000f * POWER_SEEK_BAR_MULTIPLIER);
            seekBarActivationThreshold.setMax(maxPower);
            seekBarDeactivationThreshold.setMax(maxPower);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // The first device in the list with an id equal to plugId is kept in the activity
                // field for later writes.
                for (SwitchDevice switchDevice : redCap.getSwitchDevice(true)) {
                    if (switchDevice.getId() == plugId) {
                        ActivityPlugAutoSettings.this.switchDevice = switchDevice;
                        break;
                    }
                }
                // Without a match the result is false, which leads to the retry dialog.
                return ActivityPlugAutoSettings.this.switchDevice != null;
            } catch (CommandException e) {
                // A failed device command is treated like a missing plug.
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            progressDialog.dismiss();
            alertDialog = new AlertDialog.Builder(ActivityPlugAutoSettings.this);
            // On success the device's stored auto settings fill every control.
            if (result == true) {
                AutoSettings settings = switchDevice.getAutoSettings();
                updateUi(settings);
            } else {
                // Yes reruns the read, which shows a new wait dialog and recomputes maxPower; No
                // closes the activity, since there is nothing to edit.
                alertDialog.setMessage(getText(R.string.activity_reading_failed_retry));
                alertDialog.setCancelable(false);
                alertDialog.setPositiveButton(getText(R.string.activity_dialog_yes),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                new PlugSettingsAutoReadTask().execute();
                            }

                        });
                alertDialog.setNegativeButton(getText(R.string.activity_dialog_no),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }

                        });
                alertDialog.show();
            }
        }

    }

}
