/*
 * Joins the phone to a device's own Wi-Fi access point. CreateDirectWiFi turns Wi-Fi on if needed
 * and polls scan results for an SSID containing the given text. It then registers a network
 * configuration through addNetwork, stores that SSID as the device identity and, when asked, calls
 * enableNetwork and waits until the active connection matches. Each wait polls once a second for
 * up to a minute with Thread.sleep, so the calling thread blocks and belongs off the main thread.
 * Outcomes are returned as RESULT_ codes, and thread interruption maps to RESULT_CANCELED.
 */
package it.resis.elios4you.activities.wizard.wifi;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import it.resis.elios4you.framework.remotedevice.smartconnection.ConnectionConfiguration;
import it.resis.elios4you.framework.utilities.LogBridge;
import it.resis.elios4you.framework.wifi.ConfigurationSecuritiesV8;

import java.util.List;

public class ConnectionHelper 
{
	public static final int RESULT_OK = 0;
	public static final int RESULT_WIFI_NOT_ENABLED = 1;
	public static final int RESULT_DEVICE_NETWORK_NOT_FOUND = 3;
	public static final int RESULT_CANT_CREATE_NETWORK = 4;
	public static final int RESULT_BAD_ACTIVE_NETWORK = 5;
	public static final int RESULT_DEVICE_NOT_ALLOWED = 6;
	public static final int RESULT_CANCELED = 7;
	public static final int RESULT_OTHER_ERROR = 8;

	/**
	 * Upper bound in milliseconds for each waiting stage; with the one-second poll interval below,
	 * a stage checks about 60 times.
	 */
	private static final int OPERATION_MAX_DURATION = 60000;
	private static final int OPERATION_WAIT_TIME = 1000;

	/**
	 * Returns one of the RESULT_ codes; with connect false it stops after saving the identity,
	 * without activating the network. A null essid or an access point with a null SSID throws
	 * inside the try and becomes RESULT_OTHER_ERROR.
	 */
	public static int CreateDirectWiFi(
		Context context,
		String essid,
		String password, 
		boolean connect) 
	{
		try
		{
			WifiManager wifiMgr = (WifiManager)context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			// A missing WifiManager is reported the same way as Wi-Fi being off.
			if (wifiMgr == null)
			{
				LogBridge.d("returning RESULT_WIFI_NOT_ENABLED");
				return RESULT_WIFI_NOT_ENABLED;
			}
			
			if (!wifiMgr.isWifiEnabled())
			{
				// setWifiEnabled only requests the change, so the state is polled until it turns
				// on or the minute runs out.
				wifiMgr.setWifiEnabled(true);

				long start = System.currentTimeMillis();
				while (!wifiMgr.isWifiEnabled() && (System.currentTimeMillis() - start < OPERATION_MAX_DURATION))
					Thread.sleep(OPERATION_WAIT_TIME);
				
				if (!wifiMgr.isWifiEnabled())
				{
					LogBridge.d("returning RESULT_WIFI_NOT_ENABLED");
					return RESULT_WIFI_NOT_ENABLED;
				}
			}

			ScanResult hotspot = null;


			// while hotspot is not found, or operation execution time is exceeded
			long start = System.currentTimeMillis();
			// The scan is started once; each pass re-reads getScanResults, so results that arrive
			// later in the minute are still seen.
			wifiMgr.startScan();
			do
			{
				// retrieve network list
				List<ScanResult> accessPoints = wifiMgr.getScanResults();

				// retrieve the access point whose SSID contains essid
				for (ScanResult accessPointIterator : accessPoints)
				{					
					// Case-insensitive substring match where the first hit wins: essid e4u-12
					// matches an SSID E4U-12AB.
					if (accessPointIterator.SSID.toUpperCase().contains(essid.toUpperCase()))
					{
						hotspot = accessPointIterator;
						break;
					}
				}
				
				if (hotspot == null)
					Thread.sleep(OPERATION_WAIT_TIME);
			}
			while (hotspot == null && (System.currentTimeMillis() - start < OPERATION_MAX_DURATION));

			if (hotspot == null)
			{
				LogBridge.d("returning RESULT_DEVICE_NETWORK_NOT_FOUND");
				return RESULT_DEVICE_NETWORK_NOT_FOUND;
			}

			// add the network configuration; a failure is only logged
			int hotspotNetWorkdId = addNetwork(wifiMgr, hotspot, password);
			if (hotspotNetWorkdId == -1)
			{
				LogBridge.d("returning RESULT_CANT_CREATE_NETWORK");
			}

			// save device identity in preferences
			ConnectionConfiguration configuration = new ConnectionConfiguration();
			// Quotes are stripped so the stored identity is the bare SSID.
			configuration.setDeviceIdentity(hotspot.SSID.replace("\"", ""));
			configuration.saveToSharedPreferences(context);

			// activate AP
			if (connect)
			{
				// enableNetwork gets a full minute of its own, so together with the wait below
				// this branch can add about two minutes.
				if (!enableNetwork(context, hotspot.SSID, OPERATION_MAX_DURATION))
				{
					LogBridge.d("returning RESULT_BAD_ACTIVE_NETWORK");
					return RESULT_BAD_ACTIVE_NETWORK;
				}
				else
				{

					// wait until wifi manager returns active network which behaves with device identity
					start = System.currentTimeMillis();
					// Errors while reading the connection, such as a null SSID, are swallowed and
					// polling continues to the deadline.
					while (System.currentTimeMillis() - start < OPERATION_MAX_DURATION)
					{
						try
						{
							WifiInfo info = wifiMgr.getConnectionInfo();
							String SSID = info.getSSID().replace("\"", "").toUpperCase();
							if (!SSID.toUpperCase().contains(essid.toUpperCase()))
								Thread.sleep(OPERATION_WAIT_TIME);
							else
							{
								LogBridge.d("SUCCESS: Active network is " + SSID);
								LogBridge.d("returning RESULT_OK");
								return RESULT_OK;
							}
						} catch (Exception e) { }          
					}
					LogBridge.d("FAILED: No active network match device identity " + essid);
					LogBridge.d("returning RESULT_BAD_ACTIVE_NETWORK");
					return RESULT_BAD_ACTIVE_NETWORK;
				}
			}
			

			LogBridge.d("returning RESULT_OK");
			return RESULT_OK;

		}
		catch (InterruptedException ie)
		{
			LogBridge.d(ie.getMessage());
			LogBridge.d("returning RESULT_CANCELED");
			return RESULT_CANCELED;
		}
		catch (Exception e) 
		{
			LogBridge.d(e.getMessage());
			LogBridge.d("returning RESULT_OTHER_ERROR");
			return RESULT_OTHER_ERROR;
		}
	}

	/**
	 * Builds a configuration that uses the security mode detected from the scan result with the
	 * given password and is pinned to the access point's BSSID. Returns the id from addNetwork, or
	 * -1 when both attempts fail.
	 */
	private static int addNetwork(
			WifiManager wifiMgr, 
			ScanResult scanResult, 
			String ssidDevicePassword)
	{
		int netId = -1;

		WifiConfiguration config = new WifiConfiguration();

		// create network
		ConfigurationSecuritiesV8 security = new ConfigurationSecuritiesV8();
		ScanResult scan = scanResult;
		String securityMode = security.getScanResultSecurity(scan);
		security.setupSecurity(config, securityMode, ssidDevicePassword);

		// temporary configuration
		config.BSSID = scanResult.BSSID;     
		config.priority = 99999;

		// The first attempt uses the bare SSID, so for "Dev" it sends Dev, and the retry below
		// sends "Dev" with quotes.
		config.SSID = scanResult.SSID.replace("\"", "");

		netId = wifiMgr.addNetwork(config);

		LogBridge.d("Creating WiFi network" + config.SSID);

		if (netId == -1)
		{
			LogBridge.d("Failed.");

			// retry with the SSID enclosed in quotes
			config.SSID = "\"" + scanResult.SSID.replace("\"", "") + "\"";
			netId = wifiMgr.addNetwork(config);

			LogBridge.d("Creating WiFi network" + config.SSID);

			if (netId != -1)
			{
				LogBridge.d("Success.");
			}
		}
		else
			LogBridge.d("Success.");

		// saveConfiguration runs only for an added network; its outcome is logged but does not
		// change the returned id.
		if (netId != -1)
		{
			LogBridge.d("Saving WiFi configuration...");

			if (wifiMgr.saveConfiguration())
				LogBridge.d("Success.");
			else
				LogBridge.d("Failed.");
		}

		return netId;
	}

	/**
	 * Repeats the search over configured networks until maxOperationDurationMillis passes, and at
	 * once returns the enableNetwork result of the first match, true or false, without retrying.
	 */
	@SuppressLint("DefaultLocale") 
	public static boolean enableNetwork(
			Context context,
			String essid,
			int maxOperationDurationMillis)
	{
		WifiManager wifiMgr = (WifiManager)context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		if (wifiMgr == null)
			return false;

		long start = System.currentTimeMillis();
		while (System.currentTimeMillis() - start < maxOperationDurationMillis)
		{
			int attempt = 1;
			List<WifiConfiguration> configuredNetworks = wifiMgr.getConfiguredNetworks();
			for (WifiConfiguration configuredNetwork : configuredNetworks)
			{
				try
				{
					// Configured SSIDs are compared in quoted form, so essid Dev and "Dev" both
					// match the entry "Dev". An entry that throws, such as one with a null SSID,
					// is logged and skipped.
					if (configuredNetwork.SSID.equals("\"" + essid.replace("\"", "") + "\""))
					{
						LogBridge.d(String.format("Attempt %d to activate network %s", attempt, configuredNetwork.SSID));
						// Passing true asks the system to disable the other configured networks so
						// the phone joins this one.
						boolean result = wifiMgr.enableNetwork(configuredNetwork.networkId, true);

						if (!result)
							LogBridge.d("Failed.");
						else
							LogBridge.d("Success.");

						return result;
					}
				}
				catch (Exception ex)
				{
					LogBridge.d(ex.getMessage());
				}
			}
		}

		LogBridge.d("No network to activate for " + essid);
		
		return false;
	}

	/**
	 * Returns the first non-null connection info found within five seconds, or null when
	 * WifiManager is unavailable or nothing appears in time.
	 */
	public static WifiInfo getActiveWiFiInfo(Context context)
	{
		WifiManager wifiMgr = (WifiManager)context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		if (wifiMgr == null)
			return null;

		long start = System.currentTimeMillis();
		do
		{
        	if (wifiMgr.getConnectionInfo() != null)
        		return wifiMgr.getConnectionInfo();
		}
		while (System.currentTimeMillis() - start < 5000);
        
        return null;
	}
}
