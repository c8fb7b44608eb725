/*
 * Represents a RedCap smart plug with power and energy readings added to the switch device state.
 * fromRaw builds a plug's configuration from an 11-field semicolon line. updateRuntimeDataFromRaw
 * finds the plug's line among a batch of runtime lines by id and copies scheduler mode, online
 * flag, state, power, energy and RSSI into it. getJSON adds these fields to the superclass JSON.
 */
package it.resis.elios4you.framework.devices.redcap;

import android.content.Context;

import it.resis.elios4you.R;
import it.resis.elios4you.framework.devices.InvalidFormatException;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class Plug extends SwitchDevice {

	private long energy;
	private int power;

	public Plug(RedCap parentRedCap) {
		super(parentRedCap);
		kindId = 1;
	}

	public Plug(JSONObject jsonObj) throws JSONException {
		super(jsonObj);
		parseJson(jsonObj);
		kindId = 1;
	}

	public Plug(RedCap parentRedCap, JSONObject jsonObj) throws JSONException {
		super(parentRedCap, jsonObj);
		parseJson(jsonObj);
		kindId = 1;
	}

	@Override
	protected void parseJson(JSONObject jsonObj) throws JSONException {
		super.parseJson(jsonObj);
		energy = jsonObj.getInt("energy");
		power = jsonObj.getInt("power");
	}

	@Override
	public String toString () {
		return "Plug {" + ", id:" + String.valueOf(id) + ", online:" + String.valueOf(online) + ", state:" + String.valueOf(state)
		+ ", mode:" + String.valueOf(mode) + ", power:" + String.valueOf(power) + ", rssi:" + String.valueOf(rssi) + "}"; 
	}

	@Override
	public String getDeviceTypeName(Context context) {
		return context.getString(R.string.redcap_plug).toUpperCase();
	}

	public int getPower() {
		return power;
	}

	public long getEnergy() {
		return energy;
	}

	@Override
	public void parseRawLine(String[] args) throws InvalidFormatException {
		super.parseRawLine(args);
		power = Integer.parseInt(args[6]);
		energy = Long.parseLong(args[7]);
	}

	@Override
	public JSONObject getJSON () {

		try {

			JSONObject jsonObj = super.getJSON();

			jsonObj.put("energy", getEnergy());
			jsonObj.put("label", getLabel());
			jsonObj.put("mode", getMode());
			jsonObj.put("schedulerMode", getSchedulerMode());
			jsonObj.put("power", getPower());
			jsonObj.put("state", getState());

			return jsonObj;
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}

	}

	/**
	 * Each element splits on ';' into id (1), scheduler mode (3), online (4, where 1 means
	 * online), state (5), power (6), energy (7) and RSSI (8). Only the first matching line is
	 * applied, and a plug with no matching line is left unchanged.
	 */
	public static void updateRuntimeDataFromRaw(String[] args, Plug plug) throws InvalidFormatException {

		if (args == null) {
			throw new InvalidFormatException();
		}

		ArrayList<String> arrayList = new ArrayList<>(Arrays.asList(args));

		for (String plugData : arrayList) {
			String[] pd = plugData.split(";");
			if (Integer.parseInt(pd[1]) == plug.getId()) {
				plug.schedulerMode = Integer.parseInt(pd[3]);
				// A scheduler mode of 15 is stored as 0.
				if (plug.schedulerMode == 15) {
					plug.schedulerMode = 0;
				}
				plug.online = (Integer.parseInt(pd[4]) == 1);
				plug.state = Integer.parseInt(pd[5]);
				plug.power =  Integer.parseInt(pd[6]);
				plug.energy = Long.parseLong(pd[7]);
				plug.rssi = Integer.parseInt(pd[8]);
				// Removal happens on the local copy and is followed straight away by break, which
				// avoids a ConcurrentModificationException from the enhanced for loop; the
				// caller's array is not touched.
				arrayList.remove(plugData);
				break;
			}
		}		
	}
	
	public static Plug fromRaw(String rawLine, RedCap parent) throws InvalidFormatException {

		if (rawLine == null) {
			throw new InvalidFormatException();
		}

		Plug plug = new Plug(parent);
		// The -1 limit keeps trailing empty fields, so an empty last field still counts toward 11.
		// Example: "x;3;1;2;-50;10;20;30;60;Lamp;" splits into 11 fields.
		String[] args = rawLine.split(";", -1);

		if (args.length != 11) {
			throw new InvalidFormatException();
		}

		try {
			plug.id = Integer.parseInt(args[1]);
			plug.mode = Integer.parseInt(args[2]);
			plug.priority = Integer.parseInt(args[3]);
			// Fields 4 and 6 are multiplied by 10 before AutoSettings folds their sign into the
			// type. For example, -50 becomes an activation threshold of 500 with the intaken type.
			plug.autoSettings = new AutoSettings(Integer.parseInt(args[4])*10, Integer.parseInt(args[5]), Integer.parseInt(args[6])*10,
					Integer.parseInt(args[7]), Integer.parseInt(args[8]));
			plug.label = args[9];
		} catch (NumberFormatException e) {
			throw new InvalidFormatException(e);
		}

		return plug;
	}

}
