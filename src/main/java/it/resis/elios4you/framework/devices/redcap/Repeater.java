/*
 * Represents a repeater node of kind 0x03 on the RedCap link and builds its two-line list entry:
 * the upper-cased type name, then the id with RSSI in dB, or the word OFFLINE.
 */
package it.resis.elios4you.framework.devices.redcap;

import android.content.Context;

import it.resis.elios4you.R;

import org.json.JSONException;
import org.json.JSONObject;

public class Repeater extends RedCapDevice {

    public Repeater(RedCap redCap) {
        super(redCap);
        kindId = 0x03;
    }

    public Repeater(JSONObject jObj) throws JSONException {
        super(jObj);
        parseJson(jObj);
        kindId = 0x03;
    }

    public Repeater(RedCap redCap, JSONObject jObj) throws JSONException {
        super(redCap, jObj);
        kindId = 0x03;
    }

    @Override
    public String getListItemText(Context context) {
        String text = context.getString(R.string.redcap_repeater).toUpperCase();
        text += "\n";

        // For id 4 at rssi -70, the second line is "Id: 4, rssi: -70dB".
        if (isOnline())
            text += String.format("Id: %d, rssi: %ddB", this.getId(), this.getRssi());
        else
            text += String.format("Id: %d, OFFLINE", this.getId());

        return text;
    }

}
