/*
 * Represents a RedCap energy meter holding instant power and cumulative energy, read from a
 * semicolon-split raw line (fields 6 and 7) or from JSON, and written back to JSON. Its list text
 * and assignment check read the remote device's "status" data set. They scan slots 1 to 3 for a
 * taz_N_slot_id equal to this meter's id, then use that slot's type letter, online flag and RSSI.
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

import java.util.Locale;

public class EnergyMeter extends RedCapDevice {

	private int power;
	private long energy;

	public EnergyMeter(RedCap parentRedCap) {
		super(parentRedCap);
		// kindId is assigned after the superclass constructor, so 4 replaces whatever value the
		// superclass set.
		kindId = 4;
	}

	public EnergyMeter(JSONObject jsonObj) throws JSONException {
		super(jsonObj);
		kindId = 4;
	}

	public EnergyMeter(RedCap parentRedCap, JSONObject jsonObj) throws JSONException {
		super(parentRedCap, jsonObj);
		parseJson(jsonObj);
		kindId = 4;
	}

	@Override
	public void parseRawLine(String[] args) throws InvalidFormatException {
		super.parseRawLine(args);
		// Fields 6 and 7 carry power and energy; a non-numeric value surfaces as
		// NumberFormatException from these parses rather than InvalidFormatException.
		power = Integer.parseInt(args[6]);
		energy = Long.parseLong(args[7]);
	}

	@Override
	protected void parseJson(JSONObject jsonObj) throws JSONException {
		super.parseJson(jsonObj);
		// getInt reads energy as an int, which is then widened into the long field.
		energy = jsonObj.getInt("energy");
		power = jsonObj.getInt("power");
	}

	@Override
	public String getListItemText(Context context) {
		String itemText;
		try {
			// Starts from the uppercased title. For the first slot whose id matches, it appends
			// the bracketed type, a newline, the id and either the RSSI or OFFLINE. With no
			// matching slot only the title is returned, and any exception yields an empty string.
			itemText = context.getString(R.string.redcap_energy_meter).toUpperCase();
			IDataSetCollector collector = (IDataSetCollector) DeviceManager.getRemoteDevice().getDataCollector("status");
			DataSet dataSet = collector.getDataSet();
			for (int ts = 1; ts <= 3; ++ts) {
				String idTazKey = String.format("taz_%s_slot_id", ts);
				if (dataSet.contains(idTazKey)) {
					// Slot ids are stored as strings and parsed here, so a non-numeric id ends in
					// the catch block.
					int idTaz = Integer.valueOf(dataSet.getString(idTazKey)).intValue();
					if (idTaz == getId()) {
						itemText += " ";
						String tazType = dataSet.getString(String.format(Locale.US, "taz_%d_type", ts)).toUpperCase();
						// Letters P, C, S and A map to the production, consumed, exchanged and
						// storage labels; N shows NONE, and E or any other letter shows ERROR.
						switch (tazType) {
						case "P":
							itemText += "(" + context.getString(R.string.ta_type_production) + ")";
							break;
						case "C":
							itemText += "(" + context.getString(R.string.ta_type_consumed) + ")";
							break;
						case "S":
							itemText += "(" + context.getString(R.string.ta_type_exchanged) + ")";
							break;
						case "A":
							itemText += "(" + context.getString(R.string.ta_type_storage) + ")";
							break;
						case "N":
							itemText += "(NONE)";
							break;
						case "E":
						default:
							itemText += "(ERROR)";							
						}
						itemText += "\n";

						itemText += String.format("Id: %d, ", getId());
						if (dataSet.getBoolean(String.format(Locale.US, "taz_%d_online", ts))) {
							itemText += "rssi: " + dataSet.getInt(String.format(Locale.US, "taz_%d_rssi", ts)) + "dB"; 
						} else {
							itemText += "OFFLINE";
						}
						// Leaves the loop at the first matching slot, so a meter listed in two
						// slots shows only the lower-numbered one.
						break;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			itemText = ""; 
		}		
		return itemText;
	}

	/**
	 * Returns true only when the first slot holding this id has type P, C, S or A. N, E, any other
	 * letter, no matching slot, or an exception all give false.
	 */
	public boolean isAssigned(Context ctx) {
		try {
			IDataSetCollector collector = (IDataSetCollector) DeviceManager.getRemoteDevice().getDataCollector("status");
			DataSet dataSet = collector.getDataSet();
			for (int ts = 1; ts <= 3; ++ts) {
				String idTazKey = String.format("taz_%s_slot_id", ts);
				if (dataSet.contains(idTazKey)) {
					int idTaz = Integer.valueOf(dataSet.getString(idTazKey)).intValue();
					if (idTaz == getId()) {
						String tazType = dataSet.getString(String.format(Locale.US, "taz_%d_type", ts)).toUpperCase();
						switch (tazType) {
						case "P":
						case "C":
						case "S":
						case "A":
							return true;
						case "N":
						case "E":
						default:
							return false;							
						}
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	@Override
	public JSONObject getJSON () {

		try {

			// Adds energy and power to the superclass JSON; a JSONException is printed and null is
			// returned.
			JSONObject jsonObj = super.getJSON();

			jsonObj.put("energy", getEnergy());
			jsonObj.put("power", getPower());

			return jsonObj;
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}

	}

	/**
	 * @return the power
	 */
	public int getPower() {
		return power;
	}

	/**
	 * @param power the power to set
	 */
	public void setPower(int power) {
		this.power = power;
	}

	/**
	 * @return the energy
	 */
	public long getEnergy() {
		return energy;
	}

	/**
	 * @param energy the energy to set
	 */
	public void setEnergy(long energy) {
		this.energy = energy;
	}



}
