/*
 * Periodically writes the parent RedCap's JSON into the data set under redcap_data, with an
 * enabled flag added, and refreshes the RedCap's devices first when it is enabled.
 */
package it.resis.elios4you.framework.devices.redcap;

import it.resis.elios4you.framework.data.DataSet;
import it.resis.elios4you.framework.datacollector.IDataSetUpdater;

import org.json.JSONObject;

public class DataSetUpdater implements IDataSetUpdater {

	private static final int REDCAP_PLUGS_UPDATE_INTERVAL = 5000;
	private RedCap redCap;
	private long plugStateTimeStamp = 0;
	
	public DataSetUpdater(RedCap redCap) {
		this.redCap = redCap;
	}
	
	@Override
	public void update(DataSet dataSet) {

		try {

			// The timestamp only advances on an enabled pass, so while the RedCap is disabled the
			// JSON is rewritten on every call; any exception is printed and swallowed.
			if (System.currentTimeMillis() - plugStateTimeStamp > REDCAP_PLUGS_UPDATE_INTERVAL) {
					
				JSONObject jsonRedcapData = redCap.getJSON();

				if(redCap.isEnabled()) {
					// get data from REDCAP and update device list
					redCap.update(false);
					jsonRedcapData.put("enabled", true);
					plugStateTimeStamp = System.currentTimeMillis();
				} else {
					jsonRedcapData.put("enabled", false);
				}
				
				dataSet.addProperty("redcap_data", jsonRedcapData.toString(0));

			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
