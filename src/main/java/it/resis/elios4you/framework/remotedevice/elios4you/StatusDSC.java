/*
 * StatusDSC collects the energy status of a remote device into one DataSet. When the global
 * demoMode flag is set, it instead fills the set once with fixed demo values. In device mode, each
 * update copies configuration limits, fetches and parses the device's online data lines when the
 * refresh interval has elapsed or a connection attempt is forced, and builds a JSON description of
 * the RedCap devices. It then recomputes today's totals from the database and hands the data set
 * to every registered updater. The data set, the per-parse JSON arrays and totalPlugsPower are
 * instance state shared by parseOnlineData and parseRedCapDeviceData, so the arrays must be reset
 * before any device line is read.
 */
package it.resis.elios4you.framework.remotedevice.elios4you;

import android.util.Log;

import it.resis.elios4you.Elios4youApplication;
import it.resis.elios4you.framework.data.DataSet;
import it.resis.elios4you.framework.data.GlobalDataSet;
import it.resis.elios4you.framework.data.IDataBase;
import it.resis.elios4you.framework.data.RawDataItem;
import it.resis.elios4you.framework.datacollector.DataCollector;
import it.resis.elios4you.framework.datacollector.IDataSetCollector;
import it.resis.elios4you.framework.datacollector.IDataSetUpdater;
import it.resis.elios4you.framework.devices.IConfigurable;
import it.resis.elios4you.framework.devices.Parameter;
import it.resis.elios4you.framework.devices.redcap.EnergyMeter;
import it.resis.elios4you.framework.devices.redcap.Plug;
import it.resis.elios4you.framework.devices.redcap.PowerReducer;
import it.resis.elios4you.framework.devices.redcap.RedCap;
import it.resis.elios4you.framework.devices.redcap.RemoteRelay;
import it.resis.elios4you.framework.devices.redcap.Repeater;
import it.resis.elios4you.framework.environment.LocalSettings;
import it.resis.elios4you.framework.remotedevice.RemoteDevice;
import it.resis.elios4you.framework.utilities.DateUtiltities;
import it.resis.elios4you.framework.utilities.LogBridge;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StatusDSC extends DataCollector implements IDataSetCollector
{
  public static final String COLLECTOR_NAME = "StatusDSC";
  public static final int UPDATE_INTERVAL_FAST = 5000;
  public static final int UPDATE_INTERVAL_SLOW = 15000;
  public static final int THREAD_SLEEP_INTERVAL = 1000;
  /**
   * 20000 ms. After a failed fetch, the data set is kept valid until the last successful parse is
   * older than this.
   */
  public static final int VALIDITY = UPDATE_INTERVAL_FAST * 4;
  private RemoteDevice device = null;
  private DataSet dataSet;
  /**
   * Time of the last successful fetch and parse. It starts at 0, so on the first call the elapsed
   * time exceeds any interval and a fetch always happens.
   */
  private long lastOnlineDataSetTimeStamp = 0;
  /**
   * Set only after today's statistics are computed successfully, so a failed or short read is
   * retried on the next call instead of waiting the full interval.
   */
  private long dailyStatisticTimeStamp = 0;
  private IDataBase database;

  private static final int DAILY_STATISTIC_UPDATE_INTERVAL = 30000;
  private ArrayList<IDataSetUpdater> dataSetUpdaters;
  private LocalSettings settings;

  /**
   * Matched with startsWith, so any item name beginning with this prefix is treated as a RedCap
   * device line.
   */
  private static final String DEVHA_ITEM = "DEVHA";

  public static final String PROP_EVO_BATTERY_CHARGE			= "evo_battery_charge";
  public static final String PROP_EVO_BATTERY_GENERATION	= "evo_battery_generation";
  public static final String PROP_EVO_BATTERY_CONSUMPTION	= "evo_battery_consumption";
  /**
   * Created once and reused on every parse. It is the fallback source of plug data when the
   * response has no RCAP line, and it is passed to every device object built from DEVHA lines.
   */
  private RedCap redCap;

  public StatusDSC(RemoteDevice device, IDataBase database, LocalSettings settings)
  {
    super(COLLECTOR_NAME);
    this.device = device;
    this.dataSet = new DataSet();
    dataSet.setName("EnergyDataSet");
    this.database = database;
    this.settings = settings;

    dataSetUpdaters = new ArrayList<IDataSetUpdater>();

    redCap = new RedCap(device);
  }

  @Override
  public void clear()
  {
    // Only the properties are cleared; the timestamps stay, so the next update may still wait for
    // the refresh interval before fetching again.
    dataSet.clear();
  }

  @Override
  public DataSet getDataSet()
  {
    return dataSet;
  }

  @Override
  synchronized public void update()
  {
    // The demo flag is read on every call, so switching modes takes effect on the next update.
    DataSet globalDataSet = GlobalDataSet.getInstance().getDataSet();
    if(globalDataSet.getBoolean("demoMode"))
      updateFromDemoData();
    else
      updateFromDevice();
  }

  @Override
  synchronized public void update(boolean tryConnect)
  {
    // Same mode switch as update(), but tryConnect is passed on so a true value fetches from the
    // device regardless of how recently it last did.
    DataSet globalDataSet = GlobalDataSet.getInstance().getDataSet();
    if(globalDataSet.getBoolean("demoMode"))
      updateFromDemoData();
    else
      updateFromDevice(tryConnect);
  }

  /**
   * Today's totals are the difference between the last and the first raw item recorded today. For
   * example, producedEnergy of 120.0 in the first item and 131.5 in the last gives 11.5. Consumed
   * and withdrawn totals add the F1, F2 and F3 differences.
   */
  private void readDailyStatistics()
  {
    try
    {
      // Throttles the database query to at most once every 30 s; the values already in the data
      // set stay until then.
      if ((System.currentTimeMillis() - dailyStatisticTimeStamp) < DAILY_STATISTIC_UPDATE_INTERVAL)
        return;

      Date dateStart = DateUtiltities.getDateWithTime(new Date(), 00, 00, 00, 000);
      Date dateStop = DateUtiltities.getDateWithTime(new Date(), 23, 59, 59, 999);
      RawDataItem[] items = database.getRawDataItemsForEnergyDataSet(dateStart, dateStop);

      // A difference needs at least two items. The timestamp is not updated, so the query runs
      // again on the next call.
      if (items == null || items.length < 2)
      {
        dataSet.addProperty("dailyStatsValid", false);
        return;
      }

      float consumedToday = items[items.length - 1].consumedEnergyF1 - items[0].consumedEnergyF1;
      consumedToday += items[items.length - 1].consumedEnergyF2 - items[0].consumedEnergyF2;
      consumedToday += items[items.length - 1].consumedEnergyF3 - items[0].consumedEnergyF3;

      float producedToday = items[items.length - 1].producedEnergy - items[0].producedEnergy;
      float intakenToday = items[items.length - 1].soldEnergy - items[0].soldEnergy;
      float withdrawnToday = items[items.length - 1].withdrawnEnergyF1 - items[0].withdrawnEnergyF1;
      withdrawnToday += items[items.length - 1].withdrawnEnergyF2 - items[0].withdrawnEnergyF2;
      withdrawnToday += items[items.length - 1].withdrawnEnergyF3 - items[0].withdrawnEnergyF3;
      // Self-consumed is what was produced but not sold. For example, produced 11.5 and sold 4.0
      // gives 7.5.
      float selfConsumedToday = producedToday - intakenToday;

      dataSet.addProperty("producedEnergyToday", producedToday);
      dataSet.addProperty("intakenEnergyToday", intakenToday);
      dataSet.addProperty("consumedEnergyToday", consumedToday);
      dataSet.addProperty("withdrawnEnergyToday", withdrawnToday);
      dataSet.addProperty("selfConsumedEnergyToday", selfConsumedToday);
      dataSet.addProperty("dailyStatsValid", true);
      dailyStatisticTimeStamp = System.currentTimeMillis();
    }
    catch(Exception e){}
  }

  private void updateFromDevice(boolean tryConnect)
  {
    // Leaving demo mode resets the flag, so returning to demo mode later rebuilds the demo values.
    dataDemoInitialized = false;
    try
    {
      // Configuration values are refreshed on every call, before the throttled fetch. If the
      // device is not IConfigurable or the cast fails, the exception is printed and the earlier
      // values stay.
      Elios4youConfiguration config = (Elios4youConfiguration)((IConfigurable)device).getConfiguration();

      dataSet.addProperty("generationCapacity", config.getGenerationCapacity());
      dataSet.addProperty("exchangePower", config.getExchangePower());
      dataSet.addProperty("maxConsumptionPower", config.getExchangePower());

      // power_reducer_max_load is read later when a Reducer Power line is parsed. Without this
      // parameter, the value from an earlier call is kept.
      Parameter param = config.getParameter("SPF_LDW");
      if (param != null)
        dataSet.addProperty("power_reducer_max_load", param.getValueAsInt());

    }
    catch(Exception e)
    {
      e.printStackTrace();
    }

    try
    {
      // 5000 ms when the collector is set to FAST, otherwise 15000 ms.
      long interval = UPDATE_INTERVAL_SLOW;
      if (getUpdateSpeed() == UpdateSpeed.FAST)
        interval = UPDATE_INTERVAL_FAST;
      
      long expired = System.currentTimeMillis() - lastOnlineDataSetTimeStamp;
      boolean parse = false;
      
      // A forced connection attempt fetches even if the interval has not elapsed.
      if (tryConnect)
      {
        LogBridge.i(COLLECTOR_NAME, "Updating data... (+" + String.valueOf(expired) + " ms)");
        parse = true;        
      }
      else if (expired > interval)
      {
        LogBridge.i(COLLECTOR_NAME, "Updating data... (+" + String.valueOf(expired) + " ms)");
        parse = true;
      }
      
      if (parse)
      {
        // If the request throws, parsing, setValid and the timestamp are all skipped.
        // parseOnlineData catches errors per line, so a response with bad lines still counts as a
        // success here.
        String[] lines = device.getCommandHelper().getOnlineData();
        parseOnlineData(lines);
        dataSet.setValid(true);
        lastOnlineDataSetTimeStamp = System.currentTimeMillis();
      }
    }
    catch(Exception e)
    {
      // The data is invalidated at once when the global communication_failure flag is set.
      // Otherwise it is invalidated only when the last success is older than VALIDITY: a last
      // success 12 s ago stays valid, one 25 s ago does not.
      if(GlobalDataSet.getInstance().getDataSet().getBoolean("communication_failure"))
      {
        dataSet.invalidate();
      }
      if ((System.currentTimeMillis() - lastOnlineDataSetTimeStamp) > VALIDITY)
      {
        dataSet.invalidate();
      }
    }
    // These run on every call, even when no fetch was due, so updaters receive the data set at the
    // caller's rate.
    readDailyStatistics();
    updateDataSetUpdaters();
  }
  
  private void updateFromDevice(){
	  updateFromDevice(false);
  }

  /**
   * One power value per demo plug. The demo loop reads indexes 0 to 3, so the table needs at least
   * four entries.
   */
  private static int[] demoPlugPowers = {
          (324),
          (250),
          (374),
          (552)
  };

  /**
   * Runs its body once per entry into demo mode. dataDemoInitialized is set at the end and cleared
   * only by updateFromDevice.
   */
  private void updateFromDemoData()
  {
    if(dataDemoInitialized)
      return;

    dataSet.addProperty("demo_mode", true);
    dataSet.addProperty("generationCapacity", 5.0f);
    dataSet.addProperty("exchangePower", 5.0f);
    dataSet.addProperty("maxConsumptionPower", 10.0f);

    dataSet.addProperty("power_reducer_max_load", 3000);

    dataSet.addProperty("producedPower", 0.0f);
    dataSet.addProperty("producedEnergy", 0.0f);
    dataSet.addProperty("producedEnergyF1", 0.0f);
    dataSet.addProperty("producedEnergyF2", 0.0f);
    dataSet.addProperty("producedEnergyF3", 0.0f);
    dataSet.addProperty("producedPower", 0.0f);
    dataSet.addProperty("consumedPower", 0.0f);
    dataSet.addProperty("consumedEnergy", 0.0f);
    dataSet.addProperty("consumedEnergyF1", 0.0f);
    dataSet.addProperty("consumedEnergyF2", 0.0f);
    dataSet.addProperty("consumedEnergyF3", 0.0f);
    dataSet.addProperty("withdrawnEnergy", 0.0f);
    dataSet.addProperty("withdrawnPower", 0.0f);
    dataSet.addProperty("withdrawnEnergyF1", 0.0f);
    dataSet.addProperty("withdrawnEnergyF2", 0.0f);
    dataSet.addProperty("withdrawnEnergyF3", 0.0f);
    dataSet.addProperty("intakenPower", 0.0f);
    dataSet.addProperty("soldEnergy", 0.0f);
    dataSet.addProperty("intakenEnergyF1", 0.0f);
    dataSet.addProperty("intakenEnergyF2", 0.0f);
    dataSet.addProperty("intakenEnergyF3", 0.0f);

    dataSet.addProperty("power_reducer_current_power", 0.0f);
    dataSet.addProperty("power_reducer_boost_active", false);
    dataSet.addProperty("power_reducer_load_warning", false);

    dataSet.addProperty("externalAlarm1", true);
    dataSet.addProperty("externalAlarm2", true);
    dataSet.addProperty("alarmNoProduction", true);
    dataSet.addProperty("withdrawnAlarm", true);

	dataSet.addProperty("relay_state", 1);
	dataSet.addProperty("relay_mode", 0);

	dataSet.addProperty("mbs_comm_online", true);
	dataSet.addProperty("mbs_enabled", false);

	//Ripetitore
	dataSet.addProperty("taz_1_type", "S");
	dataSet.addProperty("taz_1_online", true);
	dataSet.addProperty("taz_1_rssi", -70);

    // Declared outside the try block, so consumedPowerByHouse uses whatever was summed even if
    // building the JSON fails partway.
    int totalPowerActive = 0;

    // Prese DEMO
    try
    {
      JSONObject redCapObject = new JSONObject();

      JSONArray plugsArray = new JSONArray();
      JSONArray remoteRelaysArray = new JSONArray();

      for (int i = 0; i < 4; ++i)
      {
        JSONObject plugObject = new JSONObject();
        plugObject.put("id", i);
        plugObject.put("power", demoPlugPowers[i]);
        plugObject.put("energy", "1000");
        plugObject.put("label", "PLUG " + String.valueOf(i));
        plugObject.put("mode", 0);
		plugObject.put("schedulerMode", 0);
		plugObject.put("power", demoPlugPowers[i]);
		plugObject.put("state", 1);
        plugObject.put("online", true);
        plugObject.put("rssi", 0);
        plugsArray.put(plugObject);
        // The total uses the demo table: 324+250+374+552 = 1500 W, which becomes 1.5 where
        // consumedPowerByHouse is set below.
        totalPowerActive += demoPlugPowers[i];
      }

      redCapObject.put("total_power", totalPowerActive);
      redCapObject.put("plugs", plugsArray);
      redCapObject.put("remote_relays", remoteRelaysArray);
      redCapObject.put("enabled", true);

      dataSet.addProperty("redcap_data", redCapObject.toString(0));
      dataSet.addProperty("total_plugs_power", totalPowerActive);
    }
    catch (JSONException e)
    {
      e.printStackTrace();
    }

    dataSet.addProperty("consumedPowerByHouse", totalPowerActive / 1000.0f);
    dataSet.addProperty("redcap_is_enabled", true);

    dataSet.setValid(true);
    // Must run after the base values above, because it reads producedPower, consumedPowerByHouse
    // and power_reducer_max_load.
    updateDemoData(dataSet);
    // Set last, so if anything above throws, the demo data is rebuilt on the next update.
    dataDemoInitialized = true;
  }

  /**
   * Per-parse accumulators. parseOnlineData recreates them before reading lines and
   * parseRedCapDeviceData appends to them, so they only hold devices from the current response.
   */
  private JSONArray plugsArray;
  private JSONArray powerReducerArray;
  private JSONArray remoteRelaysArray;
  private JSONArray repeaterArray;
  private JSONArray energyMeterArray;
  private int totalPlugsPower;

  /**
   * Each line is split on ';' into at most four fields: field 1 names the item, field 2 holds its
   * main value, and field 3 holds the rest of the line, split again where an item needs more
   * values. For example, "x;Produced Power;1.25;" sets producedPower to 1.25. Lines that do not
   * yield exactly four fields are ignored.
   */
  private void parseOnlineData(String[] onlineData)
  {
    // The whole raw response is kept, joined with CRLF, under dat_response.
    String onlineDataResponse = "";
    for (String line : onlineData)
    {
      onlineDataResponse += line + "\r\n";
    }
    dataSet.addProperty("dat_response", onlineDataResponse);

    dataSet.addProperty("demo_mode", false);
	// Removed first so acc_ena exists only when the current response contains an Acc Ena line.
	dataSet.remove("acc_ena");

	try
	{
	  // A PWM_MOD value of 4 marks the power reducer as enabled. A missing parameter throws and
	  // lands in the catch, which disables it.
	  int value = ((IConfigurable)device).getConfiguration().getParameter("PWM_MOD").getValueAsInt();
	  dataSet.addProperty("PWM_MOD", value);
	  dataSet.addProperty("power_reducer_enabled", (value == 4));
	}
	catch(Exception e)
	{
	  dataSet.addProperty("power_reducer_enabled", false);
	}

    // These defaults are written before the lines are read, so values from a previous response do
    // not linger when the current one omits those items.
    dataSet.addProperty("power_reducer_boost_remaining", 0);
    dataSet.addProperty("power_reducer_boost_delay", 0);

    //init
    dataSet.addProperty("acc_battery_level", 100);
	dataSet.addProperty("DisableRelayShow", false);

    totalPlugsPower = 0;

    // Stays false unless an RCAP line appears. After the loop, it decides whether the RedCap JSON
    // comes from DEVHA lines or from the redCap object.
    dataSet.addProperty("evo_plug_management", false);

    JSONObject redCapJSON = new JSONObject();
    plugsArray = new JSONArray();
    energyMeterArray = new JSONArray();
    powerReducerArray = new JSONArray();
    repeaterArray = new JSONArray();
    remoteRelaysArray = new JSONArray();

    // These flags record which TAZ slots appear in this response; keys for slots left false are
    // removed.
    boolean hasTaz1 = false;
    boolean hasTaz2 = false;
    boolean hasTaz3 = false;

    // Counts DEVHA lines in the order received, giving each device a running index whatever its
    // type.
    int redCapDeviceIndex = 0;
    dataSet.addProperty("mbs_enabled", false);

    for (String line : onlineData)
    {
      try
      {
        Log.d("@DAT", line);
        String[] chunks = line.split(";", 4);
        if (chunks.length == 4)
        {
          if (chunks[1].equals("UTC Time"))
          {
            // The timestamp is parsed with a US locale. A malformed date throws and only this line
            // is skipped.
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.US);
            Date timeStamp = dateFormat.parse(chunks[2]);
            dataSet.addProperty("utcTimeStamp", timeStamp.getTime());
          }
          else if (chunks[1].equals("Produced Power"))
          {
            dataSet.addProperty("producedPower", Float.parseFloat(chunks[2]));
          }
          else if (chunks[1].equals("Produced Energy"))
          {
            dataSet.addProperty("producedEnergy", Float.parseFloat(chunks[2]));
          }
          else if (chunks[1].equals("Produced Energy F1"))
          {
            dataSet.addProperty("producedEnergyF1", Float.parseFloat(chunks[2]));
          }
          else if (chunks[1].equals("Produced Energy F2"))
          {
            dataSet.addProperty("producedEnergyF2", Float.parseFloat(chunks[2]));
          }
          else if (chunks[1].equals("Produced Energy F3"))
          {
            dataSet.addProperty("producedEnergyF3", Float.parseFloat(chunks[2]));
          }
          else if (chunks[1].equals("Consumed Power"))
          {
            dataSet.addProperty("consumedPower", Float.parseFloat(chunks[2]));
          }
          else if (chunks[1].equals("Consumed Energy"))
          {
            dataSet.addProperty("consumedEnergy", Float.parseFloat(chunks[2]));
          }
          else if (chunks[1].equals("Consumed Energy F1"))
          {
            dataSet.addProperty("consumedEnergyF1", Float.parseFloat(chunks[2]));
          }
          else if (chunks[1].equals("Consumed Energy F2"))
          {
            dataSet.addProperty("consumedEnergyF2", Float.parseFloat(chunks[2]));
          }
          else if (chunks[1].equals("Consumed Energy F3"))
          {
            dataSet.addProperty("consumedEnergyF3", Float.parseFloat(chunks[2]));
          }
          else if (chunks[1].equals("Bought Energy"))
          {
            // Bought items are stored under withdrawn keys, and Sold items under intaken keys
            // (soldEnergy for the total).
            dataSet.addProperty("withdrawnEnergy", Float.parseFloat(chunks[2]));
          }
          else if (chunks[1].equals("Bought Power"))
          {
            dataSet.addProperty("withdrawnPower", Float.parseFloat(chunks[2]));
          }
          else if (chunks[1].equals("Bought Energy F1"))
          {
            dataSet.addProperty("withdrawnEnergyF1", Float.parseFloat(chunks[2]));
          }
          else if (chunks[1].equals("Bought Energy F2"))
          {
            dataSet.addProperty("withdrawnEnergyF2", Float.parseFloat(chunks[2]));
          }
          else if (chunks[1].equals("Bought Energy F3"))
          {
            dataSet.addProperty("withdrawnEnergyF3", Float.parseFloat(chunks[2]));
          }
          else if (chunks[1].equals("Sold Power"))
          {
            dataSet.addProperty("intakenPower", Float.parseFloat(chunks[2]));
          }
          else if (chunks[1].equals("Sold Energy"))
          {
            dataSet.addProperty("soldEnergy", Float.parseFloat(chunks[2]));
          }
          else if (chunks[1].equals("Sold Energy F1"))
          {
            dataSet.addProperty("intakenEnergyF1", Float.parseFloat(chunks[2]));
          }
          else if (chunks[1].equals("Sold Energy F2"))
          {
            dataSet.addProperty("intakenEnergyF2", Float.parseFloat(chunks[2]));
          }
          else if (chunks[1].equals("Sold Energy F3"))
          {
            dataSet.addProperty("intakenEnergyF3", Float.parseFloat(chunks[2]));
          }
          else if (chunks[1].equals("Alarm 1"))
          {
            // Only the value 1 counts as active; any other number gives false.
            dataSet.addProperty("externalAlarm1", Integer.parseInt(chunks[2]) == 1);
          }
          else if (chunks[1].equals("Alarm 2"))
          {
            dataSet.addProperty("externalAlarm2", Integer.parseInt(chunks[2]) == 1);
          }
          else if (chunks[1].equals("Power Alarm"))
          {
            dataSet.addProperty("alarmNoProduction", Integer.parseInt(chunks[2]) == 1);
          }
          else if (chunks[1].equals("MBS"))
          {
			dataSet.addProperty("mbs_enabled", true);

            // Only the first subfield of the remaining text is used, with 1 meaning communication
            // is online.
            String[] subline = chunks[3].split(";");
            dataSet.addProperty("mbs_comm_online", (Integer.parseInt(subline[0]) == 1));
          }
          else if (chunks[1].equals("Reducer Power"))
          {
            dataSet.addProperty("power_reducer_current_power", Integer.parseInt(chunks[2]));
			// The current power is a fraction of 10000 applied to the max load, then divided by
			// 1000. For example, a max load of 3000 and current power of 5000 give 3000*5000/10000
			// = 1500, then 1.5. The product is computed in int before the float divisions.
			dataSet.addProperty("consumedPowerByPowerReducer", ((dataSet.getInt("power_reducer_max_load") * dataSet.getInt("power_reducer_current_power")) / 10000.0f) / 1000.0f);
          }
          else if (chunks[1].equals("Boost Active"))
          {
            dataSet.addProperty("power_reducer_boost_active", Integer.parseInt(chunks[2]) == 1);
          }
          else if (chunks[1].equals("Boost Remaining"))
          {
            int val = Integer.parseInt(chunks[2]);
            // -1 is stored as 0xFFFF (65535) instead of a negative value.
            if (val == -1)
              val = 0xFFFF;
            dataSet.addProperty("power_reducer_boost_remaining", val);
          }
          else if (chunks[1].equals("Boost Delay"))
          {
            int val = Integer.parseInt(chunks[2]);
            dataSet.addProperty("power_reducer_boost_delay", val);
          }
          else if (chunks[1].equals("PR Load Warning"))
          {
            dataSet.addProperty("power_reducer_load_warning", Integer.parseInt(chunks[2]) == 1);
          }
		  else if (chunks[1].equals("PR Ssv"))
		  {
			dataSet.addProperty("power_reducer_ssv", Integer.parseInt(chunks[2]));
		  }
		  else if (chunks[1].equals("Relay state"))
		  {
			dataSet.addProperty("relay_state", Integer.parseInt(chunks[2]));
		  }
		  else if (chunks[1].equals("REL Ssv"))
		  {
			dataSet.addProperty("relay_ssv", Integer.parseInt(chunks[2]));
		  }
		  else if (chunks[1].equals("REL Mode"))
		  {
			dataSet.addProperty("relay_mode", Integer.parseInt(chunks[2]));
		  }
		  else if (chunks[1].equals("REL Warning"))
		  {
			dataSet.addProperty("relay_warning", Integer.parseInt(chunks[2]));
		  }
          else if (chunks[1].startsWith("TAZ"))
          {
            // The slot number is the item name without "TAZ", so "TAZ2" writes taz_2_* keys.
            // Subfields 1 to 3 give type, online and rssi; subfield 0 is not read.
            String[] subline = chunks[3].split(";");
            String nTaz = chunks[1].replace("TAZ", "");
            dataSet.addProperty(String.format("taz_%s_slot_id", nTaz), chunks[2]);
            dataSet.addProperty(String.format("taz_%s_type", nTaz), subline[1]);
            dataSet.addProperty(String.format("taz_%s_online", nTaz), subline[2].equals("1"));
            dataSet.addProperty(String.format("taz_%s_rssi", nTaz), Integer.parseInt(subline[3]));

            if (nTaz.equals("1"))
              hasTaz1 = true;
            if (nTaz.equals("2"))
              hasTaz2 = true;
            if (nTaz.equals("3"))
              hasTaz3 = true;
          }
		  else if (chunks[1].equals("Acc Ena"))
		  {
			dataSet.addProperty("acc_ena", Integer.parseInt(chunks[2]));
		  }
		  else if (chunks[1].equals("Acc Power"))
		  {
			dataSet.addProperty("acc_power", Float.parseFloat(chunks[2]));
		  }
		  else if (chunks[1].equals("RCAP"))
		  {
            dataSet.addProperty("evo_plug_management", true);
            redCapJSON.put("enabled", (Integer.parseInt(chunks[2]) == 1));
            dataSet.addProperty("redcap_enabled", (Integer.parseInt(chunks[2]) == 1));
          }
		  else if (chunks[1].startsWith(DEVHA_ITEM))
		  {
            // The index increases even if the device line fails to parse, because
            // parseRedCapDeviceData catches its own errors.
            parseRedCapDeviceData(chunks, redCapDeviceIndex);
            redCapDeviceIndex++;
          }
		  else if (chunks[1].equals("MBSVAR"))
		  {
			// Charge power is in field 2; discharge, battery level, temperature, state and alarm
			// are the first five subfields of the remaining text.
			dataSet.addProperty("mbsvar_power_charge", Integer.parseInt(chunks[2]));
			String[] subline = chunks[3].split(";");
			dataSet.addProperty("mbsvar_power_discharge", Integer.parseInt(subline[0]));
			dataSet.addProperty("acc_battery_level", Integer.parseInt(subline[1]));
			dataSet.addProperty("mbsvar_battery_temperature", Integer.parseInt(subline[2]));
			dataSet.addProperty("mbsvar_battery_state", Integer.parseInt(subline[3]));
			dataSet.addProperty("mbsvar_battery_alarm", Integer.parseInt(subline[4]));
		  }
		  else if (chunks[1].equals("DisableRelayShow"))
		  {
			dataSet.addProperty("DisableRelayShow", Integer.parseInt(chunks[2]) == 1);
		  }
		}
      }
      catch(Exception e)
      {
        e.printStackTrace();
      }

      // This check and the ones below sit inside the loop, so they run after every line. A load
      // warning zeroes the reducer power even if a Reducer Power line follows it, and alarm_active
      // ends up computed from the state after the last line.
      if(dataSet.getBoolean("power_reducer_load_warning"))
      {
        // On a load warning the power reducer absorption is reset
        dataSet.addProperty("power_reducer_current_power", 0);
        dataSet.addProperty("consumedPowerByPowerReducer", 0);
      }

      // Removes TAZ keys left from an earlier response when the slot is absent from this one. Keys
      // for a slot seen later in the same response are written by its own line, so removals before
      // that line do no harm.
      if(!hasTaz1)
      {
        dataSet.remove(String.format("taz_%s_type", 1));
        dataSet.remove(String.format("taz_%s_online", 1));
        dataSet.remove(String.format("taz_%s_rssi", 1));
      }

      if(!hasTaz2)
      {
        dataSet.remove(String.format("taz_%s_type", 2));
        dataSet.remove(String.format("taz_%s_online", 2));
        dataSet.remove(String.format("taz_%s_rssi", 2));
      }

      if(!hasTaz3)
      {
        dataSet.remove(String.format("taz_%s_type", 3));
        dataSet.remove(String.format("taz_%s_online", 3));
        dataSet.remove(String.format("taz_%s_rssi", 3));
      }

      // Check alarm state
      DataSet globalDs = GlobalDataSet.getInstance().getDataSet();
      // The alarm summary goes to the global data set, not to this collector's set.
      globalDs.addProperty("alarm_active", StatusDataSetHelper.isAlarmActive(dataSet));
    }

    // With an RCAP line, the JSON is assembled from the DEVHA lines of this response; otherwise it
    // is taken from the redCap object.
    if(dataSet.getBoolean("evo_plug_management"))
    {
      try
      {
        redCapJSON.put("total_power", totalPlugsPower);
        redCapJSON.put("plugs", plugsArray);
		redCapJSON.put("remote_relays", remoteRelaysArray);
		redCapJSON.put("energy_meters", energyMeterArray);
		redCapJSON.put("power_reducers", powerReducerArray);
		redCapJSON.put("repeaters", repeaterArray);

        dataSet.addProperty("redcap_data", redCapJSON.toString());
        // Read back from the JSON, so it equals totalPlugsPower, the sum of the parsed plug
        // powers.
        dataSet.addProperty("total_plugs_power", redCapJSON.getInt("total_power"));
      }
      catch(Exception e)
      {
        e.printStackTrace();
      }
    }
    else
    {
      try
      {
        boolean enabled;
        // A redcap_enabled value already in the data set, such as one written by an earlier RCAP
        // line, takes precedence over asking redCap.
        if (!dataSet.contains("redcap_enabled"))
          enabled = redCap.isEnabled();
        else
          enabled = dataSet.getBoolean("redcap_enabled");

        if (enabled)
        {
          // Refreshes redCap before reading its JSON; when disabled, its existing JSON is used and
          // the plug total is reported as 0.
          redCap.update(true);
          redCapJSON = redCap.getJSON();
          redCapJSON.put("enabled", true);
          dataSet.addProperty("total_plugs_power", redCapJSON.getInt("total_power"));
        }
        else
        {
          redCapJSON = redCap.getJSON();
          redCapJSON.put("enabled", false);
          dataSet.addProperty("total_plugs_power", 0);
        }
        dataSet.addProperty("redcap_data", redCapJSON.toString(0));
      }
      catch(Exception e)
      {
        e.printStackTrace();
      }
    }

    try
    {
      boolean alarm = false;

      // The alarm needs both the setting enabled and power at or above the threshold. For example,
      // threshold 3.0 and withdrawnPower 3.2 set it; 3.0 sets it too. A settings or data error
      // leaves the previous value.
      if (settings.isWithdrawnAlarmEnabled() && (dataSet.getFloat("withdrawnPower") >= settings.getWithdrawnAlarmThreshold()))
        alarm = true;

      dataSet.addProperty("withdrawnAlarm", alarm);
    }
    catch(Exception e){}
  }

  /**
   * Rebuilds the line as [name, type, subfields...] without field 0. For example, "x;DEVHA1;1;a;b"
   * becomes ["DEVHA1","1","a","b"] for parseRawLine. Types 1 to 5 choose the device class and its
   * target array; other types add nothing.
   */
  private void parseRedCapDeviceData(String[] chunks, int index)
  {
    try
    {
      ArrayList<String> chunksList = new ArrayList<String>();

      String subline[];

      chunksList.add(chunks[1]);
      chunksList.add(chunks[2]);

      subline = chunks[3].split(";");
      Collections.addAll(chunksList, subline);

      int type = Integer.parseInt(chunks[2]);
      switch (type)
      {
        case 1://plug
        {
          Plug plug = new Plug(redCap);
          plug.setIndex(index);
          plug.parseRawLine(chunksList.toArray(new String[chunksList.size()]));
          plugsArray.put(plug.getJSON());
          // Only plugs add to the total that becomes total_plugs_power.
          totalPlugsPower += plug.getPower();
          break;
        }
        case 2://power reducer
        {
          PowerReducer powerReducer = new PowerReducer(redCap);
          powerReducer.setIndex(index);
          powerReducer.parseRawLine(chunksList.toArray(new String[chunksList.size()]));
          powerReducerArray.put(powerReducer.getJSON());

          // A wireless power reducer also publishes its signal strength and online state as flat
          // properties.
          dataSet.addProperty("power_reducer_is_wireless", true);
          dataSet.addProperty("power_reducer_rssi", powerReducer.getRssi());
          dataSet.addProperty("power_reducer_online", powerReducer.isOnline());
          break;
        }
        case 3://repeater
        {
          Repeater repeater = new Repeater(redCap);
          repeater.setIndex(index);
          repeater.parseRawLine(chunksList.toArray(new String[chunksList.size()]));
          repeaterArray.put(repeater.getJSON());
          break;
        }
        case 4://energy meter
        {
          EnergyMeter energyMeter = new EnergyMeter(redCap);
          energyMeter.setIndex(index);
          energyMeter.parseRawLine(chunksList.toArray(new String[chunksList.size()]));
          energyMeterArray.put(energyMeter.getJSON());
          break;
        }
        case 5://remote relay
        {
          RemoteRelay remoteRelay = new RemoteRelay(redCap);
          remoteRelay.setIndex(index);
          remoteRelay.parseRawLine(chunksList.toArray(new String[chunksList.size()]));
          remoteRelaysArray.put(remoteRelay.getJSON());
          break;
        }
      }
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
  }

  /**
   * Simulates how much surplus generation the power reducer absorbs and stores it in the given
   * data set. For example, generation 4000, house 1500 and max load 3000 give diff 2500, current
   * power 2500/3000*10000 = 8333, and consumedPowerByPowerReducer 2.5.
   */
  public static void updateDemoData(DataSet dataSet)
  {
    // Make power reducer visible if enabled and expanded widget wants to show it.
    boolean detailedPowerReducerVisible = false;
    // This reads power_reducer_enabled before the statement below sets it to true, so the
    // earlier value decides whether the demo reducer absorbs power.
    if (dataSet.getBoolean("power_reducer_enabled"))
    {
      if (Elios4youApplication.getInstance().getLocalSettings().getConsumptionBarPowerReducerVisible() &&
              Elios4youApplication.getInstance().getLocalSettings().getDetailedPowerReducerVisible())
      {
        detailedPowerReducerVisible = true;
      }
    }

    dataSet.addProperty("utcTimeStamp", new Date());
    dataSet.addProperty("power_reducer_enabled", true);

    // In demo mode this is always -PWR REDUCER-
    dataSet.addProperty("PWM_MOD", 4);

    // Stored powers are divided by 1000, so they are scaled back up to compare with the integer
    // max load.
    float generated = dataSet.getFloat("producedPower") * 1000;
    float consumedByHouse = dataSet.getFloat("consumedPowerByHouse") * 1000;
    float powerReducerMaxLoad = dataSet.getInt("power_reducer_max_load");
    float consumedByPwrReducer = 0;

    if (detailedPowerReducerVisible)
    {
      float diff = generated - consumedByHouse;
      // A surplus at or above the max load saturates the reducer at 10000.
      if (diff >= powerReducerMaxLoad)
      {
        consumedByPwrReducer = powerReducerMaxLoad;
        dataSet.addProperty("power_reducer_current_power", 10000);
      }
      else
      {
        consumedByPwrReducer = diff;
        int powerReducerCurrentPower = (int)((diff / powerReducerMaxLoad) * 10000.0f);
        // Negative surplus, where the house uses more than is generated, gives a current power of
        // 0.
        if (powerReducerCurrentPower < 0)
          powerReducerCurrentPower = 0;
        dataSet.addProperty("power_reducer_current_power", powerReducerCurrentPower);
      }
    }
    else
    {
      dataSet.addProperty("power_reducer_current_power", 0);
    }

    // With demo production of 0 and a house load of 1500, diff is -1500; this clamp keeps the
    // absorbed power at 0.
    if (consumedByPwrReducer < 0)
      consumedByPwrReducer = 0;
    dataSet.addProperty("consumedPowerByPowerReducer", (consumedByPwrReducer / 1000.0f));
    
    // Runs after the reducer values are set, so it sees the final absorbed power before the ssv
    // value is written.
    StatusDataSetHelper.checkPowerConsistency(dataSet);
    
    dataSet.addProperty("power_reducer_ssv", 2);
    if (!dataSet.getBoolean("power_reducer_enabled"))
    {
      dataSet.addProperty("consumedPowerByPowerReducer", 0.0f);
    }
  }

  /**
   * Package-private flag that guards the one-time demo fill and is reset by the device path.
   */
  boolean dataDemoInitialized = false;

  @Override
  public void addDataSetUpdater(IDataSetUpdater updater)
  {
    // Updaters are kept in insertion order and are not deduplicated, so one added twice is called
    // twice.
    dataSetUpdaters.add(updater);
  }

  @Override
  public void updateDataSetUpdaters()
  {
    for (IDataSetUpdater updater : dataSetUpdaters)
    {
      // Every updater receives the same DataSet instance, not a copy.
      updater.update(dataSet);
    }
  }

  @Override
  protected long getSleepTime()
  {
    // The device fetch rate is set by the interval check in updateFromDevice, so this 1000 ms
    // value alone does not cause a request each second.
    return THREAD_SLEEP_INTERVAL;
  }
}
