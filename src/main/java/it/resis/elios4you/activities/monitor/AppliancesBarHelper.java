/*
 * Builds and refreshes the appliance bar on the energy monitor screen. The bar has an energy meter
 * item, a relay item, a power reducer item and up to four plug slots. The constructor looks up
 * every view once and hides the optional items. update() reads the global demo flag and then
 * refreshes each item from the given DataSet. Each item shows only when both the device data and
 * the user's local settings allow it. Tapping the bar opens the device list screen.
 */
package it.resis.elios4you.activities.monitor;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.resis.elios4you.Elios4youApplication;
import it.resis.elios4you.R;
import it.resis.elios4you.framework.data.DataSet;
import it.resis.elios4you.framework.data.GlobalDataSet;
import it.resis.elios4you.framework.devices.redcap.RedCap;
import it.resis.elios4you.framework.svg.SvgCache;
import it.resis.elios4you.framework.widget.SvgImageView;

import org.json.JSONException;
import org.json.JSONObject;

public class AppliancesBarHelper {

	/**
	 * Patterns used by getFormattedPowerValue: values below 1000 are shown as whole watts, others
	 * as kilowatts with two decimals.
	 */
	static final String valueSmallMetric = "%.0f W";
	static final String valueLargeMetric = "%.2f kW";

	/**
	 * Refreshed from the global data set on each update(). When true, slot 1 and the relay get
	 * fixed icons and slot 1 shows a fixed 560 W.
	 */
	public boolean isDemoMode = false;

	// Activities & Layout Parameters
	private ActivityEnergyMonitor activity;
	private LinearLayout container;
	
	// bar items (container, icon, textview)
	private ViewGroup itemMeasureTA;
	private SvgImageView ivMeasureTA;
	private TextView tvMeasureTA;
	private SvgImageView ivMeasureTASignal;
	private ViewGroup itemRelay;
	private SvgImageView ivRelay;
	private TextView tvRelay;
	private ViewGroup itemPowerReducer;
	private SvgImageView ivPowerReducer;
	private TextView tvPowerReducer;
	
	/**
	 * Parallel slot arrays: index i links the container items[i], the icon ivPlugs[i] and the
	 * label tvPlugs[i]. The four slots are filled local plugs first, then wireless relays.
	 */
	private ViewGroup[] items;
	private SvgImageView[] ivPlugs;
	private TextView[] tvPlugs;

	/**
	 * Uses findViewById, so the activity's layout must already be inflated; otherwise the lookups
	 * return null and container.setClickable throws.
	 */
	public AppliancesBarHelper(ActivityEnergyMonitor activity) {
		this.activity = activity;
		this.container = (LinearLayout) activity.findViewById(R.id.appliances);
		// A click anywhere on the bar container opens the device list activity.
		container.setClickable(true);
		container.setOnClickListener(
			new View.OnClickListener()
			{
				@Override
				public void onClick(View view) {
					Intent intent = new Intent(activity.getBaseContext(), ActivityMonitorDeviceList.class);
					activity.startActivity(intent);
				}
			}
		);
        
        // Initialize TA bar items reference to framework controls
        itemMeasureTA = (ViewGroup) activity.findViewById(R.id.itemMeasureTA);
        ivMeasureTA = (SvgImageView) activity.findViewById(R.id.ivMeasureTA);
        tvMeasureTA = (TextView)activity.findViewById(R.id.tvMeasureTA);
        ivMeasureTASignal = (SvgImageView) activity.findViewById(R.id.ivMeasureTASignal);
        
        // Initialize RELAY bar items reference to framework controls
        itemRelay = (ViewGroup)activity.findViewById(R.id.itemRelay);
        ivRelay = (SvgImageView)activity.findViewById(R.id.cdRelay);
        tvRelay = (TextView)activity.findViewById(R.id.tvRelay);

        // Initialize POWER REDUCER bar items reference to framework controls        
        itemPowerReducer = (ViewGroup)activity.findViewById(R.id.itemPowerReducer);
        ivPowerReducer = (SvgImageView)activity.findViewById(R.id.cdPowerReducer);
        tvPowerReducer = (TextView)activity.findViewById(R.id.tvPowerReducer);
        
        // Initialize PLUGS bar items reference to framework controls
        items = new ViewGroup[4];
        items[0] = (ViewGroup) activity.findViewById(R.id.itemPlug1);
        items[1] = (ViewGroup) activity.findViewById(R.id.itemPlug2);
        items[2] = (ViewGroup) activity.findViewById(R.id.itemPlug3);
        items[3] = (ViewGroup) activity.findViewById(R.id.itemPlug4);
                
        ivPlugs = new SvgImageView[4];
        ivPlugs[0] = (SvgImageView) activity.findViewById(R.id.cdPlug1);
        ivPlugs[1] = (SvgImageView) activity.findViewById(R.id.cdPlug2);
        ivPlugs[2] = (SvgImageView) activity.findViewById(R.id.cdPlug3);
        ivPlugs[3] = (SvgImageView) activity.findViewById(R.id.cdPlug4);
        
        tvPlugs = new TextView[4];
        tvPlugs[0] = (TextView) activity.findViewById(R.id.tvPlug1);
        tvPlugs[1] = (TextView) activity.findViewById(R.id.tvPlug2);
        tvPlugs[2] = (TextView) activity.findViewById(R.id.tvPlug3);
        tvPlugs[3] = (TextView) activity.findViewById(R.id.tvPlug4);
        
        // Default hidden items
        itemRelay.setVisibility(View.GONE);
        itemPowerReducer.setVisibility(View.GONE);
        for (int i=0; i<ivPlugs.length; i++) {
        		items[i].setVisibility(View.GONE);
        }
		
	}
	
	public LinearLayout getContainer() {
		return this.container;
	}

	/**
	 * The demo flag is read first because the relay and plug updates consult isDemoMode. Each
	 * update method sets its own item's visibility independently.
	 */
	public void update(DataSet dataSet) {
		
		isDemoMode = GlobalDataSet.getInstance().getDataSet().getBoolean("demoMode");
		
		updatePowerReducerItem(dataSet);
		updateRelayItem(dataSet);
        updatePlugItems(dataSet);
		updateEnergyMeterItem(dataSet);
	}
	
	/**
	 * Looks only at local settings, not device data. The power reducer counts only when its bar
	 * entry is on and the detailed view is off, the same setting condition used in
	 * updatePowerReducerItem. The energy meter item is not considered.
	 */
	public boolean isSomethingVisible() {
		
		return (((Elios4youApplication.getInstance().getLocalSettings().getConsumptionBarPowerReducerVisible()) && !Elios4youApplication.getInstance().getLocalSettings().getDetailedPowerReducerVisible()) || 
				(Elios4youApplication.getInstance().getLocalSettings().getConsumptionBarRelayVisible()) || 
				(Elios4youApplication.getInstance().getLocalSettings().getConsumptionBarPlugsVisible()));
	}
	
	/**
	 * redcap_data holds a JSON string. Local plugs fill slots from 0, and wireless relays continue
	 * in the next free slot. Example: 2 plugs and 1 relay give slots 0 and 1 to the plugs and slot
	 * 2 to the relay, and slot 3 stays hidden. A JSONException is logged, and slots already set
	 * keep their state.
	 */
	private void updatePlugItems(DataSet dataSet) {
	    
		try {
		    	
		    	int plugIndex = 0;
			String redCapData = dataSet.getString("redcap_data");
		    JSONObject jsonRedCap = new JSONObject(redCapData);
		    boolean redCapEnabled = jsonRedCap.getBoolean("enabled");
		    
		    // hide all plug bar items
	        for (int i=0; i<ivPlugs.length; i++) {
	        		items[i].setVisibility(View.GONE);
	        }
	        
		    if (redCapEnabled && (jsonRedCap.getJSONArray("plugs").length() > 0) && Elios4youApplication.getInstance().getLocalSettings().getConsumptionBarPlugsVisible()) { // LOCAL PLUGS
				for (int i=0; i<jsonRedCap.getJSONArray("plugs").length(); i++) {
		    		JSONObject jsonPlug = jsonRedCap.getJSONArray("plugs").getJSONObject(i);
		    		int id = jsonPlug.getInt("id");
		    		
		    		// retrieve plug position/icon
		    		plugIndex = i;
			    items[plugIndex].setVisibility(View.VISIBLE);
			    String plugItemIcon = Elios4youApplication.getInstance().getLocalSettings().getRedCapPlugIcon(id);
			    // The icon name stored in settings for this plug id is resolved at runtime to the
			    // raw resource named "rc_item_" plus that name.
			    int pluIdentifier = activity.getResources().getIdentifier("rc_item_" + plugItemIcon, "raw", activity.getPackageName());
			    ivPlugs[plugIndex].setSvgResource(pluIdentifier);
			    if (isDemoMode && plugIndex == 1) ivPlugs[plugIndex].setSvgResource(R.raw.rc_ta_measure);
			    
			    // JSON States
			    int state = jsonPlug.getInt("state");
			    jsonPlug.getInt("mode");
			    int power = jsonPlug.getInt("power");
			    if (isDemoMode && plugIndex == 1) power = 560;
			    boolean isOnline = jsonPlug.getBoolean("online");

			    // Fill plug field elements
			    tvPlugs[plugIndex].setText(null);
				// State 0 turns the icon's white parts grey and shows OFF. Any other state turns
				// them yellow and shows the power. The tag records 0 or 1 on the icon view.
				if (state == 0) {
					ivPlugs[plugIndex].replaceColor(Color.WHITE, Color.rgb(0x80, 0x80, 0x80));
					tvPlugs[plugIndex].setText(activity.getText(R.string.state_off).toString().toUpperCase());
					ivPlugs[plugIndex].setTag(0);
				} else {
					ivPlugs[plugIndex].replaceColor(Color.WHITE, Color.YELLOW);
					tvPlugs[plugIndex].setText(getFormattedPowerValue(power));
					ivPlugs[plugIndex].setTag(1);
				}
				// Checked after the state branch so that offline overrides both the colour and the
				// text.
				if (!isOnline) {
					ivPlugs[plugIndex].replaceColor(Color.WHITE, Color.rgb(0xAA, 0x00, 0x00));
					tvPlugs[plugIndex].setText(activity.getText(R.string.offline).toString().toUpperCase());
				}
				// count of local plugs shown so far
				plugIndex++;
			}
	        } else plugIndex = 0;
	        
		    if (redCapEnabled && (jsonRedCap.getJSONArray("remote_relays").length() > 0) && Elios4youApplication.getInstance().getLocalSettings().getConsumptionBarPlugsVisible()) { // WIRELESS RELAYS
				// i walks slot positions, while i - plugIndex indexes remote_relays. Example: with
				// plugIndex 2, slot 2 reads remote_relays[0].
				for (int i=plugIndex; i<(jsonRedCap.getJSONArray("remote_relays").length() + plugIndex); i++) {
	            	JSONObject jsonPlug = jsonRedCap.getJSONArray("remote_relays").getJSONObject(i-plugIndex);
	    			int id = jsonPlug.getInt("id");
	    			
	    			// retrieve plug position/icon
	    			items[i].setVisibility(View.VISIBLE);
	    			String plugItemIcon = Elios4youApplication.getInstance().getLocalSettings().getRedCapPlugIcon(id);
	    			int pluIdentifier = activity.getResources().getIdentifier("rc_item_" + plugItemIcon, "raw", activity.getPackageName());
	    			ivPlugs[i].setSvgResource(pluIdentifier);
	    			if (isDemoMode && i == 1) ivPlugs[i].setSvgResource(R.raw.rc_ta_measure);
	    			
	    			// JSON States
	    			int state = jsonPlug.getInt("state");
	    			jsonPlug.getInt("mode");
	    			boolean isOnline = jsonPlug.getBoolean("online");

	    			// Fill plug field elements
	    			tvPlugs[i].setText(null);
	    			// Wireless relays show ON or OFF text instead of a power value.
	    			if (state == 0) {
	    				ivPlugs[i].replaceColor(Color.WHITE, Color.rgb(0x80, 0x80, 0x80));
	    				tvPlugs[i].setText(activity.getText(R.string.state_off).toString().toUpperCase());
		    			ivPlugs[i].setTag(0);
	    			} else {
	    				ivPlugs[i].replaceColor(Color.WHITE, Color.YELLOW);
	    				tvPlugs[i].setText(activity.getText(R.string.state_on).toString().toUpperCase());
		    			ivPlugs[i].setTag(1);
	    			}
	    			if (!isOnline) {
	    				ivPlugs[i].replaceColor(Color.WHITE, Color.rgb(0xAA, 0x00, 0x00));
	    				tvPlugs[i].setText(activity.getText(R.string.offline).toString().toUpperCase());
	    			}
			}
	        }

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The DisableRelayShow flag hides the item whatever the settings say. Otherwise the item shows
	 * only when the relay bar setting is on.
	 */
	private void updateRelayItem(DataSet dataSet) {
		final boolean disableShow = dataSet.getBoolean("DisableRelayShow");
		if (disableShow) {
			itemRelay.setVisibility(View.GONE);
			return;
		}
		int relay_state = dataSet.getInt("relay_state");
		final int relayMode = dataSet.getInt("relay_mode");
		int relaySsv = dataSet.getInt("relay_ssv");

	    	if (Elios4youApplication.getInstance().getLocalSettings().getConsumptionBarRelayVisible()) {
	    		itemRelay.setVisibility(View.VISIBLE);
	    		String relayItemIcon = Elios4youApplication.getInstance().getLocalSettings().getRelayIcon();
	    		// The relay icon name from settings is resolved at runtime to the raw resource
	    		// named "rc_item_" plus that name.
	    		int relayIdentifier = activity.getResources().getIdentifier("rc_item_" + relayItemIcon, "raw", activity.getPackageName());
	    		ivRelay.setSvgResource(relayIdentifier);
	    		
	    		if (isDemoMode) ivRelay.setSvgResource(R.raw.rc_item_switch);
			
			// relay_state sets the first colour and text. In mode 2, relay_ssv 0, 1 or 2 then
			// overrides them, and any other ssv value leaves the relay_state result.
			if (relay_state == 0) {
				ivRelay.replaceColor(Color.WHITE, Color.rgb(0x80, 0x80, 0x80));
				tvRelay.setText(activity.getText(R.string.state_off).toString().toUpperCase());
			} else {
				ivRelay.replaceColor(Color.WHITE, Color.YELLOW);
				tvRelay.setText(activity.getText(R.string.state_on).toString().toUpperCase());
			}
			if (relayMode == 2 ) {
				switch (relaySsv) {
				case 0:
					ivRelay.replaceColor(Color.WHITE, Color.rgb(0x80, 0x80, 0x80));
					tvRelay.setText(activity.getText(R.string.state_off).toString().toUpperCase());
					break;
				case 1:
					ivRelay.replaceColor(Color.WHITE, Color.YELLOW);
					tvRelay.setText(activity.getText(R.string.state_on).toString().toUpperCase());
					break;				
				case 2:
					ivRelay.replaceColor(Color.WHITE, Color.YELLOW);
					tvRelay.setText(activity.getText(R.string.state_on));
					break;
				default:
					break;  
				}
			}
	    } else itemRelay.setVisibility(View.GONE); // disabled / invisible by settings
	}
	
	private void updatePowerReducerItem(DataSet dataSet) {
		// The data value is in kilowatts and is scaled to watts. Example: 1.25 becomes 1250, shown
		// as "1.25 kW".
		final float consumedPower = dataSet.getFloat("consumedPowerByPowerReducer") * 1000;
	    	final boolean isEnabled = dataSet.getBoolean("power_reducer_enabled");
		int ssv = dataSet.getInt("power_reducer_ssv");

	    	// The item shows only when the reducer is enabled, its bar setting is on and the
	    	// detailed power reducer view is off.
	    	if (isEnabled && Elios4youApplication.getInstance().getLocalSettings().getConsumptionBarPowerReducerVisible() && !Elios4youApplication.getInstance().getLocalSettings().getDetailedPowerReducerVisible()) {

	    		itemPowerReducer.setVisibility(View.VISIBLE);
			// A boost_remaining of 0xFFFF with zero consumed power is shown as off. This check
			// comes before the boost flag, and ssv is consulted only when neither case matches.
			if (dataSet.getInt("power_reducer_boost_remaining") == 0xFFFF && consumedPower == 0) {
				ivPowerReducer.replaceColor(Color.WHITE, Color.rgb(0x80, 0x80, 0x80));
				tvPowerReducer.setText(activity.getText(R.string.power_reducer_state_off).toString().toUpperCase());

			} else if (dataSet.getBoolean("power_reducer_boost_active")) {
				ivPowerReducer.replaceColor(Color.WHITE, Color.YELLOW);
				tvPowerReducer.setText(activity.getText(R.string.power_reducer_state_boost).toString().toUpperCase());
			} else {
				switch (ssv) {
				case 0:
					ivPowerReducer.replaceColor(Color.WHITE, Color.rgb(0x80, 0x80, 0x80));
					tvPowerReducer.setText(activity.getText(R.string.power_reducer_state_off).toString().toUpperCase());
					break;
				case 1:
					ivPowerReducer.replaceColor(Color.WHITE, Color.YELLOW);
					tvPowerReducer.setText(activity.getText(R.string.power_reducer_state_boost).toString().toUpperCase());
					break;
				case 2:
					if(consumedPower==0) {
						ivPowerReducer.replaceColor(Color.WHITE, Color.rgb(0x80, 0x80, 0x80));
					} else {
						ivPowerReducer.replaceColor(Color.WHITE, Color.YELLOW);
						tvPowerReducer.setText(getFormattedPowerValue(consumedPower));
					}
					tvPowerReducer.setText(getFormattedPowerValue(consumedPower));
					break;
				default:
					break;

				}
			}
		} else itemPowerReducer.setVisibility(View.GONE); // disabled / invisible by settings
	}

	/**
	 * acc_ena above 0 marks the energy meter as installed. Any exception is logged, and views keep
	 * whatever was set before it.
	 */
	private void updateEnergyMeterItem(DataSet dataSet) {
		try {
			boolean isInstalledEnergeyMeter = (dataSet.getInt("acc_ena") > 0) ? true : false;
			if (isInstalledEnergeyMeter) {
				// set rssi signal strength icon
				if (dataSet.contains("taz_3_rssi")) {
					int rssi = dataSet.getInt("taz_3_rssi");
					boolean isOnline = dataSet.getBoolean("taz_3_online");
					// RedCap.getSignalQuality turns the online flag and RSSI into a level. Each
					// level picks its framed signal picture from SvgCache.
					switch(RedCap.getSignalQuality(isOnline, rssi)) {
		            case NOT_CONNECTED:
		            	ivMeasureTASignal.setImageDrawable(SvgCache.getSvgPictureDrawable(activity.getResources(), R.raw.signal_w_frame_not_connected));
		            	break;
		            case LOW:
		            	ivMeasureTASignal.setImageDrawable(SvgCache.getSvgPictureDrawable(activity.getResources(), R.raw.signal_w_frame_low));
		            	break;
		            case MEDIUM:
		            	ivMeasureTASignal.setImageDrawable(SvgCache.getSvgPictureDrawable(activity.getResources(), R.raw.signal_w_frame_medium));
		            	break;
		            case HIGH:
		            	ivMeasureTASignal.setImageDrawable(SvgCache.getSvgPictureDrawable(activity.getResources(), R.raw.signal_w_frame_high));
		            	break;
		            default:
		            	break;
		            }
					ivMeasureTASignal.setVisibility(View.VISIBLE);
				} else {
					ivMeasureTASignal.setVisibility(View.GONE);
				}
				itemMeasureTA.setVisibility(View.VISIBLE);
				// acc_power is scaled from kilowatts to watts before formatting.
				tvMeasureTA.setText(getFormattedPowerValue(dataSet.getFloat("acc_power") * 1000));
			} else {
				itemMeasureTA.setVisibility(View.GONE);
			}			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Math.abs lets negative values switch units too, so -1500 gives "-1.50 kW" and 850 gives "850
	 * W". The decimal separator follows the device's default locale.
	 */
	@SuppressLint("DefaultLocale")
	private static String getFormattedPowerValue(float value) {
		if (Math.abs(value) >= 1000)
			return String.format(valueLargeMetric, value / 1000);
		else
			return String.format(valueSmallMetric, value);
	}
    
}
