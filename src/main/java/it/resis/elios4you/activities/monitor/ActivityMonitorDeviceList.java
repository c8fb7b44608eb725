/*
 * Shows a live per-device power breakdown: the house total, the remainder not attributed to plugs
 * or the power reducer, the relay, the power reducer, up to four plug or remote relay slots and up
 * to three energy meters. onCreate binds the views and tags the plug and meter slots from the
 * "redcap_data" JSON. A self-restarting CountDownTimer then calls update, which re-reads the
 * "status" data set and refreshes every row. Tapping a row opens a context pop-up; the chosen
 * entry runs an AsyncTask that shows a progress dialog, sends a command or picks a screen to open,
 * and on failure offers a retry with a fresh task. onPause and onResume switch the collector
 * between SLOW and FAST polling and stop or start the timer.
 */
package it.resis.elios4you.activities.monitor;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;

import it.resis.elios4you.Elios4youApplication;
import it.resis.elios4you.R;
import it.resis.elios4you.activities.BaseActivity;
import it.resis.elios4you.activities.PopUpDialogHelper;
import it.resis.elios4you.activities.powerreducer.ActivityItemIcon;
import it.resis.elios4you.activities.powerreducer.ActivityPowerReducerBoost;
import it.resis.elios4you.activities.powerreducer.ActivityPowerReducerConfiguration;
import it.resis.elios4you.activities.powerreducer.ActivityPowerReducerWeeklyScheduler;
import it.resis.elios4you.activities.powerreducer.PowerReducerContextPopUpDialogHelper;
import it.resis.elios4you.activities.redcap.ActivityPlugAutoSettings;
import it.resis.elios4you.activities.redcap.ActivityPlugSettings;
import it.resis.elios4you.activities.redcap.ActivityPlugWeeklyScheduler;
import it.resis.elios4you.activities.redcap.PlugContextPopUpDialogHelper;
import it.resis.elios4you.activities.relay.ActivityRelaySettingsAuto;
import it.resis.elios4you.activities.relay.ActivityRelayWeeklyScheduler;
import it.resis.elios4you.activities.relay.RelayContextPopUpDialogHelper;
import it.resis.elios4you.framework.data.DataSet;
import it.resis.elios4you.framework.data.GlobalDataSet;
import it.resis.elios4you.framework.datacollector.DataCollector;
import it.resis.elios4you.framework.datacollector.IDataSetCollector;
import it.resis.elios4you.framework.devices.redcap.EnergyMeter;
import it.resis.elios4you.framework.devices.redcap.RedCap;
import it.resis.elios4you.framework.devices.redcap.SwitchDevice;
import it.resis.elios4you.framework.remotedevice.DeviceManager;
import it.resis.elios4you.framework.remotedevice.elios4you.CommandHelper;
import it.resis.elios4you.framework.widget.EnergyListItem;

import java.net.ConnectException;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActivityMonitorDeviceList extends BaseActivity {
	
	public static final String TAG = "ActivityConsumptionList";
	
	/**
	 * Compile-time switch: when false, setUpEnergyMeterItems and updateEnergyMeterItems are never
	 * called, so the meter rows keep the visibility the layout gives them.
	 */
	private static final boolean ENERGY_METER_ITEMS_VISIBLE = true;
	
	/**
	 * Length in milliseconds of one countdown of timerRefresh; onFinish restarts it, so refreshes
	 * repeat on this cycle.
	 */
	public static final int UPDATE_INTERVAL = 1000;
	
	/**
	 * Opaque ARGB icon tints: OFF for idle devices, ON when a device is on or drawing power,
	 * OFFLINE when it reports no link.
	 */
	public static final int ICON_TINT_OFF = 0xFF808080;
	public static final int ICON_TINT_ON = 0xFFFFFF00;
	public static final int ICON_TINT_OFFLINE = 0xFFAA0000;
	
	/**
	 * Status data set captured once in onCreate; the setup methods parse its "redcap_data", and
	 * click handlers read its "demo_mode" flag, while update fetches the data set again on every
	 * run.
	 */
	private DataSet dataSet;
	private EnergyListItem itemOthers;
	private EnergyListItem itemHouse;
	private EnergyListItem itemRelay;
	private EnergyListItem itemPowerReducer;
	/**
	 * Four shared slots: plugs fill indices from 0, and remote relays follow directly after the
	 * last plug.
	 */
	private EnergyListItem[] energyListItems;
	private RelayContextPopUpDialogHelper relayDialogHelper;
	private PlugContextPopUpDialogHelper plugPopUpDialogHelper;
	private PowerReducerContextPopUpDialogHelper powerReducerDialogHelper;
	private CountDownTimer timerRefresh;
	/**
	 * Progress dialog shared by the plug and power reducer tasks; each task's onPreExecute
	 * replaces it and onPostExecute cancels it.
	 */
	private ProgressDialog progressDialog;
	private EnergyListItem[] energyMeterItems;
	/**
	 * Read once from the global data set under "demoMode"; it hides the Others row and swaps in
	 * demo icons and values during updates.
	 */
	private boolean demoMode;
			
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);			
		setContentView(R.layout.activity_consumption_details);					
		setStatusBarTitle(getText(R.string.activity_monitor_consumption_details));			
		
		IDataSetCollector collector;
		// Must run before setUpPlugItems and setUpEnergyMeterItems, which parse this data set's
		// "redcap_data" string.
		collector = (IDataSetCollector) DeviceManager.getRemoteDevice().getDataCollector("status");
		dataSet = collector.getDataSet();
		
		itemHouse = (EnergyListItem) findViewById(R.id.itemHouse);
		itemOthers = (EnergyListItem) findViewById(R.id.itemOthers);
		
		//read demo mode from global data set
		demoMode = GlobalDataSet.getInstance().getDataSet().getBoolean("demoMode");
		
		// The Others row is hidden in demo mode, although update still writes its value.
		if (demoMode) {
			itemOthers.setVisibility(View.GONE);
		}
		
				
		initializePowerReducer();
		initializeRelay();
		
		// Each tick runs update, and onFinish starts the same countdown again, so refreshing
		// continues until onPause cancels it.
		timerRefresh = new CountDownTimer(UPDATE_INTERVAL, 1000) {
			
			@Override
			public void onTick(long millisUntilFinished) {
				update();
			}
			
			@Override
			public void onFinish() {				
				timerRefresh.start();
			}
		};		
		
		
		
		// Slots are tagged before the first update so that click listeners can read device ids;
		// update then fills titles, values and visibility.
		setUpPlugItems();
		if (ENERGY_METER_ITEMS_VISIBLE) {
			setUpEnergyMeterItems();	
		}
		
		
		// Immediate refresh, so the screen is filled before the first timer callback.
		update();
		
		timerRefresh.start();
		
		
	}

	@Override
	protected void onPause() {
		super.onPause();
		
		try {
			// Leaving the screen drops polling back to SLOW; a failure is only printed, so the
			// timer below is still cancelled.
			DeviceManager.getRemoteDevice().setUpdateSpeed(DataCollector.UpdateSpeed.SLOW);	
		} catch (Exception e) {
			
			e.printStackTrace();
		}
		

			
		timerRefresh.cancel();
		
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		try {
			
			// FAST polling while visible supplies new readings for the refresh cycle; the timer
			// restarts here because onPause cancelled it.
			DeviceManager.getRemoteDevice().setUpdateSpeed(DataCollector.UpdateSpeed.FAST);						
			
		} catch (Exception e) {			
			e.printStackTrace();
		}
		
		timerRefresh.start();
		

	}

	/**
	 * Starts ActivityEnergyMonitor explicitly and finishes this activity, instead of relying on
	 * the back stack.
	 */
	public void clickBack(View view) {
		startActivity(new Intent(this, ActivityEnergyMonitor.class));
		finish();
	}	
	
	/**
	 * One try block covers every step, so an exception in an earlier step, such as the relay
	 * update, skips the later power reducer, plug and meter updates for that tick. The exception
	 * is printed, and the skipped rows keep their previous contents.
	 */
	private void update() {
		try {									
			
			IDataSetCollector collector;
			collector = (IDataSetCollector) DeviceManager.getRemoteDevice().getDataCollector("status");
			DataSet dataSet = collector.getDataSet();			
			// consumedPower and consumedPowerByPowerReducer are scaled by 1000, while
			// total_plugs_power is used as read, so all three share the unit passed to
			// getFormattedPowerValue. Example: consumedPower 2.5, plugs 800 and reducer 0.3 give
			// 2500 - 800 - 300 = 1400, shown as 1.40 kW.
			float totalPowerW = dataSet.getFloat("consumedPower") * 1000;
			float totalPlugsPower = dataSet.getInt("total_plugs_power");
			float powerReducerPower = dataSet.getFloat("consumedPowerByPowerReducer") * 1000;
			float othersPower = totalPowerW - totalPlugsPower - powerReducerPower;
			
			// Clamp: when plugs and reducer together read higher than the total, Others shows 0 W
			// instead of a negative value.
			if (othersPower < 0) {
				othersPower = 0;
			}
			
			itemHouse.setValue(getFormattedPowerValue(totalPowerW));
			itemOthers.setValue(getFormattedPowerValue(othersPower));	
			
			updateRelayItem(dataSet);
						
			updatePowerReducerItem(dataSet);
			
			updateSwitchDeviceItems(dataSet);
			
			if (ENERGY_METER_ITEMS_VISIBLE) {
				updateEnergyMeterItems(dataSet);	
			}
					
		} catch (Exception e) {			
			e.printStackTrace();
		}		
	}

	/**
	 * Runs once from onCreate: hides the three meter rows and stores each meter's id and position
	 * as view tags, in JSON order. Visibility and values are set later by updateEnergyMeterItems.
	 */
	private void setUpEnergyMeterItems() {
		
		try {
			energyMeterItems = new EnergyListItem[3];
			
			energyMeterItems[0] = (EnergyListItem) findViewById(R.id.itemEnergyMeter1);
			energyMeterItems[1] = (EnergyListItem) findViewById(R.id.itemEnergyMeter2);
			energyMeterItems[2] = (EnergyListItem) findViewById(R.id.itemEnergyMeter3);
			
			for (EnergyListItem energyMeterItem : energyMeterItems) {
				
				if (energyMeterItem != null) {
					energyMeterItem.setVisibility(View.GONE);		
				}
			}
			
			JSONObject jsonObject = new JSONObject(dataSet.getString("redcap_data"));
			JSONArray jsonArray = jsonObject.getJSONArray("energy_meters");
			
			// Disabled RedCap data or an empty meter list leaves all rows hidden and nothing
			// tagged.
			if (!jsonObject.getBoolean("enabled") || jsonArray.length() == 0) {
				for (EnergyListItem energyListItem : energyMeterItems) {
					energyListItem.setVisibility(View.GONE);
				}	
				return;
			}
			
			// Meter i maps to row i. A fourth meter would index past the three-row array; the
			// resulting exception is caught below, after the first three rows are tagged.
			for (int i = 0; i < jsonArray.length(); i++) {	//loop through each energy meter					
				energyMeterItems[i].setTag(R.integer.tag_id, jsonArray.getJSONObject(i).getInt("id"));
				energyMeterItems[i].setTag(R.integer.tag_index, i);
			}
						
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Called on every refresh: it re-parses "redcap_data", hides all three rows, then shows one
	 * row per meter in JSON order. A meter that drops out of the list therefore also drops off the
	 * screen on the next tick.
	 */
	private void updateEnergyMeterItems(DataSet dataSet) {
		
		try {	
			
		
			
			JSONObject jsonObject = new JSONObject(dataSet.getString("redcap_data"));
			JSONArray jsonArray = jsonObject.getJSONArray("energy_meters");
			
			if (!jsonObject.getBoolean("enabled") || jsonArray.length() == 0) {
				for (EnergyListItem energyListItem : energyMeterItems) {
					energyListItem.setVisibility(View.GONE);
				}	
				return;
			}
			
			for (EnergyListItem energyListItem : energyMeterItems) {
				energyListItem.setVisibility(View.GONE);
			}										
			
			for (int i = 0; i < jsonArray.length(); i++) {	//loop through each energy meter
					
				JSONObject deviceJsonObject = jsonArray.getJSONObject(i);
				
				// The EnergyMeter is built directly from the meter's JSON object to read its
				// signal level, online flag and power.
				EnergyMeter device = new EnergyMeter(null, deviceJsonObject);
					
				EnergyListItem item = energyMeterItems[i];					
					
				item.setSignal(device.getSignalLevel());								
				item.setTitle("ENERGY METER");		
				item.setIcon(R.raw.rc_ta_measure);
					
				// Online meters show their power; offline meters show the offline state text, the
				// offline tint and an empty value.
				if (device.isOnline()) {
					item.setIconTint(ICON_TINT_ON);
					item.setValue(getFormattedPowerValue(device.getPower()));
				}
				else {
					item.setState(getString(R.string.offline).toUpperCase());
					item.setIconTint(ICON_TINT_OFFLINE);
					item.setValue("");
				}
					
				item.setVisibility(View.VISIBLE);						
				// Clears any updating indicator left on the row.
				item.setUpdating(false);								
			}
						
		} catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	/**
	 * Values of 1000 and above become kilowatts with two decimals, smaller ones whole watts.
	 * Example: 1234.5 gives 1.23 kW, and 999.6 gives 1000 W because %.0f rounds. String.format
	 * uses the default locale, so the decimal separator follows the device locale.
	 */
	@SuppressLint("DefaultLocale")
	public static String getFormattedPowerValue(float powerW) {
		
		String value;
		
		if (powerW >= 1000) {
			value = String.format("%.2f", powerW/1000) + " kW";
		} else {
			value = String.format("%.0f", powerW) +" W";
		}
		
		return value;
		
	}
	
	/**
	 * Wires the power reducer row: a tap shows the context pop-up, and a chosen entry dismisses it
	 * and passes the entry index to HandlePowerReducerContextMenuAction.
	 */
	private void initializePowerReducer() {
		
		itemPowerReducer = (EnergyListItem) findViewById(R.id.itemPowerReducer);
		
		powerReducerDialogHelper = new PowerReducerContextPopUpDialogHelper();
		powerReducerDialogHelper.setOnDialogClickListener(new PopUpDialogHelper.OnDialogClickListener() {

			@Override
			public void OnDialogClick(int index) {
				
				powerReducerDialogHelper.dismiss();
				
				//execute action
				new HandlePowerReducerContextMenuAction().execute(index);
				
			}
		});
		
		itemPowerReducer.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				powerReducerDialogHelper.show(ActivityMonitorDeviceList.this, R.layout.dialog_power_reducer_context);
			}
		});		
	}

	/**
	 * Renders the power reducer row. It is hidden when not enabled; otherwise the value and icon
	 * tint come from the boost state and the scheduler mode in power_reducer_ssv, and a load
	 * warning replaces the value with "--".
	 */
	private void updatePowerReducerItem(DataSet dataSet) {
		
		float valueW = dataSet.getFloat("consumedPowerByPowerReducer") * 1000;		
		boolean enabled = dataSet.getBoolean("power_reducer_enabled");
		int mode = dataSet.getInt("power_reducer_ssv");
		String state = getFormattedPowerValue(valueW);	
		
		if (!enabled) {
			itemPowerReducer.setVisibility(View.GONE);
			return;
		}
		
		//online/offline
		if (dataSet.getBoolean("power_reducer_is_wireless")) {
			
			// Signal bars are set only for a wireless reducer; a wired one keeps whatever signal
			// the item already shows.
			boolean online = dataSet.getBoolean("power_reducer_online");
			int rssi = dataSet.getInt("power_reducer_rssi");
			itemPowerReducer.setSignal(RedCap.getSignalQuality(online, rssi));
		}
		
		// 65535 in power_reducer_boost_remaining is the same 0xFFFF value the OFF selection sends
		// through setPowerReducerBoostRaw. Together with zero power, it shows the reducer as off
		// in manual mode, ahead of the boost and scheduler checks.
		if (dataSet.getInt("power_reducer_boost_remaining") == 65535 && valueW == 0) {
			state = getString(R.string.power_reducer_state_off);
			itemPowerReducer.setIconTint(ICON_TINT_OFF); 

			itemPowerReducer.setTimerVisible(false);
			itemPowerReducer.setState(getString(R.string.mode_manual).toUpperCase());
			
		} else if (dataSet.getBoolean("power_reducer_boost_active")) {
			// An active boost keeps the formatted power and appends the boost label in
			// parentheses.
			state = state + " (" + getString(R.string.power_reducer_state_boost) + ")";
			itemPowerReducer.setIconTint(ICON_TINT_ON); 
			itemPowerReducer.setState(getString(R.string.mode_manual).toUpperCase());
			itemPowerReducer.setTimerVisible(false);
		} else {
			itemPowerReducer.setTimerVisible(true);
			
			// The scheduler mode picks the state label: 0 off, 1 the boost label, 2 auto. In modes
			// 1 and 2 the tint follows whether power is drawn; any other value blanks the value
			// text.
			switch (mode) {
				case 0:
					state = getString(R.string.power_reducer_state_off);
					itemPowerReducer.setState(getString(R.string.power_reducer_state_off).toUpperCase());
					itemPowerReducer.setIconTint(ICON_TINT_OFF); 
					
					break;
				case 1:
					itemPowerReducer.setState(getString(R.string.power_reducer_state_boost).toUpperCase());
					
					if (valueW == 0) {
						itemPowerReducer.setIconTint(ICON_TINT_OFF); 
					} else {
						itemPowerReducer.setIconTint(ICON_TINT_ON); 
					}			
					break;
				case 2:
					itemPowerReducer.setState(getString(R.string.power_reducer_state_auto).toUpperCase());
					
					if (valueW == 0) {
						itemPowerReducer.setIconTint(ICON_TINT_OFF); 
					} else {
						itemPowerReducer.setIconTint(ICON_TINT_ON); 
					}				
					break;
				default:
					state = "";
					break;
			}				
		}		
		
		// A load warning overrides whatever value the branches above chose.
		if (dataSet.getBoolean("power_reducer_load_warning")) {
			state = "--";			
		}				
		
		// The title and icon come from local settings; a null description falls back to the
		// default string.
		String description = Elios4youApplication.getInstance().getLocalSettings().getPowerReducerDescription();
		
		if (description == null) {
			description = getString(R.string.activity_monitor_consumption_details_power_reducer);
		}
		
		String icon = Elios4youApplication.getInstance().getLocalSettings().getPowerReducerIcon();				
		// getIdentifier returns 0 when no raw resource named rc_item_ plus the stored icon name
		// exists.
		int drawableId = getResources().getIdentifier("rc_item_" + icon, "raw", getPackageName());				
		
		itemPowerReducer.setIcon(drawableId);	
		itemPowerReducer.setTitle(description.toUpperCase());
		itemPowerReducer.setValue(state);
		itemPowerReducer.setVisibility(View.VISIBLE);
	}

	/**
	 * Runs once from onCreate: hides the four slots, tags plugs and then remote relays with their
	 * device id and slot index, and installs the pop-up and tap listeners. Exceptions, including
	 * more devices than the four slots, are printed and stop the setup at that point.
	 */
	private void setUpPlugItems() {
		
		try {
			energyListItems = new EnergyListItem[4];
							
			energyListItems[0] = (EnergyListItem) findViewById(R.id.itemPlug1);				
			energyListItems[1] = (EnergyListItem) findViewById(R.id.itemPlug2);
			energyListItems[2] = (EnergyListItem) findViewById(R.id.itemPlug3);
			energyListItems[3] = (EnergyListItem) findViewById(R.id.itemPlug4);
			
			for (EnergyListItem energyListItem : energyListItems) {
				
				if (energyListItem != null) {
					energyListItem.setVisibility(View.GONE);	
				}
			}			
			
			JSONObject jsonObject = new JSONObject(dataSet.getString("redcap_data"));		
			
			boolean enabled = jsonObject.getBoolean("enabled");
			
			// Counts the plugs so that remote relays start in the next free slot.
			int tagIndex = 0;
			
			if (enabled && jsonObject.getJSONArray("plugs").length() > 0) {	
				
				
				for (int i = 0; i < jsonObject.getJSONArray("plugs").length(); i++) {	//loop through each plug				
					JSONObject deviceJsonObject = jsonObject.getJSONArray("plugs").getJSONObject(i);					
					energyListItems[i].setTag(R.integer.tag_id, deviceJsonObject.getInt("id"));
					energyListItems[i].setTag(R.integer.tag_index, i);
					
					tagIndex++;
				}		
				
				// The tap listeners read the plugPopUpDialogHelper field at tap time, so when
				// remote relays also exist, the helper created in the second block serves every
				// slot.
				plugPopUpDialogHelper = new PlugContextPopUpDialogHelper();
				plugPopUpDialogHelper.setOnDialogClickListener(new PlugContextPopUpDialogHelper.OnPlugDialogClickListener() {
					
					@Override
					public void OnPlugDialogClick(int plugId, int viewIndex, int index) {
						
						plugPopUpDialogHelper.dismiss();
						
						//execute action
						new HandlePlugContextMenuAction().execute(new PlugAction(plugId, viewIndex, index));						
					}
				});
						
				// Listeners go on all four slots, tagged or not; each tap copies the slot's id and
				// index tags into the helper before showing it.
				for (EnergyListItem energyListItem : energyListItems) {
					
					energyListItem.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {														
							plugPopUpDialogHelper.id = (Integer) v.getTag(R.integer.tag_id);
							plugPopUpDialogHelper.viewIndex = (Integer) v.getTag(R.integer.tag_index);
							plugPopUpDialogHelper.show(ActivityMonitorDeviceList.this, R.layout.dialog_plug_context);
						}
					});
				}											
								
			} 
			
			// This block runs independently of the plug block, so relays start at slot 0 when
			// there are no plugs.
			if (enabled && jsonObject.getJSONArray("remote_relays").length() > 0) {	
				
				
				// Remote relays fill the slots after the plugs. Their tag_index is the slot index
				// (i). With 2 plugs and 1 relay, the relay sits in slot 2 with tag_index
				// 2.
				for (int i = tagIndex; i < jsonObject.getJSONArray("remote_relays").length() + tagIndex; i++) {	//loop through each remote relay
										
					JSONObject deviceJsonObject = jsonObject.getJSONArray("remote_relays").getJSONObject(i - tagIndex);	
					
					energyListItems[i].setTag(R.integer.tag_id, deviceJsonObject.getInt("id"));
					energyListItems[i].setTag(R.integer.tag_index, i);
				}	
				
				plugPopUpDialogHelper = new PlugContextPopUpDialogHelper();
				plugPopUpDialogHelper.setOnDialogClickListener(new PlugContextPopUpDialogHelper.OnPlugDialogClickListener() {
					
					@Override
					public void OnPlugDialogClick(int plugId, int viewIndex, int index) {
						
						plugPopUpDialogHelper.dismiss();
						
						//execute action
						new HandlePlugContextMenuAction().execute(new PlugAction(plugId, viewIndex, index));						
					}
				});
						
				for (EnergyListItem energyListItem : energyListItems) {
					
					energyListItem.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {														
							plugPopUpDialogHelper.id = (Integer) v.getTag(R.integer.tag_id);
							plugPopUpDialogHelper.viewIndex = (Integer) v.getTag(R.integer.tag_index);
							plugPopUpDialogHelper.show(ActivityMonitorDeviceList.this, R.layout.dialog_plug_context);
						}
					});
				}	
			}			
			
		} catch (Exception e) {
			e.printStackTrace();
		}		
	}

	/**
	 * Called on every refresh: it hides the four slots, then shows plugs and remote relays in the
	 * same slot order that setUpPlugItems tagged. Each row's tags therefore match its device while
	 * the lists keep the order and size they had at setup.
	 */
	private void updateSwitchDeviceItems(DataSet dataSet) {
		
		
		try {
			JSONObject jsonObject = new JSONObject(dataSet.getString("redcap_data"));		
			
			for (EnergyListItem energyListItem : energyListItems) {
				energyListItem.setVisibility(View.GONE);
			}			
			
			boolean enabled = jsonObject.getBoolean("enabled");
			// Declared outside the plug loop: after the loop, i equals the plug count and becomes
			// the first relay slot; it stays 0 when the plug block is skipped.
			int i = 0;
			
			if (enabled && jsonObject.getJSONArray("plugs").length() > 0) {	
				
				
				for (i = 0; i < jsonObject.getJSONArray("plugs").length(); i++) {	//loop through each switch device				
								
					JSONObject deviceJsonObject = jsonObject.getJSONArray("plugs").getJSONObject(i);
					int plugId = deviceJsonObject.getInt("id");
					int state = deviceJsonObject.getInt("state");
					int mode = deviceJsonObject.getInt("mode");
					int power = deviceJsonObject.getInt("power");
					boolean online = deviceJsonObject.getBoolean("online");
					int schedulerMode = deviceJsonObject.getInt("schedulerMode");
					int rssi = deviceJsonObject.getInt("rssi");
					
					EnergyListItem item = energyListItems[i];										
					item.setTitle(deviceJsonObject.getString("label"));
					String iconName = Elios4youApplication.getInstance().getLocalSettings().getRedCapPlugIcon(plugId);				
					int drawableId = getResources().getIdentifier("rc_item_" + iconName, "raw", getPackageName());
					item.setIcon(drawableId);
					item.setSignal(RedCap.getSignalQuality(online, rssi));
					
					// Plugs that are on show their measured power, while the remote relays below
					// show only on or off text.
					if (state == 0) {
						item.setIconTint(ICON_TINT_OFF);
						item.setValue(getString(R.string.state_off));	
					} else {
						item.setIconTint(ICON_TINT_ON);						
						item.setValue(getFormattedPowerValue(power));
					}
					
					// Modes 0 (manual) and 1 (auto) hide the timer. Mode 2 shows the timer and
					// labels the state by schedulerMode: 0 or 1 manual, 2 auto. The case 2 block
					// falls into default, which only breaks.
					switch (mode) {
						case 0:
							item.setTimerVisible(false);
							item.setState(getString(R.string.mode_manual).toUpperCase());
							break;
						case 1:
							item.setTimerVisible(false);
							item.setState(getString(R.string.mode_auto).toUpperCase());
							break;
						case 2: 
							item.setTimerVisible(true);
							
							switch (schedulerMode) {
								case 0:
								case 1:
									item.setState(getString(R.string.mode_manual).toUpperCase());
									break;
								case 2:
									item.setState(getString(R.string.mode_auto).toUpperCase());
									break;
								default:
									break;
							}										
						default:
							break;		
							
					}
					
					// Offline overrides the state, tint and value set above.
					if (!online) {
						item.setState(getString(R.string.offline).toUpperCase());
						item.setIconTint(ICON_TINT_OFFLINE);
						item.setValue("");	
					}
					
					item.setVisibility(View.VISIBLE);						
					item.setUpdating(false);
				}				
				
				// Demo mode relabels slot 1 as a meter with a fixed 560 W value, after the real
				// data has been drawn.
				if (demoMode) {
					
					energyListItems[1].setIcon(R.raw.rc_ta_measure);
					energyListItems[1].setValue(getFormattedPowerValue(560));
					energyListItems[1].setTitle("Meter");
					
				}
			} 
			
			if (enabled && jsonObject.getJSONArray("remote_relays").length() > 0) {	
				
				
				// j walks the slots after the plugs while j - i indexes the relay array. With 3
				// plugs and 1 relay, j takes only the value 3 and reads relay 0.
				for (int j = i; j < jsonObject.getJSONArray("remote_relays").length() + i; j++) {	//loop through each remote relay
										
					JSONObject deviceJsonObject = jsonObject.getJSONArray("remote_relays").getJSONObject(j - i);
					int plugId = deviceJsonObject.getInt("id");
					int state = deviceJsonObject.getInt("state");
					int mode = deviceJsonObject.getInt("mode");
					boolean online = deviceJsonObject.getBoolean("online");
					int schedulerMode = deviceJsonObject.getInt("schedulerMode");
					int rssi = deviceJsonObject.getInt("rssi");
					
					EnergyListItem item = energyListItems[j];										
					item.setTitle(deviceJsonObject.getString("label"));
					String iconName = Elios4youApplication.getInstance().getLocalSettings().getRedCapPlugIcon(plugId);				
					int drawableId = getResources().getIdentifier("rc_item_" + iconName, "raw", getPackageName());
					item.setIcon(drawableId);
					item.setSignal(RedCap.getSignalQuality(online, rssi));
					
					if (state == 0) {
						item.setIconTint(ICON_TINT_OFF);
						item.setValue(getString(R.string.state_off));	
					} else {
						item.setIconTint(ICON_TINT_ON);						
						// Relays show on or off text instead of a power value.
						item.setValue(getString(R.string.state_on));
					}
					
					switch (mode) {
						case 0:
							item.setTimerVisible(false);
							item.setState(getString(R.string.mode_manual).toUpperCase());
							break;
						case 1:
							item.setTimerVisible(false);
							item.setState(getString(R.string.mode_auto).toUpperCase());
							break;
						case 2: 
							item.setTimerVisible(true);
							
							switch (schedulerMode) {
								case 0:
								case 1:
									item.setState(getString(R.string.mode_manual).toUpperCase());
									break;
								case 2:
									item.setState(getString(R.string.mode_auto).toUpperCase());
									break;
								default:
									break;
							}										
						default:
							break;		
							
					}
					
					if (!online) {
						item.setState(getString(R.string.offline).toUpperCase());
						item.setIconTint(ICON_TINT_OFFLINE);
						item.setValue("");	
					}
					
					item.setVisibility(View.VISIBLE);						
					item.setUpdating(false);
				}	
				
				if (demoMode) {
					
					energyListItems[1].setIcon(R.raw.rc_ta_measure);
					energyListItems[1].setValue(getFormattedPowerValue(560));
					energyListItems[1].setTitle("Meter");
					
				}
			}			
			
		} catch (Exception e) {
			
			e.printStackTrace();
		}
	}	

	/**
	 * Wires the relay row: a tap shows the pop-up with the demo_mode flag. Switching entries run
	 * HandleRelayContextMenuActionTask unless demo_mode is set; the other entries open the auto
	 * settings, scheduler or icon screens.
	 */
	private void initializeRelay() {
		
		itemRelay = (EnergyListItem) findViewById(R.id.itemRelay);
		
		relayDialogHelper = new RelayContextPopUpDialogHelper(this);
		relayDialogHelper.setOnDialogClickListener(new RelayContextPopUpDialogHelper.OnDialogClickListener() {

			@Override
			public void OnDialogClick(int index) {
				
				relayDialogHelper.dismiss();
				
				switch (index) {
					case RelayContextPopUpDialogHelper.SELECTION_ALWAYS_OFF:
					case RelayContextPopUpDialogHelper.SELECTION_ALWAYS_ON:
					case RelayContextPopUpDialogHelper.SELECTION_AUTO:
					case RelayContextPopUpDialogHelper.SELECTION_TIMER:
						
						// In demo mode the switching choices do nothing beyond closing the pop-up.
						if (dataSet.getBoolean("demo_mode")) {	//DEMO
							return;
						}
						
						//execute action
						new HandleRelayContextMenuActionTask().execute(index);
						
						break;
					case RelayContextPopUpDialogHelper.SELECTION_AUTO_SETTINGS:
						startActivity(new Intent(ActivityMonitorDeviceList.this, ActivityRelaySettingsAuto.class));
						break;
					case RelayContextPopUpDialogHelper.SELECTION_TIMER_SETTINGS:
						startActivity(new Intent(ActivityMonitorDeviceList.this, ActivityRelayWeeklyScheduler.class));
						break;	
					case RelayContextPopUpDialogHelper.SELECTION_CHANGE_ICON:
						Intent intent = new Intent(ActivityMonitorDeviceList.this, ActivityItemIcon.class);
						// The "item" extra tells ActivityItemIcon which row's icon to change; the
						// power reducer path passes "power_reducer".
						intent.putExtra("item", "relay");
						startActivity(intent);
						break;							
					default:
						break;
				}
				
			}
		});
		
		itemRelay.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				relayDialogHelper.show(dataSet.getBoolean("demo_mode"));
			}
		});
	}

	/**
	 * Renders the relay row; DisableRelayShow hides it and returns before any other field is read.
	 */
	private void updateRelayItem(DataSet dataSet) {
		
		if (dataSet.getBoolean("DisableRelayShow")) {
			itemRelay.setVisibility(View.GONE);
			return;
		}										
		
		int relayState = dataSet.getInt("relay_state");
		int relayMode = dataSet.getInt("relay_mode");
		int relaySchedulerMode = dataSet.getInt("relay_ssv");
		
		// The initial tint follows relay_state, but scheduler mode 2 can override it below.
		if (relayState != 0) {
			itemRelay.setIconTint(ICON_TINT_ON);
			itemRelay.setValue(getString(R.string.state_on));						
		} else {
			itemRelay.setIconTint(ICON_TINT_OFF);
			itemRelay.setValue(getString(R.string.state_off));							
		}							
		
		// Mode 0 is manual, 1 auto, 2 scheduler. In mode 2, relay_ssv chooses the label and tint:
		// 0 manual with the off tint, 1 manual with the on tint, 2 auto with the on tint.
		switch (relayMode) {
			case 0:
				itemRelay.setState(getString(R.string.mode_manual).toUpperCase());
				break;
			case 1:
				itemRelay.setState(getString(R.string.mode_auto).toUpperCase());
				break;
			case 2:
				itemRelay.setTimerVisible(true);
				
				switch (relaySchedulerMode) {
				
					case 0:
						itemRelay.setState(getString(R.string.mode_manual).toUpperCase());
						itemRelay.setIconTint(ICON_TINT_OFF);
						break;
					case 1:
						itemRelay.setState(getString(R.string.mode_manual).toUpperCase());
						itemRelay.setIconTint(ICON_TINT_ON);
						break;
					case 2:
						itemRelay.setState(getString(R.string.mode_auto).toUpperCase());
						itemRelay.setIconTint(ICON_TINT_ON);
						break;
					default:
						break;
				}	
				break;
			default:
				break;
		}				
		
		String description = Elios4youApplication.getInstance().getLocalSettings().getRelayDescription();
		
		if (description == null) {
			description = getString(R.string.activity_monitor_consumption_details_relay_switch);
		}
					
		itemRelay.setTitle(description.toUpperCase());		
		
		String icon = Elios4youApplication.getInstance().getLocalSettings().getRelayIcon();				
		int drawableId = getResources().getIdentifier("rc_item_" + icon, "raw", getPackageName());		
		
		// In demo mode a fixed switch icon is used and the timer visibility is left as set above.
		// Otherwise the timer shows only in mode 2, and this line also hides it again once the
		// mode leaves 2.
		if (demoMode) {	//sets the demo mode icon
			itemRelay.setIcon(R.raw.rc_item_switch);
		} else {	//sets the relay icon
			itemRelay.setIcon(drawableId);
			itemRelay.setTimerVisible(relayMode == 2 ? true : false);
		}												
		
	}

	/**
	 * Runs a plug pop-up choice. Switching entries send a command to the chosen switch device,
	 * while settings and rename entries only pick an activity to open with the plug id. The task
	 * instance keeps the action for the retry prompt.
	 */
	private class HandlePlugContextMenuAction extends AsyncTask<PlugAction, Void, Boolean> {
		
		private Class<?> intentClass;
		private PlugAction action;
		
		@Override
		protected void onPreExecute() {					
			// Stores the dialog in the activity's shared progressDialog field, which onPostExecute
			// cancels.
			progressDialog = ProgressDialog.show(ActivityMonitorDeviceList.this, getText(R.string.activity_dialog_generic_title), getText(R.string.activity_dialog_message_wait), true);				
		}
		
		@Override
		protected Boolean doInBackground(PlugAction... params) {
			
			try {
				action = params[0];												
				
				// Demo mode writes the new on/off state into the status data set, under
				// redcap_plug plus the id plus _state, instead of contacting a device; AUTO and
				// TIMER have no demo effect.
				if (Elios4youApplication.getInstance().getLocalSettings().getDemoModeEnabled()) {	//DEMO
					
					IDataSetCollector collector = (IDataSetCollector) DeviceManager.getRemoteDevice().getDataCollector("status");
					DataSet dataSet = collector.getDataSet();
					switch(action.action) {	
			    		case PlugContextPopUpDialogHelper.SELECTION_ALWAYS_OFF:		    			
			    			dataSet.addProperty("redcap_plug" + String.valueOf(action.id) + "_state", 0);
			    			break;
			    		case PlugContextPopUpDialogHelper.SELECTION_ALWAYS_ON:		    			
			    			dataSet.addProperty("redcap_plug" + String.valueOf(action.id) + "_state", 1);
			    			break;			    
			    		case PlugContextPopUpDialogHelper.SELECTION_AUTO_SETTINGS:
			    			intentClass = ActivityPlugAutoSettings.class;
			    			break;
			    		case PlugContextPopUpDialogHelper.SELECTION_TIMER_SETTINGS:
			    			intentClass = ActivityPlugWeeklyScheduler.class;
			    			break;			    		
			    		case PlugContextPopUpDialogHelper.SELECTION_RENAME:
			    			intentClass = ActivityPlugSettings.class;
			    			break;	
					}
					
					return true;					
				}
				
				// For the four switching entries, the selection index itself is passed as the
				// switch command.
				RedCap redCap = new RedCap(DeviceManager.getRemoteDevice());
				SwitchDevice switchDevice = redCap.getSwitchDevice(action.id);
				
				switch(action.action) {
		    		case PlugContextPopUpDialogHelper.SELECTION_ALWAYS_OFF:	    			
		    		case PlugContextPopUpDialogHelper.SELECTION_ALWAYS_ON:	    			
		    		case PlugContextPopUpDialogHelper.SELECTION_AUTO:	    			
		    		case PlugContextPopUpDialogHelper.SELECTION_TIMER:
		    			switchDevice.setCommand(action.action);
		    			break;
		    		case PlugContextPopUpDialogHelper.SELECTION_AUTO_SETTINGS:
		    			intentClass = ActivityPlugAutoSettings.class;
		    			break;
		    		case PlugContextPopUpDialogHelper.SELECTION_TIMER_SETTINGS:
		    			intentClass = ActivityPlugWeeklyScheduler.class;
		    			break;		    		
		    		case PlugContextPopUpDialogHelper.SELECTION_RENAME:
		    			intentClass = ActivityPlugSettings.class;
		    			break;
				}
				
				return true;
				
			} catch (Exception e) {
				return false;
			}
			
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			
			progressDialog.cancel();
			
			if (result) {
			
				// A successful switch command marks the slot at viewIndex as updating, and the
				// next updateSwitchDeviceItems pass clears the mark with setUpdating(false). With
				// demo_mode set, the method returns here, before the relay dismissal and the
				// intent launch.
				switch (action.action) {				
			    		case PlugContextPopUpDialogHelper.SELECTION_ALWAYS_OFF:		    			
			    		case PlugContextPopUpDialogHelper.SELECTION_ALWAYS_ON:			    			
			    		case PlugContextPopUpDialogHelper.SELECTION_AUTO:	    			
			    		case PlugContextPopUpDialogHelper.SELECTION_TIMER:
			    			
			    			if (dataSet.getBoolean("demo_mode")) {	//DEMO
								return;
							}
			    			
			    			//show updating animations
			    			energyListItems[action.viewIndex].setUpdating(true);	    			
			    			break;
			    		
				}	
				
				if (relayDialogHelper != null) {
					relayDialogHelper.dismiss();	
				}																	
				
				// Set only by the settings and rename entries; the target screen receives the plug
				// id.
				if (intentClass != null) {
					Intent intent = new Intent(ActivityMonitorDeviceList.this, intentClass);
					intent.putExtra("plug_id", action.id);
					startActivity(intent);
				}	
				
			} else {	//show 'failed' dialog and continue
				
				// Non-cancelable prompt: Yes runs a new task with the same PlugAction, because an
				// AsyncTask instance can execute only once; No just closes the prompt.
				AlertDialog.Builder alertDialog = new AlertDialog.Builder(ActivityMonitorDeviceList.this);
            	alertDialog.setCancelable(false);	            	
            	alertDialog.setMessage(getText(R.string.activity_writing_failed_retry));
            	alertDialog.setPositiveButton(getText(R.string.activity_dialog_yes), new DialogInterface.OnClickListener() {
            		@Override
					public void onClick(DialogInterface dialog, int which) {						
            			new HandlePlugContextMenuAction().execute(action);
					}
				});	            	           	
            	alertDialog.setNegativeButton(getText(R.string.activity_dialog_no), null);	            	
	            alertDialog.show();
			}
			
		}
	}

	/**
	 * Sends a relay pop-up switching choice through CommandHelper.relaySwitchTo, passing the
	 * selection index as the target. It keeps its own progressDialog, which shadows the activity's
	 * field.
	 */
	private class HandleRelayContextMenuActionTask extends AsyncTask<Integer, Void, Boolean> {
		
		private int action;
		private AlertDialog.Builder alertDialog;
		private ProgressDialog progressDialog;
		
		@Override
		protected void onPreExecute() {					
			super.onPreExecute();
			progressDialog = ProgressDialog.show(ActivityMonitorDeviceList.this, getText(R.string.activity_dialog_generic_title), getText(R.string.activity_dialog_message_wait), true);				
		}
		
		@Override
		protected Boolean doInBackground(Integer... param) {
			
			action = param[0];
			
			CommandHelper commandHelper = DeviceManager.getRemoteDevice().getCommandHelper();
			
			try {
				
				commandHelper.relaySwitchTo(action);
				
				return true;						
				
			} catch (ConnectException e) {
				return false;
			}							
			
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			
			progressDialog.cancel();	
			
			if (!result) {	//show 'failed' dialog and continue
				
				alertDialog = new AlertDialog.Builder(ActivityMonitorDeviceList.this);
            	alertDialog.setCancelable(false);	            	
            	alertDialog.setMessage(getText(R.string.activity_writing_failed_retry));
            	alertDialog.setPositiveButton(getText(R.string.activity_dialog_yes), new DialogInterface.OnClickListener() {
            		@Override
					public void onClick(DialogInterface dialog, int which) {						
            			new HandleRelayContextMenuActionTask().execute(action);
					}
				});	            	           	
            	alertDialog.setNegativeButton(getText(R.string.activity_dialog_no), null);	            	
	            alertDialog.show();
			} else {
				relayDialogHelper.dismiss();	
			}
			
		}
	}
	
	/**
	 * Runs a power reducer pop-up choice. OFF and TIMER send raw boost commands unless demo_mode
	 * is set; the other entries build an Intent that onPostExecute starts.
	 */
	private class HandlePowerReducerContextMenuAction extends AsyncTask<Integer, Void, Boolean> {
		
		private int action;	
		private Intent intent = null;
		
		@Override
		protected void onPreExecute() {					
			super.onPreExecute();
			// The click listener already dismissed the pop-up; this call repeats the dismissal on
			// every run, including retries.
			powerReducerDialogHelper.dismiss();
			progressDialog = ProgressDialog.show(ActivityMonitorDeviceList.this, getText(R.string.activity_dialog_generic_title), getText(R.string.activity_dialog_message_wait), true);				
		}
		
		@Override
		protected Boolean doInBackground(Integer... param) {
			
			try {
				
				action = param[0];
				
				intent = null;
								
				switch (action) {
					case PowerReducerContextPopUpDialogHelper.SELECTION_OFF:
						
						if (dataSet.getBoolean("demo_mode")) {	//DEMO
							return true;
						}
						
						// 0xFFFF with 0 is the off command; updatePowerReducerItem treats a
						// boost_remaining of 65535 with zero power as off.
						DeviceManager.getRemoteDevice().getCommandHelper().setPowerReducerBoostRaw(0xFFFF, 0);
		    			break;
		    		case PowerReducerContextPopUpDialogHelper.SELECTION_BOOST:		    			
		    			
		    			intent = new Intent(ActivityMonitorDeviceList.this, ActivityPowerReducerBoost.class);
		    			
		    			break;
		    		case PowerReducerContextPopUpDialogHelper.SELECTION_TIMER:
		    			
		    			if (dataSet.getBoolean("demo_mode")) {	//DEMO
							return true;
						}
		    			
		    			// TIMER uses the same raw call, with 1 instead of 0xFFFF as the first
		    			// argument.
		    			DeviceManager.getRemoteDevice().getCommandHelper().setPowerReducerBoostRaw(1, 0);
		    			
		    			break;
		    		case PowerReducerContextPopUpDialogHelper.SELECTION_TIMER_SETTINGS:
		    			intent = new Intent(ActivityMonitorDeviceList.this, ActivityPowerReducerWeeklyScheduler.class);		    			
		    			break;
		    		case PowerReducerContextPopUpDialogHelper.SELECTION_SETTINGS:
		    			intent = new Intent(ActivityMonitorDeviceList.this, ActivityPowerReducerConfiguration.class);		    			
		    			break;
		    		case PowerReducerContextPopUpDialogHelper.SELECTION_CHANGE_ICON:
		    			intent = new Intent(ActivityMonitorDeviceList.this, ActivityItemIcon.class);
		    			intent.putExtra("item", "power_reducer");
		    			break;						
				}				
				
				return true;
			} catch (ConnectException e) {
				return false;
			}
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			
			progressDialog.cancel();			
			
			if (result) {
				
				if (intent != null) {
					// Starts a copy of the prepared Intent.
					startActivity(new Intent(intent));
				}				
			} else {					
            	
            	AlertDialog.Builder alertDialog = new AlertDialog.Builder(ActivityMonitorDeviceList.this);
            	alertDialog.setCancelable(false);	            	
            	alertDialog.setMessage(getText(R.string.activity_writing_failed_retry));
            	alertDialog.setPositiveButton(getText(R.string.activity_dialog_yes), new DialogInterface.OnClickListener() {
            		@Override
					public void onClick(DialogInterface dialog, int which) {						
            			new HandlePowerReducerContextMenuAction().execute(action);
					}
				});	            	           	
            	alertDialog.setNegativeButton(getText(R.string.activity_dialog_no), null);	            	
	            alertDialog.show();
			}
			
		}
	}
	
	/**
	 * Value holder passed through the AsyncTask params. It carries the device id for the command
	 * and target screen, the slot index for the updating mark, and the pop-up selection index.
	 */
	private class PlugAction {
		
		public int id;
		public int viewIndex;
		public int action;
		
		public PlugAction(int id, int viewIndex, int action) {
			this.id = id;
			this.viewIndex = viewIndex;
			this.action = action;			
		}		
	}
	
}
