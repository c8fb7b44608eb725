/*
 * Drives a RedCap radio module by sending "@PLG" text commands through an ICommandExecutor, and
 * keeps a cached array of the switch devices it reports. Every command passes through
 * executeCommand. That method appends optional data, holds a class-wide lock and strips the
 * framing lines from the reply. update fills switchDevices either from the cached "status" data
 * set or from the configuration and runtime-data commands, and getJSON later serialises that
 * array. Binding and network clearing hold networkActionLock and poll getState every 2 seconds,
 * each loop bounded by a 60 second timeout. initializeBinding waits for the add process, and
 * bindPlug then waits for the get-data process and reads the binding result.
 */
package it.resis.elios4you.framework.devices.redcap;

import it.resis.elios4you.framework.data.DataSet;
import it.resis.elios4you.framework.datacollector.IDataSetCollector;
import it.resis.elios4you.framework.devices.InvalidFormatException;
import it.resis.elios4you.framework.remotedevice.CommandException;
import it.resis.elios4you.framework.remotedevice.DeviceManager;
import it.resis.elios4you.framework.remotedevice.elios4you.ICommandExecutor;
import it.resis.elios4you.framework.remotedevice.elios4you.scheduling.RelayDailyScheduling;
import it.resis.elios4you.framework.remotedevice.elios4you.scheduling.RelaySchedule;
import it.resis.elios4you.framework.remotedevice.elios4you.scheduling.RelayScheduleAction;
import it.resis.elios4you.framework.remotedevice.elios4you.scheduling.RelayWeeklyScheduling;
import it.resis.elios4you.framework.scheduling.InvalidSchedulingException;
import it.resis.elios4you.framework.scheduling.InvalidTimeException;
import it.resis.elios4you.framework.utilities.LogBridge;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class RedCap {
    public static final String TAG = "RedCap";

    public static final String PLUG_COMMAND_PREFIX = "@PLG ";
    public static final String CMD_ENABLING = PLUG_COMMAND_PREFIX + "ENA";
    public static final String CMD_BEGIN_ASSOCIATION = PLUG_COMMAND_PREFIX + "DBR";
    public static final String CMD_GET_STATE = PLUG_COMMAND_PREFIX + "STS";
    public static final String CMD_CLEAR_NETWORK = PLUG_COMMAND_PREFIX + "666";
    public static final String CMD_GET_PLUGS_CONFIGURATION = PLUG_COMMAND_PREFIX + "ALL";
    public static final String CMD_GET_PLUGS_RUNTIME_DATA = PLUG_COMMAND_PREFIX + "GET";
    public static final String CMD_SET_MODE = PLUG_COMMAND_PREFIX + "MODE";
    public static final String CMD_SET_LABEL = PLUG_COMMAND_PREFIX + "LBL";
    /**
     * The timer setter and getter are the same string. Only the data differs: the id alone reads
     * the week, while id, day and tokens write one day.
     */
    public static final String CMD_SET_TIMER = PLUG_COMMAND_PREFIX + "SCH";
    public static final String CMD_GET_TIMER = PLUG_COMMAND_PREFIX + "SCH";
    public static final String CMD_UNBIND = PLUG_COMMAND_PREFIX + "UBD";
    /**
     * These thresholds are in dBm, highest first. getSignalQuality maps rssi >= -70 to HIGH, -80
     * <= rssi < -70 to MEDIUM and anything lower to LOW.
     */
    public static final int RSSI_THRESHOLD_0 = -70;
    public static final int RSSI_THRESHOLD_1 = -80;
    public static final int RSSI_THRESHOLD_2 = -90;

    /**
     * This is a format template. removeDevice fills %d with Locale.US, so the id is always written
     * in ASCII digits.
     */
    public static final String CMD_DELETE_DEVICE = PLUG_COMMAND_PREFIX + "UBD %d";

    private ICommandExecutor device;

    /**
     * The field is null until the first successful update. It is replaced as a whole by update or
     * updateFromDataSet, never edited in place.
     */
    private SwitchDevice switchDevices[];
    /**
     * This lock serialises initializeBinding, bindPlug and clearNetwork against each other. Each
     * command they send still takes the separate RedCap.class lock in executeCommand.
     */
    private final Object networkActionLock;
    public static final int DVC_TYPE_PLUG_MPO = 9;
    public static final int DVC_TYPE_REPEATER = 8;
    public static final int DVC_TYPE_POWER_REDUCER = 3;
    public static final int DVC_TYPE_PLUG_SP = 81;
    public static final int DVC_TYPE_ENERGY_METER = 83;
    /**
     * This is 60 seconds in milliseconds. It bounds each of the two polling loops in
     * initializeBinding and the single loop in bindPlug, so initializeBinding can block for about
     * two minutes.
     */
    public static final long ASSOCIATION_TIMEOUT = 60*1000;

    /**
     * This is the same 60 second bound, applied separately to the acknowledge loop and to the
     * network-created loop in clearNetwork.
     */
    public static final long NETWORK_DESTROY_TIMEOUT = 60*1000;

    public RedCap(ICommandExecutor device) {
        this.device = device;
        networkActionLock = new Object();
    }

    /**
     * Semicolons are stripped from the first reply line before comparing, so "1;" gives true. An
     * empty reply or any other failure surfaces as CommandException.
     */
    public boolean isEnabled() throws CommandException {
        try {
            return executeCommand(CMD_ENABLING)[0].replace(";", "").equals("1");
        } catch (Exception e) {
            throw new CommandException(e);
        }
    }

    /**
     * Enables the RedCap module.
     *
     * @throws CommandException
     */
    public void Enable() throws CommandException {
        try {
            setEnabled(true);
            // This fixed 15 second pause blocks the calling thread before the online check. A
            // CommandException thrown by that check is wrapped again by the catch below.
            Thread.sleep(15000);
            if (!getState().isOnline()) {
                throw new CommandException("RedCap is not online");
            }
        } catch (Exception e) {
            throw new CommandException(e);
        }
    }

    /**
     * Disables the RedCap module.
     *
     * @throws CommandException
     */
    public void Disable() throws CommandException {
        try {
            // Unlike Enable, this waits a fixed 5 seconds and never queries the state afterwards.
            setEnabled(false);
            Thread.sleep(5000);
        } catch (Exception e) {
            throw new CommandException(e);
        }
    }

    private void setEnabled(boolean enable) throws CommandException {
        try {
            executeCommand(CMD_ENABLING, enable ? "1" : "0");
        } catch (Exception e) {
            throw new CommandException(e);
        }
    }

    /**
     * Rebuilds the list from the cached "status" data set instead of querying the module: its
     * plugs as Plug, then its remote relays as RemoteRelay. Returns false on any exception. When
     * plug management is not flagged it also returns false and leaves the previous list in place.
     */
    private boolean updateFromDataSet() {
        boolean dataSetUpdated = false;
        try {
            IDataSetCollector dataSetCollector = (IDataSetCollector) DeviceManager.getRemoteDevice().getDataCollector("status");
            // Instantiate plug management only if it have been found on the remote device
            DataSet dataSet = dataSetCollector.getDataSet();
            // Plugs fill indices 0..n-1 and remote relays follow at n+i. For example, 2 plugs and
            // 1 relay give a length-3 array with the relay at index 2.
            if (dataSet.getBoolean("evo_plug_management")) {
                JSONObject redCapData = new JSONObject(dataSet.getString("redcap_data"));
                JSONArray switchDeviceArray = redCapData.getJSONArray("plugs");
                JSONArray remoteRelayArray = redCapData.getJSONArray("remote_relays");
                switchDevices = new SwitchDevice[switchDeviceArray.length() + remoteRelayArray.length()];
                for (int i = 0; i < switchDeviceArray.length(); i++) {
                    Plug plug = new Plug(this, switchDeviceArray.getJSONObject(i));
                    switchDevices[i] = plug;
                }
                for (int i = 0; i < remoteRelayArray.length(); i++) {
                    RemoteRelay remoteRelay = new RemoteRelay(this);
                    remoteRelay.parseJson(remoteRelayArray.getJSONObject(i));
                    switchDevices[switchDeviceArray.length() + i] = remoteRelay;
                }
                dataSetUpdated = true;
            }
        } catch (Exception e) {
        }
        return dataSetUpdated;
    }

    /**
     * Updates the list of SwitchDevice connected to this RedCap module.
     *
     * @throws CommandException
     */
    public void update(boolean force) throws CommandException {
        if (!force && updateFromDataSet()) {
            return;
        }
        String[] plugs;
        plugs = executeCommand(CMD_GET_PLUGS_CONFIGURATION);
        ArrayList<SwitchDevice> devices = new ArrayList<>();

        for (String line : plugs) {
            try {
                Plug dev = Plug.fromRaw(line, RedCap.this);
                // Lines that fail to parse are dropped silently by the catch, and devices whose id
                // is 0xFF are also left out.
                if (dev.getId() != 0xFF) {
                    devices.add(dev);
                }
            } catch (InvalidFormatException ex) {
            }
        }
        // The array is typed Plug[], so this command path yields only plugs, while the data-set
        // path also adds remote relays.
        switchDevices = devices.toArray(new Plug[devices.size()]);
        updatePlugRuntimeData(switchDevices);
    }

    /**
     * This returns the shared cached array itself. A later update replaces the field but does not
     * change arrays already handed out.
     */
    public SwitchDevice[] getSwitchDevice(boolean forceUpdate) throws CommandException {
        update(forceUpdate);
        return switchDevices;
    }

    public SwitchDevice getSwitchDevice(int id) throws CommandException {
        return getSwitchDevice(id, false);
    }

    /**
     * This is a linear search by id that returns null when nothing matches. Each call first runs
     * update, so even with forceUpdate false the status data set is read again.
     */
    public SwitchDevice getSwitchDevice(int id, boolean forceUpdate) throws CommandException {
        SwitchDevice[] plugs = getSwitchDevice(forceUpdate);
        for (SwitchDevice p : plugs) {
            if (p.getId() == id) {
                return p;
            }
        }
        return null;
    }

    /**
     * One GET reply serves all devices, and each device extracts its own values from the same raw
     * lines according to its kind. Kinds other than plug and remote relay are skipped. The cast
     * assumes kindId matches the object's class.
     */
    public void updatePlugRuntimeData(SwitchDevice[] devices) throws CommandException {
        String[] raw = executeCommand(CMD_GET_PLUGS_RUNTIME_DATA);
        try {
            for (SwitchDevice switchDevice : devices) {
                switch (switchDevice.getKindId()) {
                    case RedCapDevice.PLUG:
                        Plug.updateRuntimeDataFromRaw(raw, (Plug) switchDevice);
                        break;
                    case RedCapDevice.REMOTE_RELAY:
                        RemoteRelay.updateRuntimeDataFromRaw(raw, (RemoteRelay) switchDevice);
                        break;
                }
            }
        } catch (InvalidFormatException e) {
            throw new CommandException(e);
        }
    }

    public void updatePlugRuntimeData(int id, Plug plug) throws CommandException {
        // The id is passed as data, so only that device's runtime lines are requested and applied
        // to the given Plug.
        String[] raw = executeCommand(CMD_GET_PLUGS_RUNTIME_DATA, String.valueOf(id));
        try {
            Plug.updateRuntimeDataFromRaw(raw, plug);
        } catch (InvalidFormatException e) {
            throw new CommandException(e);
        }
    }

    // ------------------------------------------------------------------------------------------------- START BIND ---
    public void initializeBinding() throws CommandException {
        synchronized (networkActionLock) {
            try {
                LogBridge.d("PlugBinding", "Initializing binding...");

                // Avvia l'associazione
                long t0 = System.currentTimeMillis();
                boolean success = false;
                try {
                    String r = executeCommand(CMD_BEGIN_ASSOCIATION)[0];
                    success = r.equals("OK;");
                } catch (Exception ex) {
                }
                while (!success && System.currentTimeMillis() - t0 < ASSOCIATION_TIMEOUT) {
                    try {
                        Thread.sleep(2000);
                        String r = executeCommand(CMD_BEGIN_ASSOCIATION)[0];
                        success = r.equals("OK;");
                    } catch (CommandException ex) {
                    }
                }
                if (!success) {
                    LogBridge.d("PlugBinding", "Failed command CMD_BEGIN_ASSOCIATION");

                    throw new CommandException("Error starting bind session");
                }

                // Attende che sia avviato il processo di associazione.
                LogBridge.d("PlugBinding", "Waiting current process PROCESS_ADD");

                t0 = System.currentTimeMillis();
                // A getState failure inside this loop is not retried. It propagates out as
                // CommandException.
                while (getState().getCurrentProcess() != RedCapState.PROCESS_ADD
                        && System.currentTimeMillis() - t0 < ASSOCIATION_TIMEOUT) {
                    Thread.sleep(2000);
                }
                // This fresh state query is needed because the loop may have ended on the timeout
                // rather than on the process change.
                if (getState().getCurrentProcess() != RedCapState.PROCESS_ADD) {
                    LogBridge.d("PlugBinding", "Filed to r process PROCESS_ADD.");
                    throw new CommandException("Error starting bind session");
                }

                LogBridge.d("PlugBinding", "Binding initialization OK.");

            } catch (InterruptedException ex) {
                Thread.currentThread().interrupt();
                throw new CommandException(ex);
            }

        }
    }

    /**
     * This returns false on timeout or on interrupt. Otherwise it returns true only when a further
     * state query reports BINDING_RESULT_OK. The interrupt is logged but not re-raised.
     */
    public boolean bindPlug() throws CommandException {
        synchronized (networkActionLock) {
            try {
                // Attende il completamento di GETDATA
                LogBridge.d("PlugBinding", "Starting binding...");
                long t0 = System.currentTimeMillis();
                while (getState().getCurrentProcess() != RedCapState.PROCESS_GETDATA
                        && System.currentTimeMillis() - t0 < ASSOCIATION_TIMEOUT) {
                    Thread.sleep(2000);
                }
                if (getState().getCurrentProcess() != RedCapState.PROCESS_GETDATA) {
                    LogBridge.d("PlugBinding", "Failed to activate state PROCESS_GETDATA.");
                    return false;
                }

                LogBridge.d("PlugBinding", "Binding ok.");

                // This is the third separate STS query after the loop, so the binding result comes
                // from a newer snapshot than the process check above.
                return getState().getBindingResult() == RedCapState.BINDING_RESULT_OK;
            } catch (InterruptedException ex) {
                LogBridge.d("PlugBinding", ex.getMessage());
            }
            return false;
        }
    }

    // ---------------------------------------------------------------------------------------------------- CLEAR ---
    public void clearNetwork() throws CommandException {
        synchronized (networkActionLock) {
            long t0 = System.currentTimeMillis();
            boolean success = false;
            try {
                String r = executeCommand(CMD_CLEAR_NETWORK)[0];
                success = r.equals("OK;");
            } catch (Exception ex) {
            }
            // Here the command is sent before the 2 second pause, and an interrupt during the
            // pause ends the method at once with a CommandException.
            while (!success && System.currentTimeMillis() - t0 < NETWORK_DESTROY_TIMEOUT) {
                try {
                    String r = executeCommand(CMD_CLEAR_NETWORK)[0];
                    success = r.equals("OK;");
                    Thread.sleep(2000);
                } catch (InterruptedException ex) {
                    Thread.currentThread().interrupt();
                    throw new CommandException(ex);
                } catch (Exception ex) {
                }
            }
            if (!success) {
                // When the command was never acknowledged within the timeout, a message-less
                // CommandException is thrown.
                throw new CommandException();
            }
            t0 = System.currentTimeMillis();
            // The last polled state is kept so the final check reuses it instead of sending one
            // more query.
            RedCapState lastRedCapState = getState();
            try {
                while (lastRedCapState.getNetworkState() != RedCapState.NETWORK_STATE_CREATED
                        && System.currentTimeMillis() - t0 < NETWORK_DESTROY_TIMEOUT) {
                    Thread.sleep(2000);
                    lastRedCapState = getState();
                }
            } catch (InterruptedException ex) {
                // In this wait, unlike the loop above, the interrupt flag is not restored and only
                // the message is kept.
                throw new CommandException(ex.getMessage());
            }

            if (lastRedCapState.getNetworkState() != RedCapState.NETWORK_STATE_CREATED) {
                throw new CommandException("Network not created");
            }
        }
    }

    // ------------------------------------------------------------------------------------------------------- STS ---
    public RedCapState getState() throws CommandException {
        String[] stsResponse = executeCommand(CMD_GET_STATE);
        if (stsResponse.length != 1) {
            throw new CommandException("Invalid response");
        }
        try {
            return RedCapState.fromRawString(stsResponse[0]);
        } catch (InvalidFormatException ex) {
            throw new CommandException(ex);
        }
    }

    public void setSwitchDeviceAutoSettings(SwitchDevice device, AutoSettings autoSettings) throws CommandException {
        // The data is "id 1 1 actThreshold actDelay deactThreshold deactDelay minRuntime".
        // Thresholds are divided by 10 with truncation and negated when their type is 0. For
        // example, id 3, type 0 and threshold 1505 start the string "3 1 1 -150".
        String data = device.getId() + " 1 1";
        if (autoSettings.activationType == 0) {
            data += " " + (-autoSettings.activationThreshold / 10);
        } else {
            data += " " + (autoSettings.activationThreshold / 10);
        }
        data += " " + autoSettings.activationDelay;

        if (autoSettings.deactivationType == 0) {
            data += " " + (-autoSettings.deactivationThreshold / 10);
        } else {
            data += " " + (autoSettings.deactivationThreshold / 10);
        }
        data += " " + autoSettings.deactivationDelay;
        data += " " + autoSettings.minRuntimeDuration;

        String[] result = executeCommand(CMD_SET_MODE, data);
        if (result.length != 1) {
            throw new CommandException("Invalid response");
        }
    }

    /**
     * The first reply line is split on ";". It holds 2 leading tokens, then for each day 48 hex
     * slot tokens followed by one skipped token. The last slot read is index 2 + 6×49 + 47 = 343,
     * which is why exactly 344 tokens are required.
     */
    public RelayWeeklyScheduling getPlugWeeklyScheduling(int id) throws CommandException, InvalidSchedulingException, InvalidTimeException {
        String[] raw = executeCommand(CMD_GET_TIMER, String.valueOf(id));
        String[] tokens = raw[0].split(";");
        if (tokens.length != 344) {
            throw new CommandException("Invalid tokens");
        }
        RelayWeeklyScheduling weeklyScheduling = new RelayWeeklyScheduling();
        int i = 2; // Skip the two leading tokens
        for (int day = 0; day < 7; day++) {
            RelayDailyScheduling scheduling = new RelayDailyScheduling(day);
            for (int interval = 0; interval < 48; interval++) {
                // This uses 48 slots of 30, so slot 0 spans 0–30 and slot 47 spans 1410–1440.
                int time = interval * 30;
                // The "0x" prefix makes Integer.decode read the token as hexadecimal, e.g. "1F"
                // gives 31.
                RelayScheduleAction action = new RelayScheduleAction(Integer.decode("0x" + tokens[i]));
                scheduling.addSchedule(new RelaySchedule(time, time + 30, action));
                i++;
            }
            weeklyScheduling.set(scheduling);
            i++;	// Skip to the next day
        }
        return weeklyScheduling;
    }

    public void setPlugDailyScheduling(int id, RelayDailyScheduling scheduling) throws CommandException, InvalidSchedulingException, InvalidTimeException {
        // The data is "id day tokens", where the day is the RelayDailyScheduling's own day index.
        // Only the reply line count is checked, not its content.
        String[] timer = executeCommand(CMD_SET_TIMER, String.valueOf(id) + " " + String.valueOf(scheduling.getDayOfTheWeek()) + " " +
                scheduling.getCommandTextTokens());
        if (timer.length != 1) {
            throw new CommandException("Invalid tokens");
        }
    }

    public String[] executeCommand(String command) throws CommandException {
        return executeCommand(command, null);
    }

    public String[] executeCommand(String command, String data) throws CommandException {
        synchronized (RedCap.class) {
            try {
                if (data != null && !data.equals(""))
                    command = command + " " + data;

                String response = device.executeCommand(command);
                if (response == null) {
                    throw new CommandException("Command response is null");
                }
                String[] cmdResponseLines = response.split("\\r\\n");
                if (cmdResponseLines.length < 3) {
                    throw new CommandException("Bad command response: " + response);
                }
                String result[] = new String[cmdResponseLines.length - 3];
                for (int i = 1; i < cmdResponseLines.length - 2; i++) {
                    result[i - 1] = cmdResponseLines[i];
                }
                return result;
            } catch (Exception Ex) {
                throw new CommandException(Ex);
            }
        }
    }


    /**
     * This serialises the cached array without querying the module. Every device goes into
     * "plugs", but total_power sums only Plug instances. The method returns null if building the
     * JSON throws.
     */
    public JSONObject getJSON() {
        try {
            JSONObject redCap = new JSONObject();
            JSONArray jArr = new JSONArray();
            JSONArray remoteTcsArray = new JSONArray();
            int total_power = 0;
            if (switchDevices != null) {
                for (SwitchDevice switchDevice : switchDevices) {
                    jArr.put(switchDevice.getJSON());
                    if (switchDevice instanceof Plug)
                        total_power += ((Plug) switchDevice).getPower();
                }
            }
            redCap.put("total_power", total_power);
            redCap.put("plugs", jArr);

            redCap.put("remote_tcs", remoteTcsArray);
            return redCap;
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * The constants are ordered from no signal to best.
     */
    public enum SignalQuality {
        OFF,
        NOT_CONNECTED,
        LOW, MEDIUM, HIGH
    }

    public void removeDevice(int deviceId) throws CommandException {
        // Success means any reply line contains ";OK;". A reply with no such line, including an
        // empty one, throws CommandException.
        String[] raw = executeCommand(String.format(Locale.US, CMD_DELETE_DEVICE, deviceId));
        boolean deleted = false;
        for (String s : raw) {
            if (s.contains(";OK;")) {
                deleted = true;
                break;
            }
        }
        if (!deleted)
            throw new CommandException("Error");
    }

    /**
     * The online flag is checked first, so an offline device is NOT_CONNECTED whatever its rssi.
     * Online, -70 gives HIGH, -75 gives MEDIUM and -85 gives LOW.
     */
    public static SignalQuality getSignalQuality(boolean isOnline, int rssi) {
        if (isOnline) {
            if (rssi >= RSSI_THRESHOLD_0) {
                return SignalQuality.HIGH;
            } else if (rssi < RSSI_THRESHOLD_0 && rssi >= RSSI_THRESHOLD_1) {
                return SignalQuality.MEDIUM;
            } else {
                return SignalQuality.LOW;
            }
        } else {
            return SignalQuality.NOT_CONNECTED;
        }
    }

}
