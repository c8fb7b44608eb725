/*
 * Holds the switchable-load state for RedCap devices such as relays: mode, scheduler mode, load
 * state and label. This state is filled from a semicolon-split raw line or from JSON. Changes are
 * sent as text commands through the owning RedCap object: setLabel sends "@PLG LBL" and setCommand
 * sends "@PLG MODE", each with the device id and arguments. These commands do not touch the
 * fields, which change only when a raw line or JSON is parsed again.
 */
package it.resis.elios4you.framework.devices.redcap;

import android.content.Context;

import it.resis.elios4you.framework.devices.InvalidFormatException;
import it.resis.elios4you.framework.remotedevice.CommandException;

import org.json.JSONException;
import org.json.JSONObject;

public class SwitchDevice extends RedCapDevice {

    // Raw line fields
    //
    // Position Description                 Variable in program
    // 2        Kind                        mode
    // 3        Scheduler mode              schedulerMode (0xf is read as 0)
    // 5        Current loads state         state
    // 10       Label                       label (if absent, set to "")

    /**
     * MANUAL_ON
     */
    private final static int COMMAND_ON = 1;

    /**
     * MANUAL_OFF
     */
    private final static int COMMAND_OFF = 0;

    /**
     * TIMER_ON/OFF
     */
    private final static int COMMAND_TIMER = 3;

    /**
     * AUTO
     */
    private final static int COMMAND_AUTO = 2;

    public static final String TAG = "SwitchDevice";
    public static final int STATE_OFF = 0;
    public static final int STATE_ON = 1;
    public static final int MODE_MAN = 0;
    public static final int MODE_AUTO = 1;
    public static final int MODE_TIMER = 2;

    public static final int TIMER_MAN_OFF = 0;
    public static final int TIMER_MAN_ON = 1;
    public static final int TIMER_MAN_AUTO = 2;

    protected AutoSettings autoSettings;
    protected String label;
    protected int mode;
    protected int priority;
    protected int schedulerMode;
    protected int state;


    public SwitchDevice(RedCap redCap) {
        super(redCap);
    }

    public SwitchDevice(JSONObject jObj) throws JSONException {
        super(jObj);
    }

    public SwitchDevice(RedCap redCap, JSONObject jObj) throws JSONException {
        super(redCap, jObj);
    }

    public int getMode()
    {
        return this.mode;
    }

    public AutoSettings getAutoSettings()
    {
        return this.autoSettings;
    }

    public String getLabel()
    {
        return this.label;
    }

    public void setLabel(String newName) throws CommandException {
        String s;
        int l;

        try {
            // The name is trimmed, spaces become underscores, and it is cut to 10 characters, so "
            // Garden light A " is sent as "Garden_lig".
            s = newName.trim();
            s = s.replace(' ', '_');
            l = s.length();
            if (l > 10) {
                s = s.substring(0, 10);
            }
            redCap.executeCommand("@PLG LBL", id + " " + s);
        }
        catch (Exception e) {
            throw new CommandException(e);
        }
    }

    public int getSchedulerMode()
    {
        return schedulerMode;
    }

    public int getState()
    {
        return state;
    }

    @Override
    public void parseRawLine(String[] fields) throws InvalidFormatException {
        // The superclass reads the shared fields first. This method then needs at least six
        // fields, or it throws ArrayIndexOutOfBoundsException.
        super.parseRawLine(fields);

        mode = Integer.parseInt(fields[2]);

        schedulerMode = Integer.parseInt(fields[3]);
        if (schedulerMode == 0xf) schedulerMode = 0;

        state = Integer.parseInt(fields[5]);

        if (fields.length > 10)
            this.label = fields[10];
        else
            this.label = "";
    }

    public String getDeviceTypeName(Context context) {
        return TAG;
    }

    @Override
    public String getListItemText(Context context) {
        String text = getDeviceTypeName(context);

        // The label is appended in parentheses only when non-empty, giving for example
        // "SwitchDevice (Pump)". Subclasses change the prefix by overriding getDeviceTypeName.
        if (label != null && !label.isEmpty())
            text += " (" + label + ")";

        text += "\n";

        if (isOnline())
            text += String.format("Id: %d, rssi: %ddB", this.getId(), this.getRssi());
        else
            text += String.format("Id: %d, OFFLINE", this.getId());

        return text;
    }

    @Override
    protected void parseJson(JSONObject jObj) throws JSONException {
        super.parseJson(jObj);
        state = jObj.getInt("state");
        // All four keys are required; if one is missing, getInt or getString throws JSONException.
        label = jObj.getString("label");
        mode = jObj.getInt("mode");
        schedulerMode = jObj.getInt("schedulerMode");
    }

    public void setCommand(int command) throws CommandException {

        String[] responseData = null;

        // For device 7, command 0 sends "7 0 0", command 1 sends "7 0 1", command 2 sends "7 1"
        // and command 3 sends "7 2". Any other value sends nothing.
        switch(command)
        {
            case COMMAND_OFF:
                // Switch OFF
                responseData = redCap.executeCommand("@PLG MODE", 
                        this.getId() + " " + MODE_MAN + " " + TIMER_MAN_OFF);
                break;
    
            case COMMAND_ON:
                // Switch ON
                responseData = redCap.executeCommand("@PLG MODE",
                        this.getId() + " " + MODE_MAN + " " + TIMER_MAN_ON);
                break;
    
            case COMMAND_AUTO:
                // Auto
                responseData = redCap.executeCommand("@PLG MODE",
                        this.getId() + " " + MODE_AUTO);
                break;
    
            case COMMAND_TIMER:
                // Timer
                responseData = redCap.executeCommand("@PLG MODE",
                        this.getId() + " " + MODE_TIMER);
                break;
        }

        // A reply is accepted only when it has exactly one line. A null reply, which also follows
        // an unknown command, passes without error.
        if (responseData != null && responseData.length != 1) {
            throw new CommandException("Invalid response");
        }
    }

}
