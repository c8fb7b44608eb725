/*
 * Parses the one-line STS reply of the RedCap module into twelve integer-based fields and exposes
 * them through getters. RedCap polls these snapshots while binding (current process, binding
 * result) and while clearing the network (network state). The constants name the codes those
 * fields are compared against.
 */
package it.resis.elios4you.framework.devices.redcap;

import it.resis.elios4you.framework.devices.InvalidFormatException;

public class RedCapState {
    /**
     * These codes are compared with field 3 (currentProcess). RedCap waits for PROCESS_ADD during
     * initializeBinding and for PROCESS_GETDATA during bindPlug.
     */
    public static final int PROCESS_GW = 1;
    public static final int PROCESS_RTS = 2;
    public static final int PROCESS_AGS = 3;
    public static final int PROCESS_ADD = 4;
    public static final int PROCESS_666 = 5;
    public static final int PROCESS_GETDATA = 6;
    public static final int PROCESS_DISASSOC = 7;
    public static final int PROCESS_NWK = 8;


    /**
     * These codes are compared with field 4 (currentState). STATE_START is the one used by
     * canStartNewProcess and associationStarted.
     */
    public static final int STATE_GW_FIRMWARE = 1;
    public static final int STATE_GW_MAC = 2;
    public static final int STATE_NWK_LEAVE = 3;
    public static final int STATE_NWK_CREATE = 4;
    public static final int STATE_DBR_ASSOC = 5;
    public static final int STATE_ATC_CLEAR = 6;
    public static final int STATE_START = 0;


    /**
     * bindPlug compares field 5 against BINDING_RESULT_OK.
     */
    public static final int BINDING_RESULT_OK = 1;
    public static final int BINFING_RESULT_FAILED = 0;

    /**
     * clearNetwork waits until field 2 equals this value.
     */
    public static final int NETWORK_STATE_CREATED = 1;

    /**
     * The reply must split into exactly 12 values. split drops trailing empty strings, so
     * "1;1;1;6;0;1;10;9;0;0;0;2;" counts as 12. Fields 0 and 1 are true only when they equal 1. A
     * non-integer value becomes InvalidFormatException.
     */
    public static RedCapState fromRawString(String rawString) throws InvalidFormatException {
        if (rawString == null)
            throw new InvalidFormatException();
        RedCapState state = new RedCapState();
        String[] values = rawString.split(";");
        if (values.length != 12)
            throw new InvalidFormatException();
        try {
            state.enabled = (Integer.parseInt(values[0]) == 1);
            state.online = (Integer.parseInt(values[1]) == 1);
            state.networkState = Integer.parseInt(values[2]);
            state.currentProcess = Integer.parseInt(values[3]);
            state.currentState = Integer.parseInt(values[4]);
            state.bindingResult = Integer.parseInt(values[5]);
            state.sentPacketCount = Integer.parseInt(values[6]);
            state.receivedPacketCount = Integer.parseInt(values[7]);
            state.resetCount = Integer.parseInt(values[8]);
            state.rxTimeoutCount = Integer.parseInt(values[9]);
            state.errorCount = Integer.parseInt(values[10]);
            state.configuredPlugCount = Integer.parseInt(values[11]);
            return state;
        } catch (NumberFormatException ex) {
            throw new InvalidFormatException(ex);
        }
    }

    /**
     * These fields are assigned only in fromRawString, and the class has no setters.
     */
    private boolean enabled;
    private boolean online;
    private int networkState;
    private int currentProcess;
    private int currentState;
    private int bindingResult;
    private int sentPacketCount;
    private int receivedPacketCount;
    private int resetCount;
    private int rxTimeoutCount;
    private int errorCount;
    private int configuredPlugCount;

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isOnline() {
        return online;
    }

    public int getNetworkState() {
        return networkState;
    }

    public int getCurrentProcess() {
        return currentProcess;
    }

    public int getCurrentState() {
        return currentState;
    }

    public int getBindingResult() {
        return bindingResult;
    }

    public int getSentPacketCount() {
        return sentPacketCount;
    }

    public int getReceivedPacketCount() {
        return receivedPacketCount;
    }

    public int getResetCount() {
        return resetCount;
    }

    public int getRxTimeoutCount() {
        return rxTimeoutCount;
    }

    public int getErrorCount() {
        return errorCount;
    }

    public int getPlugCount() {
        return configuredPlugCount;
    }

    public boolean canStartNewProcess() {
        // This is true when the module is back at the start step while the get-data process is
        // current.
        return this.getCurrentState() == STATE_START && this.getCurrentProcess() == RedCapState.PROCESS_GETDATA;
    }

    public boolean associationStarted() {
        // This is true when the module is at the start step with the add process current.
        return this.getCurrentState() == STATE_START && this.getCurrentProcess() == RedCapState.PROCESS_ADD;
    }
}
