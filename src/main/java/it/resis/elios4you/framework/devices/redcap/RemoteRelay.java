/*
 * Models a remote relay, a switch device of kind 0x05, built either from a RedCap link or restored
 * from JSON, and written back out as JSON. Its live values come from raw status lines.
 * updateRuntimeDataFromRaw picks the line whose id matches this relay and refreshes the scheduler
 * mode, online flag, load state and RSSI. Label and mode keep whatever was last parsed elsewhere.
 */
package it.resis.elios4you.framework.devices.redcap;

import android.content.Context;

import it.resis.elios4you.R;
import it.resis.elios4you.framework.devices.InvalidFormatException;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class RemoteRelay extends SwitchDevice {

    // Raw line fields read at runtime
    //
    // Position Description                 Variable in program
    // 1        Device id                   id
    // 3        Scheduler mode              schedulerMode (0xf is read as 0)
    // 4        Status                      online (1 = online)
    // 5        Current loads state         state
    // 8        RSSI value                  rssi

    public RemoteRelay(RedCap redCap) {
        super(redCap);
        kindId = 0x05;
    }

    public RemoteRelay(JSONObject jObj) throws JSONException {
        super(jObj);
        parseJson(jObj);
        // kindId is assigned after parseJson, so it ends as 0x05 whatever the superclass
        // constructor or parseJson set.
        kindId = 0x05;
    }

    public String toString()
    {
        return "RemoteRelay {, id:" + String.valueOf(id) +
        		", online:" + String.valueOf(online) + 
        		", state:" + String.valueOf(state) +
        		", mode:" + String.valueOf(mode) +
        		", rssi:" + String.valueOf(rssi) +
        		"}";
    }

    @Override
    public JSONObject getJSON() {
        JSONObject jObj;
        try {
            jObj = super.getJSON();
            jObj.put("label", this.getLabel());
            jObj.put("mode", this.getMode());
            jObj.put("schedulerMode", this.getSchedulerMode());
            jObj.put("state", this.getState());
            return jObj;
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }
        // Reached only when a put fails, so callers get null instead of a partial object.
        return null;
    }

    public static void updateRuntimeDataFromRaw(String[] rawData, RemoteRelay rr)
            throws InvalidFormatException {
        // Only a null array is rejected as InvalidFormatException. An array with no line for this
        // id leaves the relay unchanged.
        if(rawData == null)
            throw new InvalidFormatException();
        
        ArrayList<String> lines = new ArrayList<String>(Arrays.asList(rawData));
        
        for(String line: lines)
        {
            // A line with fewer than nine fields throws ArrayIndexOutOfBoundsException, and a
            // non-numeric field throws NumberFormatException; neither becomes
            // InvalidFormatException.
            String[] fields = line.split(";");
            int id = Integer.parseInt(fields[1]);           
            
            if(id != rr.getId())
                continue;
            
            rr.schedulerMode = Integer.parseInt(fields[3]);
            if (rr.schedulerMode == 0xf) rr.schedulerMode = 0;
            
            rr.online = Integer.parseInt(fields[4]) == 1 ? true : false;

            rr.state = Integer.parseInt(fields[5]);
            rr.rssi = Integer.parseInt(fields[8]);
            
            lines.remove(line);
            // Only the first line with a matching id is applied; later lines with the same id are
            // ignored.
            break;
        }
    }

    @Override
    public String getDeviceTypeName(Context context) {
        // The resource string is upper-cased with the default locale.
        return context.getString(R.string.redcap_remote_relay).toUpperCase();
    }
}
