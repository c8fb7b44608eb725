/*
 * Wizard page that waits for the phone to join the device's own Wi-Fi network. It shows the
 * expected network name, built from the code entered earlier, and copies a fixed string to the
 * clipboard. A button opens the system Wi-Fi settings. A two-second CountDownTimer is started in
 * onResume and cancelled in onPause, and it calls checkForWiFi when it finishes. That check either
 * advances the wizard or restarts the timer, so polling repeats every two seconds while the page
 * is visible.
 */
package it.resis.elios4you.activities.wizard.wifi;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import java.util.List;

import it.resis.elios4you.R;
import it.resis.elios4you.framework.remotedevice.smartconnection.ConnectionConfiguration;
import it.resis.elios4you.wizard.WizardActivity;

public class ActivityWiFiWizardActivateWiFiByAndroid extends WizardActivity
{

	// Member variables
	///////////////////////////////////////////////////////////////////
	private TextView currentWiFi;
	private CountDownTimer timerCheck;
	private WifiManager wifiManager;
	/**
	 * Checked in onFinish so that a timer that fires after onPause does not run a Wi-Fi check.
	 */
	private boolean timerEnabled = true;


	// Overridden methods
	///////////////////////////////////////////////////////////////////
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wizard_wifi_select_device_wifi);

		currentWiFi = (TextView) findViewById(R.id.currentWiFi);

		// If the code was never set, toUpperCase throws and both labels keep their layout text.
		// For example, the code "ab12cd34" shows "E4U-AB12CD34" and "E4UAB12CD34".
		try
		{
			((TextView) findViewById(R.id.deviceId)).setText("E4U-" + ConnectionConfiguration.alphanumericOrNumericCode.toUpperCase());
			((TextView) findViewById(R.id.deviceIdBack)).setText("E4U" + ConnectionConfiguration.alphanumericOrNumericCode.toUpperCase());
		}
		catch (Exception e1)
		{

		}

		wizardConfiguration.setNextActivityClass(ActivityWiFiWizardE4UWiFiIdVerify.class);

		setClipboard("7ej8e4jka9");

		wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		// The confirm button stays disabled, so this page only advances through goNext in
		// checkForWiFi.
		setConfirmButtonEnabled(false);

			// The tick interval equals the total time, so onTick does nothing useful and each
			// start yields one onFinish after two seconds.
			timerCheck = new CountDownTimer(2000, 2000)
			{
				public void onTick(long millisUntilFinished)
				{
				}

				public void onFinish()
				{
					if (timerEnabled)
					{
						checkForWiFi();
					}
				}
			};
	}


	/**
	 * Returns true when at least one location provider is enabled, and false if none is enabled or
	 * any call throws.
	 */
	public static boolean isLocationEnabled(Context context)
	{
		boolean result = false;
		try
		{
			LocationManager lm = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
			List<String> providers = lm.getProviders(true);
			result = providers.size() != 0;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return result;
	}


	// Private methods
	///////////////////////////////////////////////////////////////////
	private String getCurrentSSID()
	{

		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		// The SSID reported here is usually wrapped in double quotes, which is why checkForWiFi
		// strips them.
		String ssid = wifiInfo.getSSID();

		return ssid;
	}


	private void checkForWiFi()
	{
		try
		{
			currentWiFi.setText(getCurrentSSID());
			// Quotes are removed and the name is lowercased, so "\"E4U-AB12CD34\"" compares as
			// e4u-ab12cd34.
			String currentSSID = getCurrentSSID().toLowerCase().replace("\"", "").toLowerCase();

			String ConfCode;
			// A numeric code is matched by its hex form: "12345678" parses to 12345678 and becomes
			// "bc614e". Codes that are not numeric, or that are too large for an int, throw and
			// are used as typed.
			try
			{
				ConfCode = Integer.toHexString(Integer.parseInt(ConnectionConfiguration.alphanumericOrNumericCode)).toLowerCase();
			}
			catch (Exception e)
			{
				ConfCode = ConnectionConfiguration.alphanumericOrNumericCode;
			}

			// Matches when the SSID contains the converted code or equals the raw code. Otherwise
			// the timer restarts for another two-second check.
			if (currentSSID.contains(ConfCode) || currentSSID.equals(ConnectionConfiguration.alphanumericOrNumericCode.toLowerCase()))
			{
				goNext();
			}
			else
			{
				timerCheck.start();
			}
			
		}
		catch (Exception e)
		{
			// After an exception the timer is not restarted, so polling resumes only on the next
			// onResume.
			e.printStackTrace();
		}
	}


	@Override
	protected void onResume()
	{
		super.onResume();

		timerEnabled = true;
		// Restarting here resumes polling when the user returns from the system Wi-Fi settings.
		timerCheck.start();
	}


	@Override
	protected void onPause()
	{
		super.onPause();

		timerEnabled = false;
		timerCheck.cancel();
	}


	private void setClipboard(String text)
	{

		ClipboardManager clipboard = (ClipboardManager) getApplicationContext().getSystemService(Context.CLIPBOARD_SERVICE);
		ClipData clip = ClipData.newPlainText("Copied Text", text);
		clipboard.setPrimaryClip(clip);
	}

	public void AndroidWiFi(View view)
	{

		// Opens the system Wi-Fi list so the user can pick the device network; polling picks up
		// again in onResume.
		startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
	}

}
