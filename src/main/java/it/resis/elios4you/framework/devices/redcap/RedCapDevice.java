/*
 * Holds the state shared by devices on the RedCap network: id, kind code, online flag, RSSI and a
 * list index. The values come either from a JSON object, which supplies only id, rssi and online,
 * or from an 11-field semicolon-separated raw line. They are written back out as JSON, list text,
 * a debug string and a signal level derived through RedCap's RSSI thresholds.
 */
package it.resis.elios4you.framework.devices.redcap;

import android.content.Context;

import it.resis.elios4you.R;
import it.resis.elios4you.framework.devices.InvalidFormatException;

import org.json.JSONException;
import org.json.JSONObject;

public class RedCapDevice {
    /**
     * These kind codes are matched against kindId, for example in RedCap.updatePlugRuntimeData.
     * The DEVICE_KIND_* constants carry the same numbers.
     */
    public static final int PLUG = 1;
    public static final int POWER_REDUCER = 2;
    public static final int REPEATER = 3;
    public static final int ENERGY_METER = 4;
    public static final int REMOTE_RELAY = 5;
    public static final int UNKNOWN = 255;

    public static final int DEVICE_KIND_PLUG_SWITCH = 1;
    public static final int DEVICE_KIND_POWER_REDUCER_HA = 2;
    public static final int DEVICE_KIND_REPEATER = 3;
    public static final int DEVICE_KIND_ENERGY_METER = 4;
    public static final int DEVICE_KIND_REMOTE_RELAY = 5;
    public static final int DEVICE_KIND_UNKNOWN = 255;

    /**
     * This stays null for objects built with the JSON-only constructor.
     */
    protected final RedCap redCap;

    /**
     * The index is set only through setIndex. Neither parser reads it, and getJSON writes it out.
     */
    protected int index;
    protected int id;
    protected int kindId;
    protected boolean online;
    protected int rssi;

    public RedCapDevice(RedCap redCap) {
        this.redCap = redCap;
    }

    /**
     * parseJson runs before redCap is assigned, so an override of parseJson sees a null redCap
     * here.
     */
    public RedCapDevice(JSONObject switchDeviceObj) throws JSONException {
        parseJson(switchDeviceObj);
        redCap = null;
    }

    /**
     * Only id, rssi and online are read here. kindId keeps its previous value, which is 0 on a new
     * object.
     */
    protected void parseJson(JSONObject jSwitchDevice) throws JSONException {
        id = jSwitchDevice.getInt("id");
        rssi = jSwitchDevice.getInt("rssi");
        online = jSwitchDevice.getBoolean("online");
    }

    public RedCapDevice(RedCap redCap, JSONObject switchDeviceObj) throws JSONException {
        this.redCap = redCap;
        parseJson(switchDeviceObj);
    }

    private static final String DEVHA_ITEM = "DEVHA";

    /**
     * The id comes from token 0 with "DEVHA" removed, so "DEVHA12" gives 12. Only tokens 0, 1, 4
     * and 8 are used. A non-numeric token throws NumberFormatException from parseInt.
     */
    public void parseRawLine(String[] tokens) throws InvalidFormatException {
        // 0 Handle
        // 1 Device type
        // 4 Online
        // 8 RSSI
        id = Integer.parseInt(tokens[0].replace(DEVHA_ITEM, ""));
        kindId = Integer.parseInt(tokens[1]);
        rssi = Integer.parseInt(tokens[8]);
        online = Integer.parseInt(tokens[4]) == 1;
    }

    public void parseRawLine(String raw) throws InvalidFormatException {
        if (raw == null)
            throw new InvalidFormatException();
        // The limit of -1 keeps trailing empty fields, so a line ending in ";" still yields all 11
        // tokens.
        String tokens[] = raw.split(";", -1);
        if (tokens.length != 11)
            throw new InvalidFormatException();
        parseRawLine(tokens);
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public int getId() {
        return id;
    }

    public int getRssi() {
        return rssi;
    }

    public boolean isOnline() {
        return online;
    }

    public int getKindId() {
        return kindId;
    }

    public String getListItemText(Context context) {
        // This produces text such as "ID: 7, " followed by the upper-cased redcap_device string
        // resource.
        return String.format("ID: %d, ", getId()) + context.getString(R.string.redcap_device).toUpperCase();
    }

    public JSONObject getJSON() {
        try {
            JSONObject plug = new JSONObject();
            plug.put("index", this.index);
            plug.put("id", this.id);
            plug.put("online", this.isOnline());
            plug.put("rssi", this.getRssi());
            return plug;
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        return null;
    }

    @Override
    public String toString() {
        return "Device {" +
                ", id:" + String.valueOf(this.id) +
                ", online:" + String.valueOf(this.online) +
                ", rssi:" + String.valueOf(this.rssi) +
                "}";
    }

    /**
     * Two devices are equal when their ids match. The other fields and the class are not compared.
     */
    @Override
    public boolean equals(Object obj) {
        RedCapDevice other = (RedCapDevice) obj;
        return other.getId() == this.getId();
    }

    /**
     * The result depends only on the online flag and rssi, through RedCap's thresholds.
     */
    public RedCap.SignalQuality getSignalLevel() {
        return RedCap.getSignalQuality(online, rssi);
    }
}
