/*
 * Each test drives the app under Robolectric through one way of setting up the meter's Wi-Fi,
 * pressing buttons, typing codes and switching the phone's reported network with phoneJoins. The
 * @Before step clears the static ConnectionConfiguration codes, points the default preferences at
 * loopback and the device's ports, and puts the phone on HOME. page() waits for a screen and its
 * dialog, and ok() and answer() act on it. finishConnected() ends the wizard paths on the monitor
 * and returns the saved connection preferences. The tests then check those preferences, the
 * device's received Wi-Fi values and its command log.
 */
package it.resis.elios4you.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import it.resis.elios4you.AppDriver;
import it.resis.elios4you.Elios4youApplication;
import it.resis.elios4you.MeterTestBase;
import it.resis.elios4you.R;
import it.resis.elios4you.activities.monitor.ActivityEnergyMonitor;
import it.resis.elios4you.activities.startup.ActivityStartupCheck;
import it.resis.elios4you.activities.wizard.wifi.ActivityWiFiWizardActivateWiFiByAndroid;
import it.resis.elios4you.activities.wizard.wifi.ActivityWiFiWizardE4UResetButton;
import it.resis.elios4you.activities.wizard.wifi.ActivityWiFiWizardE4UWiFiId;
import it.resis.elios4you.activities.wizard.wifi.ActivityWiFiWizardE4UWiFiIdVerify;
import it.resis.elios4you.activities.wizard.wifi.ActivityWiFiWizardEditSettings;
import it.resis.elios4you.activities.wizard.wifi.ActivityWiFiWizardIndirectSendAndVerify;
import it.resis.elios4you.activities.wizard.wifi.ActivityWiFiWizardLevels;
import it.resis.elios4you.activities.wizard.wifi.ActivityWiFiWizardSelectConfiguredNetwork;
import it.resis.elios4you.activities.wizard.wifi.ActivityWiFiWizardSuggestions;
import it.resis.elios4you.activities.wizard.wifi.WizardE4UWiFiEnterId;
import it.resis.elios4you.activities.wizard.wifi.WizardE4UWiFiSelectType;
import it.resis.elios4you.activities.wizard.wifi.WizardE4UWiFiSelectTypeIndirect;
import it.resis.elios4you.activities.wizard.wifi.WizardE4UWiFiWPSInfo;
import it.resis.elios4you.framework.remotedevice.DeviceManager;
import it.resis.elios4you.framework.remotedevice.smartconnection.ConnectionConfiguration;
import it.resis.elios4you.framework.remotedevice.smartconnection.ConnectionState;
import it.resis.elios4you.wizard.WizardActivity;
import it.resis.wifiman.WiFiManActivityDeviceReset;
import it.resis.wifiman.WiFiManActivityHomeNetwork;
import it.resis.wifiman.WiFiManActivitySelectDeviceWiFi;
import it.resis.wifiman.WiFiManActivityVerifyDeviceWiFi;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;

import stubs.device.DeviceStandIn;
import stubs.relay.RelayStandIn;

/**
 * The Wi-Fi set-up wizard's paths and the meter's Wi-Fi reset (wifiman), walked through their screens
 * as the user and the phone would, to the saved connection, the @cfg values the meter received and
 * the app connected to it.
 */
@RunWith(RobolectricTestRunner.class)
public class WiFiWizardTest extends MeterTestBase
{
	/**
	 * SSID of the phone's home network. It is the network picked from the scan and the one the
	 * meter is told to join.
	 */
	private static final String HOME = "HomeNetwork";

	public WiFiWizardTest()
	{
		super(false);
	}

	/**
	 * The static codes outlive a test in the same JVM, so they are reset here before each test.
	 */
	@Before
	public void homeNetwork()
	{
		// a new process: the wizard's shared values start empty
		ConnectionConfiguration.discoveryCode = null;
		ConnectionConfiguration.alphanumericOrNumericCode = null;
		// the meter's access point, its port and the discovery broadcast point at the stand-in
		PreferenceManager.getDefaultSharedPreferences(driver.app).edit().putString("directModeAddress", "127.0.0.1")
				.putString("devicePort", String.valueOf(device.getPort())).putString("connServiceAddress", "127.0.0.1")
				.putString("discoveryAddress", "127.0.0.1").putString("discoveryPort", String.valueOf(device.getDiscoveryPort())).commit();
		// The phone starts on HOME. Tests later move it to the meter's access point, and back to
		// HOME where a path needs it.
		phoneJoins(HOME);
	}

	/**
	 * Only the connection info reported by the shadow WifiManager changes. Nothing is broadcast,
	 * so the app sees the new SSID only when it next reads that info.
	 */
	private void phoneJoins(String ssid)
	{
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID(ssid);
		shadowOf((WifiManager) driver.app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
	}

	/** Waits for the page and for its progress dialog to close, as the user does. */
	@SuppressWarnings("unchecked")
	private <T extends Activity> T page(Class<T> cls)
	{
		// The message is the class's simple name, so a timeout says which screen never came.
		assertNotNull(cls.getSimpleName(), driver.waitFor(cls, 60000));
		// Passes when no dialog was ever shown or the latest one is hidden. The result is not
		// asserted, so a dialog still open after 30 s does not fail the test here.
		driver.runUntil(() -> ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing(), 30000);
		// Unchecked cast: it relies on the current activity being the class just waited for.
		return (T) driver.current();
	}

	/**
	 * Waits for the screen, then calls its confirm handler directly with a null view instead of
	 * clicking a button.
	 */
	private void ok(Class<? extends WizardActivity> cls)
	{
		page(cls).clickOk(null);
	}

	private void answer(int button)
	{
		// ProgressDialog is an AlertDialog, so it is excluded here. Otherwise a showing progress
		// dialog would be taken as the question to answer.
		driver.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& !(ShadowAlertDialog.getLatestAlertDialog() instanceof android.app.ProgressDialog), 10000);
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
	}

	/**
	 * Used by the direct, indirect and wifiman paths: with nothing configured, the startup check
	 * shows its no-configuration panel, and the wizard is started from there.
	 */
	private void wizardFromNoDevicePanel()
	{
		driver.launch();
		assertTrue(driver.runUntil(() -> driver.current() instanceof ActivityStartupCheck
				&& driver.current().findViewById(R.id.layoutNoConfiguration).getVisibility() == View.VISIBLE, 20000));
		((ActivityStartupCheck) driver.current()).clickStartConfigurationWizard(null);
	}

	/**
	 * Types the device's serial into the given field, then confirms the screen.
	 */
	private void typeCode(Class<? extends WizardActivity> cls, int field)
	{
		((EditText) page(cls).findViewById(field)).setText(DeviceStandIn.SERIAL);
		ok(cls);
	}

	/** Declines the measure test and ends on the monitor, connected to the meter. */
	private SharedPreferences finishConnected()
	{
		answer(DialogInterface.BUTTON_NEGATIVE);
		assertNotNull(driver.waitFor(ActivityEnergyMonitor.class, 60000));
		assertEquals(ConnectionState.CONNECTED, DeviceManager.getRemoteDevice().getConnection().getState());
		assertTrue(Elios4youApplication.getInstance().getLocalSettings().getInstallationWizardComplete());
		return driver.app.getSharedPreferences(ConnectionConfiguration.SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
	}

	@Test
	public void directPathConnectsToTheMeterAccessPoint()
	{
		wizardFromNoDevicePanel();
		// Direct is chosen explicitly. The indirect test's plain confirm shows the screen's
		// default leads to the indirect branch.
		page(WizardE4UWiFiSelectType.class).findViewById(R.id.radioDirect).performClick();
		ok(WizardE4UWiFiSelectType.class);
		ok(ActivityWiFiWizardE4UResetButton.class);
		typeCode(ActivityWiFiWizardE4UWiFiId.class, R.id.editTextWifiId);
		page(ActivityWiFiWizardActivateWiFiByAndroid.class);
		// The activate screen is passed once the phone reports the meter's SSID.
		phoneJoins(DeviceStandIn.DEVICE_IDENTITY);
		WizardActivity verify = page(ActivityWiFiWizardE4UWiFiIdVerify.class);
		assertTrue(driver.runUntil(() -> verify.getConfirmButton().isEnabled(), 60000));
		verify.clickOk(null);
		SharedPreferences saved = finishConnected();
		assertEquals("1", saved.getString("directMode", null));
		assertEquals("127.0.0.1", saved.getString("directModeAddress", null));
		assertEquals(DeviceStandIn.DEVICE_IDENTITY, saved.getString("deviceIdentity", null));
		// The direct path sends the meter no Wi-Fi settings, so its received configuration stays
		// empty.
		assertTrue(device.getWifiConfiguration().isEmpty());
		// the page's network callback goes with the page; the connection's own stays
		assertTrue(driver.runUntil(() -> verify.isDestroyed(), 10000));
		// Exactly one callback remains once the verify screen is destroyed.
		assertEquals(1, shadowOf((ConnectivityManager) driver.app.getSystemService(Context.CONNECTIVITY_SERVICE)).getNetworkCallbacks().size());
	}

	@Test
	public void indirectPathSendsTheHomeNetworkToTheMeter()
	{
		wizardFromNoDevicePanel();
		// Confirming without a choice keeps each screen's default, which here leads through the
		// indirect branch to the suggestions.
		ok(WizardE4UWiFiSelectType.class);
		ok(WizardE4UWiFiSelectTypeIndirect.class);
		ok(ActivityWiFiWizardSuggestions.class);
		ok(ActivityWiFiWizardE4UResetButton.class);

		// the phone's scan sees the home network and the meter's own access point
		Activity select = page(ActivityWiFiWizardSelectConfiguredNetwork.class);
		ScanResult home = ShadowScanResult.newInstance(HOME, "00:11:22:33:44:55", "[WPA2-PSK-CCMP][ESS]", -50, 2437);
		ScanResult meter = ShadowScanResult.newInstance(DeviceStandIn.DEVICE_IDENTITY, "00:11:22:33:44:77", "[ESS]", -40, 2437);
		shadowOf((WifiManager) driver.app.getSystemService(Context.WIFI_SERVICE)).setScanResults(Arrays.asList(home, meter));
		// The broadcast with EXTRA_RESULTS_UPDATED true reports a finished scan, and run(500) lets
		// the screen read the results.
		driver.app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION).putExtra(WifiManager.EXTRA_RESULTS_UPDATED, true));
		driver.run(500);
		ListView list = (ListView) select.findViewById(R.id.listViewWifiList);
		// Two results were given but the list holds one entry: the meter's own access point is
		// left out, and only HOME is offered.
		assertEquals(1, list.getAdapter().getCount());
		// Without populateItems the list has no item views, and the click by text would find
		// nothing.
		shadowOf(list).populateItems();
		shadowOf(list).clickFirstItemContainingText(HOME);
		ok(ActivityWiFiWizardSelectConfiguredNetwork.class);

		// the code comes from the meter's access point seen in the scan
		assertEquals(DeviceStandIn.SERIAL, ((EditText) page(ActivityWiFiWizardE4UWiFiId.class).findViewById(R.id.editTextWifiId)).getText().toString());
		ok(ActivityWiFiWizardE4UWiFiId.class);
		page(ActivityWiFiWizardActivateWiFiByAndroid.class);
		phoneJoins(DeviceStandIn.DEVICE_IDENTITY);
		// the meter sees the home network (@sca): on to the signal levels
		ok(ActivityWiFiWizardLevels.class);
		((EditText) page(ActivityWiFiWizardEditSettings.class).findViewById(R.id.editTextPassword)).setText("home-secret");
		ok(ActivityWiFiWizardEditSettings.class);

		// The phone goes back to HOME only after the meter has received the apply value. Only then
		// is the confirm button awaited.
		WizardActivity send = page(ActivityWiFiWizardIndirectSendAndVerify.class);
		assertTrue(driver.runUntil(() -> device.getWifiConfiguration().containsKey("apply"), 30000));
		phoneJoins(HOME);
		assertTrue(driver.runUntil(() -> send.getConfirmButton().isEnabled(), 60000));
		// An enabled button alone is not taken as success: the success text must also be on
		// screen.
		assertTrue(AppDriver.texts(send.getWindow().getDecorView()).contains(send.getString(R.string.wifi_wizard_indirect_verify_success)));
		send.clickOk(null);
		SharedPreferences saved = finishConnected();

		Map<String, String> cfg = device.getWifiConfiguration();
		// Here the SSID reaches the meter unquoted. The wifiman path below sends it in double
		// quotes.
		assertEquals(HOME, cfg.get("ssid"));
		assertEquals("2", cfg.get("sec"));
		// The key is the password typed on the settings screen.
		assertEquals("home-secret", cfg.get("key"));
		assertEquals("1", cfg.get("dhcp"));
		assertEquals("1", cfg.get("apply"));
		assertTrue(device.getCommandLog().contains("@sca"));
		// The saved PIN and the meter's PIN parameter both equal DEFAULT_PIN, so app and meter
		// share the key.
		assertEquals(DeviceStandIn.DEFAULT_PIN, saved.getString("securityPin", null));
		assertEquals(DeviceStandIn.DEFAULT_PIN, device.getParameter("PIN"));
		assertEquals("auto", saved.getString("relayMode", null));
		assertEquals("false", saved.getString("useStaticIp", null));
		assertEquals("0", saved.getString("directMode", null));
	}

	@Test
	public void wpsPathFindsTheMeterOnTheHomeNetwork() throws Exception
	{
		// Port 0 lets the system choose a free port for the relay. The app is sent there through
		// connServicePort.
		RelayStandIn relay = new RelayStandIn(0, device.getPort());
		relay.start();
		PreferenceManager.getDefaultSharedPreferences(driver.app).edit().putString("connServicePort", String.valueOf(relay.getPort())).commit();
		// Unlike the other paths, the app is already configured and showing the monitor, so the
		// wizard is opened from the menu.
		driver.configuredFor(device.getPort()).toMonitor(40000);
		driver.openFromMenu(R.string.activity_main_menu_install_wizard_title, WizardE4UWiFiSelectType.class);

		page(WizardE4UWiFiSelectType.class).findViewById(R.id.radioIndirect).performClick();
		ok(WizardE4UWiFiSelectType.class);
		page(WizardE4UWiFiSelectTypeIndirect.class).findViewById(R.id.useWPS).performClick();
		ok(WizardE4UWiFiSelectTypeIndirect.class);
		ok(WizardE4UWiFiWPSInfo.class);
		typeCode(WizardE4UWiFiEnterId.class, R.id.editTextDeviceId);
		// The first confirm after typing leaves this screen open. Its button is enabled later and
		// pressed a second time.
		WizardActivity enterId = page(WizardE4UWiFiEnterId.class);
		assertTrue(driver.runUntil(() -> enterId.getConfirmButton().isEnabled(), 30000));
		enterId.clickOk(null);
		SharedPreferences saved = finishConnected();
		assertEquals(DeviceStandIn.DEVICE_IDENTITY, saved.getString("deviceIdentity", null));
		assertEquals("false", saved.getString("useStaticIp", null));
		assertEquals("auto", saved.getString("relayMode", null));
		// The wizard ends on a direct link; the relay settings stay saved for later use.
		assertFalse(DeviceManager.getRemoteDevice().getConnection().isProxyConnected());
		assertEquals("127.0.0.1", saved.getString("connServiceAddress", null));
		assertEquals(String.valueOf(relay.getPort()), saved.getString("connServicePort", null));
		assertEquals(DeviceStandIn.DEFAULT_PIN, saved.getString("securityPin", null));

		// away from home no meter answers the discovery: the link goes through the relay
		DatagramSocket silent = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		try
		{
			// Discovery now goes to a socket that never replies.
			PreferenceManager.getDefaultSharedPreferences(driver.app).edit().putString("discoveryPort", String.valueOf(silent.getLocalPort())).commit();
			DeviceManager.startRemoteDevice();
			assertEquals(ConnectionState.CONNECTED, DeviceManager.getRemoteDevice().getConnection().getState());
			assertTrue(DeviceManager.getRemoteDevice().getConnection().isProxyConnected());
		}
		finally
		{
			// Runs even when an assertion fails, so the socket and relay ports are freed for later
			// tests.
			silent.close();
			relay.stop();
		}
	}

	@Test
	public void wifimanResetsTheMeterWiFiAndReconnects()
	{
		wizardFromNoDevicePanel();
		ok(WizardE4UWiFiSelectType.class);
		// The wifiMan button leaves the wizard for the reset screens.
		page(WizardE4UWiFiSelectTypeIndirect.class).findViewById(R.id.wifiMan).performClick();
		page(WiFiManActivityDeviceReset.class).clickOk(null);
		page(WiFiManActivityHomeNetwork.class).clickOk(null);
		page(WiFiManActivitySelectDeviceWiFi.class);
		phoneJoins(DeviceStandIn.DEVICE_IDENTITY);
		Activity verify = driver.waitFor(WiFiManActivityVerifyDeviceWiFi.class, 30000);
		assertNotNull(verify);
		// The dialog shown on the verify screen is kept, so the wait below follows that one dialog
		// and not a later one.
		assertTrue(driver.runUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing(), 10000));
		Dialog wait = ShadowDialog.getLatestDialog();
		assertTrue(driver.runUntil(() -> !wait.isShowing(), 90000));
		// the result is told and the screen hands on to the start, which reaches the monitor
		assertEquals(driver.app.getString(R.string.wifi_wizard_indirect_verify_success), ShadowToast.getTextOfLatestToast());
		assertTrue(verify.isFinishing());
		assertNotNull(driver.waitFor(ActivityEnergyMonitor.class, 30000));

		Map<String, String> cfg = device.getWifiConfiguration();
		// The SSID arrives wrapped in double quotes, "\"HomeNetwork\"", while wifiSSID below is
		// saved without them.
		assertEquals("\"" + HOME + "\"", cfg.get("ssid"));
		assertEquals("2", cfg.get("sec"));
		assertEquals("1", cfg.get("dhcp"));
		assertEquals("1", cfg.get("apply"));
		assertTrue(device.getCommandLog().contains("@me0"));
		SharedPreferences saved = driver.app.getSharedPreferences(ConnectionConfiguration.SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
		assertEquals(HOME, saved.getString("wifiSSID", null));
		assertEquals(DeviceStandIn.DEFAULT_PIN, saved.getString("securityPin", null));
		assertEquals(DeviceStandIn.DEVICE_IDENTITY, saved.getString("deviceIdentity", null));
		assertTrue(Elios4youApplication.getInstance().getLocalSettings().getInstallationWizardComplete());
		assertEquals(ConnectionState.CONNECTED, DeviceManager.getRemoteDevice().getConnection().getState());
	}
}
