/*
 * Represents a RedCap power reducer whose kind is set to the power-reducer constant in every
 * constructor. It adds no fields of its own. Its list text combines the device id with the online
 * flag and RSSI read from fixed keys in the shared "status" data set.
 */
package it.resis.elios4you.framework.devices.redcap;

import android.content.Context;

import it.resis.elios4you.R;
import it.resis.elios4you.framework.data.DataSet;
import it.resis.elios4you.framework.datacollector.IDataSetCollector;
import it.resis.elios4you.framework.devices.InvalidFormatException;
import it.resis.elios4you.framework.remotedevice.DeviceManager;

import org.json.JSONException;
import org.json.JSONObject;

public class PowerReducer extends RedCapDevice {

	public PowerReducer(RedCap parentRedCap) {
		super(parentRedCap);
		// kindId is set after the super constructor, so this kind always wins.
		kindId = RedCapDevice.DEVICE_KIND_POWER_REDUCER_HA;
	}

	public PowerReducer(JSONObject jsonObj) throws JSONException {
		super(jsonObj);
		parseJson(jsonObj);
		kindId = RedCapDevice.DEVICE_KIND_POWER_REDUCER_HA;
	}

	public PowerReducer(RedCap parentRedCap, JSONObject jsonObj) throws JSONException {
		super(parentRedCap, jsonObj);
		kindId = RedCapDevice.DEVICE_KIND_POWER_REDUCER_HA;
	}

	@Override
	protected void parseJson(JSONObject jsonObj) throws JSONException {
		super.parseJson(jsonObj);
	}

	@Override
	public void parseRawLine(String[] args) throws InvalidFormatException {
		super.parseRawLine(args);
	}

	@Override
	public String getListItemText(Context context) {
		String itemText;
		// Unlike the energy meter, this does no slot lookup and has no catch block, so any
		// exception from the collector or the data set reaches the caller.
		itemText = context.getString(R.string.redcap_power_reducer).toUpperCase();
		itemText += "\n";
		itemText += String.format("Id: %d, ", getId());
		IDataSetCollector collector = (IDataSetCollector) DeviceManager.getRemoteDevice().getDataCollector("status");
		DataSet dataSet = collector.getDataSet();
		if (dataSet.getBoolean("power_reducer_online")) {
			itemText += "rssi: " + dataSet.getInt("power_reducer_rssi") + "dB"; 
		} else {
			itemText += "OFFLINE";
		}
		return itemText;
	}

}
