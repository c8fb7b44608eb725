/*
 * Opens the diagnostic screen from the monitor's menu and compares its fields with the device's
 * constants and the commands it logged. One test covers the full readout over the normal
 * connection. The other saves direct mode and puts the phone on the meter's SSID, then checks the
 * direct signal bar. open() must run before text() and meterSignal(), since both read the activity
 * it stores.
 */
package it.resis.elios4you.diagnostic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import it.resis.elios4you.MeterTestBase;
import it.resis.elios4you.R;
import it.resis.elios4you.activities.diagnostic.ActivityDiagnostic;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowWifiInfo;

import stubs.device.DeviceStandIn;

/** The diagnostic page from the main menu shows what the meter answers. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DiagnosticTest extends MeterTestBase
{
	/**
	 * Diagnostic activity set by open(); null until then.
	 */
	private Activity a;

	@Test
	public void showsTheMetersFirmwareSignalServerHistoryAndLog()
	{
		open();
		// The four fields are awaited together, up to 20 s, before the screenshot and the exact
		// checks.
		assertTrue(driver.runUntil(() -> text(R.id.textViewDeviceLog).length() > 0 && text(R.id.textViewNewerSampleDate).length() > 0
				&& text(R.id.textViewCloudInit).length() > 0 && text(R.id.textViewSerialNumber).length() > 0, 20000));
		driver.screenshot("diagnostic");

		assertEquals(DeviceStandIn.FIRMWARE_TOP, text(R.id.textViewTopModuleFirmwareVersion));
		assertEquals(DeviceStandIn.FIRMWARE_BOTTOM, text(R.id.textViewBottomModuleFirmwareVersion));
		assertEquals(DeviceStandIn.SERIAL, text(R.id.textViewSerialNumber));
		assertEquals(DeviceStandIn.HARDWARE_MARK, text(R.id.textViewHwVersion));
		// The bar shows dBm plus 90: -60 dBm gives 30.
		assertEquals(meterSignal() + 90, ((ProgressBar) a.findViewById(R.id.progressBarIndirectE4U)).getProgress());
		assertEquals("6", text(R.id.textViewWiFiChannel));
		assertEquals(a.getString(R.string.activity_dialog_yes), text(R.id.textViewCloudInit));
		// Pattern dd/MM/yyyy HH.mm in Locale.US, so a start of 12 June 2024 13:00 reads 12/06/2024
		// 13.00.
		assertEquals(new SimpleDateFormat("dd/MM/yyyy HH.mm", Locale.US).format(new Date(device.getHistoryStartMillis())),
				text(R.id.textViewOlderSampleDate));
		assertTrue(text(R.id.textViewDeviceLog).contains("Wifi AtWa = 3\n"));
		// containsAll checks only that each command was sent, not their order.
		assertTrue(device.getCommandLog().containsAll(Arrays.asList("@wfi", "@srv", "@inf", "@hwr", "@me1", "@me2", "@wel 1")));
	}

	@Test
	public void directModeFillsTheMetersBarFromTheMetersSignal()
	{
		// The preference file is named literally here, not through ConnectionConfiguration.
		driver.app.getSharedPreferences("connectionConfiguration", Context.MODE_PRIVATE).edit()
				.putString("directMode", "1").putString("directModeAddress", "127.0.0.1").commit();
		WifiInfo onMetersNetwork = ShadowWifiInfo.newInstance();
		// The SSID is set with quotes around it.
		shadowOf(onMetersNetwork).setSSID("\"" + DeviceStandIn.DEVICE_IDENTITY + "\"");
		shadowOf((WifiManager) driver.app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(onMetersNetwork);
		open();
		assertEquals(meterSignal() + 90, ((ProgressBar) a.findViewById(R.id.progressBarDirectE4U)).getProgress());
	}

	private void open()
	{
		driver.toMonitor();
		a = driver.openFromMenu(R.string.activity_main_menu_diagnostic_title, ActivityDiagnostic.class);
		assertNotNull(a);
	}

	/** The meter's signal once shown, checked against the stand-in's range (-58 to -62 dBm). */
	private int meterSignal()
	{
		assertTrue(driver.runUntil(() -> text(R.id.textViewWiFiSignalE4U).length() > 0, 20000));
		String signal = text(R.id.textViewWiFiSignalE4U);
		// The assertion message is the shown text, so a failure prints what was displayed.
		assertTrue(signal, signal.matches("-(58|59|60|61|62) dBm"));
		// "-60 dBm" split at the space gives "-60", parsed as -60.
		return Integer.parseInt(signal.split(" ")[0]);
	}

	private String text(int id)
	{
		return ((TextView) a.findViewById(id)).getText().toString();
	}
}
