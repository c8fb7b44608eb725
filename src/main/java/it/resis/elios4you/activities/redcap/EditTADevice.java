/*
 * Lets the user change the role of one current sensor (TA) slot on the remote device, with the
 * slot taken from the ta_slot_id extra. onCreate starts GetTAParametersTask, which reads the
 * device's @DAT element list and, when a TAZ line matches the slot, reads its TAM mode. Its
 * onPostExecute then hides or wires the role buttons based on that mode and on the taz_N_type
 * entries of the status data set. Each wired button starts SetTAZParameterTask, which sends @PLG
 * TAZ with the slot and a mode number, waits, forces a status refresh and then returns to
 * DeviceListActivity. Every device command goes through executeCommandExtended, which retries for
 * up to ten seconds.
 */
package it.resis.elios4you.activities.redcap;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import it.resis.elios4you.R;
import it.resis.elios4you.activities.BaseActivity;
import it.resis.elios4you.framework.data.DataSet;
import it.resis.elios4you.framework.datacollector.IDataSetCollector;
import it.resis.elios4you.framework.remotedevice.CommandException;
import it.resis.elios4you.framework.remotedevice.DeviceManager;
import it.resis.elios4you.framework.remotedevice.elios4you.Elios4youDevice;

import java.util.Locale;

public class EditTADevice extends BaseActivity {
    /**
     * Role buttons are hidden with GONE when their role is not offered; message is hidden once
     * loading ends, on success or failure.
     */
    private TextView btProduzione, btConsumo, btScambio, btMisura, message;
    /**
     * Becomes visible only when all four role buttons end up hidden.
     */
    private TextView noSlot;
    /**
     * TASlotId comes from the intent. TAMode and TAPosition are written by GetTAParametersTask on
     * its background thread and read later in onPostExecute. TAMode stays 0 when no matching TAZ
     * line is found, which selects the default branch of the mode switch.
     */
    private int TASlotId, TAMode, TAPosition;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_ta_device);
        btProduzione = findViewById(R.id.btProduzione);
        btScambio = findViewById(R.id.btScambio);
        btConsumo = findViewById(R.id.btConsumo);
        btMisura = findViewById(R.id.btMisura);
        noSlot = findViewById(R.id.noSlot);
        message = findViewById(R.id.message);
        Intent intent = getIntent();

        // Without an intent there is no slot to edit, so the activity closes before any task
        // starts.
        if (intent == null) {
            finish();
            return;
        }
        // Falls back to slot 1 when the extra is absent.
        TASlotId = intent.getIntExtra("ta_slot_id", 1);
        // Loading runs off the UI thread. Apart from btMisura, the role buttons get click
        // listeners only after it completes.
        GetTAParametersTask getTAParametersTask = new GetTAParametersTask();
        getTAParametersTask.execute();
        // btMisura is wired here, before the mode is known, and always requests mode 3 for this
        // slot. It is also the only listener when TAMode is 4.
        btMisura.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SetTAZParameterTask setTAZParameterTask = new SetTAZParameterTask();
                setTAZParameterTask.execute(new TAConfiguration(TASlotId, 3));
            }
        });
    }

    protected int getTAMParameter(Elios4youDevice device) throws CommandException, NumberFormatException {
        String result = executeCommandExtended(device, "@PAR TAM");
        String[] lines = result.split("\\r\\n");

        for (String line : lines) {
            if (line.contains("PAR TAM")) {
                int TAM = Integer.valueOf(line.replace("PAR TAM", "").trim());
            return TAM;
            }
        }
        return -1;
    }

    /**
     * Calls device.executeCommand repeatedly until it returns a non-null response or 10000 ms have
     * passed since the loop started. A CommandException from one attempt is printed and the loop
     * goes on. The do-while guarantees at least one attempt. If time runs out, the method throws a
     * CommandException carrying the attempt count, for example "Remote command failed after 37
     * attempts".
     */
    protected String executeCommandExtended(Elios4youDevice device, String command) throws CommandException {
        long startTime;
        long attempts;
        String response;

        attempts = 0;
        startTime = System.currentTimeMillis();

        response = null;
        do {
            attempts++;
            try {
                response = device.executeCommand(command);
            } catch (CommandException e) {
                e.printStackTrace();
            }
        } while (response == null && (System.currentTimeMillis() - startTime) < 10000);

        if (response != null) {
            return response;
        } else {
            throw new CommandException(String.format(Locale.US, "Remote command failed after %d attempts", attempts));
        }
    }


    protected void setTAConfiguration(Elios4youDevice device, TAConfiguration taConfiguration) throws CommandException {
        String command = String.format(Locale.US, "@PLG TAZ %d %d", taConfiguration.slot, taConfiguration.mode);
        executeCommandExtended(device, command);
    }

    private class TAConfiguration {
        int slot;
        int mode;

        TAConfiguration(int slot, int mode) {
            this.slot = slot;
            this.mode = mode;
        }
    }

    @SuppressLint("StaticFieldLeak")
    private class GetTAParametersTask extends AsyncTask<Void, String, Boolean> {

        /**
         * Not cancelable, so the screen cannot be used until onPostExecute dismisses it.
         */
        private ProgressDialog progressDialog;
        private static final String TAG_BIND = "DVC_BIND";

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(getActivityThis());
            progressDialog.setCancelable(false);
            progressDialog.setMessage(getString(R.string.add_device_initializing));
            progressDialog.show();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                Elios4youDevice remoteDevice = DeviceManager.getRemoteDevice();
                // The reply is split into lines, and each line is a record of ';'-separated
                // fields.
                String relayConfig = executeCommandExtended(remoteDevice, "@DAT");
                String[] lines = relayConfig.split("\r\n");
                for (String line : lines) {
                    String[] words = line.split(";");
                    // A line matches when its second field starts with TAZ and its third field
                    // equals the slot number as text; for slot 2 the third field must be "2".
                    // Position and mode are read only on a match, so a slot with no such line
                    // leaves TAMode at 0.
                    if (words.length > 2 && words[1].startsWith("TAZ")&& words[2].equals(String.valueOf(TASlotId))) {
                        TAPosition = getTAPosition(relayConfig);
                        TAMode = getTAMParameter(remoteDevice);
                    }
                }
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean success) {
            progressDialog.dismiss();
            if (success) {
                // TAMode decides which role buttons get listeners. A value of 4 wires none besides
                // btMisura. Values 1 and 2 each hide one button and wire the other two. Any other
                // value, including 0 and -1, hides btConsumo and wires btProduzione and btScambio.
                switch (TAMode) {
                    case 4:
                        break;
                    case 1:
                        btProduzione.setVisibility(View.GONE);
                        //Produzione -> Consumo
                        btConsumo.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                SetTAZParameterTask setTAZParameterTask = new SetTAZParameterTask();
                                setTAZParameterTask.execute(new TAConfiguration(TASlotId, 1));
                            }
                        });
                        //Produzione -> Scambio
                        btScambio.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                SetTAZParameterTask setTAZParameterTask = new SetTAZParameterTask();
                                setTAZParameterTask.execute(new TAConfiguration(TASlotId, 2));
                            }
                        });
                        break;
                    case 2:
                        btScambio.setVisibility(View.GONE);
                        //Scambio -> Produzione
                        btProduzione.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                SetTAZParameterTask setTAZParameterTask = new SetTAZParameterTask();
                                setTAZParameterTask.execute(new TAConfiguration(TASlotId, 1));
                            }
                        });
                        //Scambio -> Consumo
                        btConsumo.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                SetTAZParameterTask setTAZParameterTask = new SetTAZParameterTask();
                                setTAZParameterTask.execute(new TAConfiguration(TASlotId, 2));
                            }
                        });
                        break;
                    default:
                        btConsumo.setVisibility(View.GONE);
                        //Altro -> Produzione
                        btProduzione.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                SetTAZParameterTask setTAZParameterTask = new SetTAZParameterTask();
                                setTAZParameterTask.execute(new TAConfiguration(TASlotId, 1));
                            }
                        });
                        //Altro -> Scambio
                        btScambio.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                SetTAZParameterTask setTAZParameterTask = new SetTAZParameterTask();
                                setTAZParameterTask.execute(new TAConfiguration(TASlotId, 2));
                            }
                        });

                        break;
                }
                // Reads the status data set and checks taz_1_type through taz_3_type, hiding the
                // button whose role an existing sensor already uses. A hides btMisura, C hides
                // btConsumo, S hides btScambio and P hides btProduzione. Missing keys and other
                // codes change nothing.
                DataSet dataSet = ((IDataSetCollector) DeviceManager.getRemoteDevice().getDataCollector("status")).getDataSet();
                for (int i = 1; i <= 3; i++) {
                    String key = String.format(Locale.US, "taz_%d_type", i);
                    if (dataSet.contains(key)) {
                        switch (dataSet.getString(key)) {
                            case "A":
                                btMisura.setVisibility(View.GONE);
                                break;
                            case "C":
                                btConsumo.setVisibility(View.GONE);
                                break;
                            case "S":
                                btScambio.setVisibility(View.GONE);
                                break;
                            case "P":
                                btProduzione.setVisibility(View.GONE);
                                break;
                        }
                    }
                }
            } else {
                // After a failed load, the only way out is the OK button, which closes the
                // activity.
                new AlertDialog.Builder(getActivityThis())
                        .setCancelable(false)
                        .setPositiveButton(R.string.activity_dialog_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        })
                        .setMessage(getString(R.string.add_device_generic_error))
                        .show();
            }
            // Runs on both the success and failure paths. noSlot appears when the mode switch and
            // the data set together have hidden every role.
            if (btMisura.getVisibility() == View.GONE && btConsumo.getVisibility() == View.GONE && btScambio.getVisibility() == View.GONE && btProduzione.getVisibility() == View.GONE) {
                noSlot.setVisibility(View.VISIBLE);
            }
            message.setVisibility(View.GONE);
        }
    }

    @SuppressLint("StaticFieldLeak")
    private class SetTAZParameterTask extends AsyncTask<TAConfiguration, Void, Boolean> {

        private ProgressDialog progressDialog;
        /**
         * Kept so the retry in onPostExecute can resend the same slot and mode.
         */
        private TAConfiguration taConfiguration;

        @Override
        protected void onPreExecute() {
            progressDialog = new ProgressDialog(getActivityThis());
            progressDialog.setCancelable(false);
            progressDialog.setMessage(getString(R.string.add_ta_saving_settings));
            progressDialog.show();
        }

        @Override
        protected Boolean doInBackground(TAConfiguration... params) {
            try {
                // Only the first configuration passed to execute is used.
                taConfiguration = params[0];
                Elios4youDevice device = DeviceManager.getRemoteDevice();
                setTAConfiguration(device, taConfiguration);
                // Pauses ten seconds after the command, with the progress dialog still showing, so
                // the forced status update below runs only after the pause.
                Thread.sleep(10 * 1000);

                // Forza un aggiornamento dello stato del device
                DeviceManager.getRemoteDevice().getDataCollector("status").forceUpdate();
                return true;
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean success) {
            progressDialog.dismiss();
            if (success) {

                // On success, OK opens DeviceListActivity and finishes this activity.
                new AlertDialog.Builder(getActivityThis())
                        .setMessage(R.string.att_ta_ok)
                        .setCancelable(false)
                        .setPositiveButton(R.string.activity_dialog_ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                startActivity(new Intent(getBaseContext(), DeviceListActivity.class));
                                finish();
                            }
                        })
                        .show();
            } else {
                // On failure, the positive button, labelled no, only closes the dialog. The
                // negative button, labelled yes, starts a new task with the saved configuration,
                // so the user can retry any number of times.
                new AlertDialog.Builder(getActivityThis())
                        .setMessage(R.string.add_ta_ko_retry)
                        .setCancelable(false)
                        .setPositiveButton(R.string.activity_dialog_no, null)
                        .setNegativeButton(R.string.activity_dialog_yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                SetTAZParameterTask setTAZParameterTask = new SetTAZParameterTask();
                                setTAZParameterTask.execute(taConfiguration);
                            }
                        })
                        .show();
            }
        }
    }

    /**
     * Counts the lines that contain ;DEVHA and whose third ';' field parses to 4; two such lines
     * give 2. A missing or non-numeric third field throws, and GetTAParametersTask turns that into
     * a failed load.
     */
    private int getTAPosition(String elementsString){
        String[] lines = elementsString.split("\\r\\n");
        int TAPosition = 0;
        for (String line: lines) {
            if (line.contains(";DEVHA")) {
                String[] words = line.split(";");
                int taID = Integer.valueOf(words[2]);
                if (taID == 4) {
                    TAPosition++;
                }
            }
        }
        return TAPosition;
    }


/**
 * Opens DeviceListActivity and finishes this activity. The View parameter gives it the signature
 * that layout onClick attributes require.
 */
public void clickBack(View view) {
    startActivity(new Intent(getBaseContext(), DeviceListActivity.class));
    finish();
}

}
