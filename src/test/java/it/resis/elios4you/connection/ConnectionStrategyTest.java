/*
 * Tests each connection strategy of SmartConnection from the app's launch: LAN discovery, direct
 * access point and the relay in auto mode, plus two relay failures. Each test stores the
 * connection preferences a wizard would write, launches to the monitor and checks several things.
 * The connection must be CONNECTED, the connection_type in GlobalDataSet must be the expected one,
 * and the meter's command log must show it answered. The relay tests put a RelayStandIn,
 * forwarding to the device's port, between the app and the meter.
 */
package it.resis.elios4you.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;

import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;

import it.resis.elios4you.Elios4youApplication;
import it.resis.elios4you.MeterTestBase;
import it.resis.elios4you.framework.data.GlobalDataSet;
import it.resis.elios4you.framework.remotedevice.DeviceManager;
import it.resis.elios4you.framework.remotedevice.smartconnection.ConnectionState;
import it.resis.elios4you.framework.remotedevice.smartconnection.RelayConnectionHelper;
import it.resis.elios4you.framework.remotedevice.smartconnection.SmartConnection;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWifiInfo;

import stubs.device.DeviceStandIn;
import stubs.relay.RelayStandIn;

/**
 * Each strategy of SmartConnection.connect from the program's start (the static address is the start
 * test's path): the launcher's check connects, the monitor opens and the meter answers.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectionStrategyTest extends MeterTestBase
{
	public ConnectionStrategyTest()
	{
		super(false);
	}

	@Before
	public void wizardDone()
	{
		// With the wizard marked complete and no import pending, the launcher's check goes
		// straight to connecting.
		Elios4youApplication.getInstance().getLocalSettings().setInstallationWizardComplete(true);
		Elios4youApplication.getInstance().getLocalSettings().setConnectionConfigurationNeedImport(false);
	}

	/** The connection a wizard stores for the stand-in, with the given relay mode. */
	private SharedPreferences.Editor configured(String relayMode)
	{
		// The editor is returned uncommitted so callers can add more keys before commit; ports are
		// stored as strings.
		return driver.app.getSharedPreferences("connectionConfiguration", Context.MODE_PRIVATE).edit()
				.putString("deviceIdentity", DeviceStandIn.DEVICE_IDENTITY)
				.putString("devicePort", String.valueOf(device.getPort()))
				.putString("relayMode", relayMode);
	}

	private SmartConnection connectsFromStart(int connectionType)
	{
		// toMonitor is given up to 40000 ms, enough for the discovery to fail before the relay is
		// tried in the auto test.
		driver.toMonitor(40000);
		SmartConnection connection = DeviceManager.getRemoteDevice().getConnection();
		assertEquals(ConnectionState.CONNECTED, connection.getState());
		assertEquals(connectionType, GlobalDataSet.getInstance().getDataSet().getInt("connection_type"));
		assertTrue(DeviceManager.getRemoteDevice().canTalk());
		// An @me0 command in the device's log shows the meter was actually talked to after the
		// connection came up.
		assertTrue(device.getCommandLog().contains("@me0"));
		return connection;
	}

	@Test
	public void lanDiscoveryFindsTheMeterByItsSerial()
	{
		// Discovery is aimed at the loopback address and the device's discovery port, so the meter
		// is found by its serial.
		PreferenceManager.getDefaultSharedPreferences(driver.app).edit().putString("discoveryAddress", "127.0.0.1")
				.putString("discoveryPort", String.valueOf(device.getDiscoveryPort())).commit();
		// Relay mode off leaves only local ways to connect.
		configured("off").commit();
		SmartConnection connection = connectsFromStart(SmartConnection.CONNECTION_TYPE_LOCAL);
		assertEquals("127.0.0.1", connection.getRemoteAddress());
		assertTrue(!connection.isProxyConnected());
	}

	@Test
	public void directModeReachesTheMeterAccessPoint()
	{
		// The phone's Wi-Fi reports the meter's identity as its SSID, which together with
		// directMode 1 selects the direct connection.
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID(DeviceStandIn.DEVICE_IDENTITY);
		shadowOf((WifiManager) driver.app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
		configured("off").putString("directMode", "1").putString("directModeAddress", "127.0.0.1").commit();
		connectsFromStart(SmartConnection.CONNECTION_TYPE_DIRECT);
		// the check reads the meter's clock in direct mode
		assertTrue(device.getCommandLog().contains("@CLK"));
	}

	@Test
	public void relayRefusesAWrongPinAndAServiceOutOfReachGivesNoSocket() throws Exception
	{
		// The relay forwards to the device's port.
		RelayStandIn relay = new RelayStandIn(0, device.getPort());
		relay.start();
		// A port is reserved and then closed, so nothing listens on it.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		try
		{
			// A wrong PIN gets no connection, only null.
			assertNull(RelayConnectionHelper.createConnection("127.0.0.1", relay.getPort(), DeviceStandIn.SERIAL, "99999", "abcde"));
			// the refused request is asked again without the app id
			assertEquals("DevDiscover[" + DeviceStandIn.SERIAL + ":99999]", relay.getRequests().get(2));
			// A relay address where nothing listens also yields null.
			assertNull(RelayConnectionHelper.createConnection("127.0.0.1", closed.getLocalPort(), DeviceStandIn.SERIAL, "99999", "abcde"));
		}
		finally
		{
			relay.stop();
		}
	}

	@Test
	public void autoModeFallsBackToTheRelayEncryptedWithThePin() throws Exception
	{
		RelayStandIn relay = new RelayStandIn(0, device.getPort());
		relay.start();
		// no meter answers the discovery on this network
		DatagramSocket silent = new DatagramSocket(0, InetAddress.getLoopbackAddress());
		try
		{
			// Discovery is aimed at a socket that is bound but never replies, so the LAN attempt
			// finds nothing.
			PreferenceManager.getDefaultSharedPreferences(driver.app).edit().putString("discoveryAddress", "127.0.0.1")
					.putString("discoveryPort", String.valueOf(silent.getLocalPort())).commit();
			// Auto mode with the relay's address and port and the default PIN.
			configured("auto").putString("connServiceAddress", "127.0.0.1").putString("connServicePort", String.valueOf(relay.getPort()))
					.putString("securityPin", DeviceStandIn.DEFAULT_PIN).commit();
			// The connection falls back to the internet type through the proxy.
			assertTrue(connectsFromStart(SmartConnection.CONNECTION_TYPE_INTERNET).isProxyConnected());
			// The relay is first asked for its list, then for the device with the serial and the
			// PIN.
			assertEquals("RelayList", relay.getRequests().get(0));
			assertTrue(relay.getRequests().get(1).startsWith("DevDiscover[" + DeviceStandIn.SERIAL + ":" + DeviceStandIn.DEFAULT_PIN + ":"));
			// The full parameter read reached the meter over the relay.
			assertTrue(device.getCommandLog().contains("@PAR ALL"));
		}
		finally
		{
			silent.close();
			relay.stop();
		}
	}
}
