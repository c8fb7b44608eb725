/*
 * Switches the relay through the installation settings' "rely_management" pop-up and the monitor's
 * relay pop-up, checking the mode and commands the device records. Each choice reopens the pop-up
 * through the preference's click listener and waits for the new mode and for the pop-up to close.
 * With ECP set, the entry shows a refusal instead, and an older firmware string changes the auto
 * command.
 */
package it.resis.elios4you.relay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.Preference;

import it.resis.elios4you.R;
import it.resis.elios4you.activities.monitor.ActivityMonitorDeviceList;
import it.resis.elios4you.activities.settings.installation.ActivityInstallationSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.device.DeviceStandIn;

/** The relay pop-up's on, off, auto and timer, from the installation settings and from the monitor. */
@RunWith(RobolectricTestRunner.class)
public class RelaySwitchTest extends RelayScreens
{
	@SuppressWarnings("deprecation")
	@Test
	public void installationSettingsEntrySwitchesTheRelay()
	{
		ActivityInstallationSettings settings = open(ActivityInstallationSettings.class);
		Preference entry = settings.findPreference("rely_management");
		// Each row holds the button, the mode expected afterwards and, checked only for the manual
		// mode, the manual state; always on and always off both give the manual mode and differ
		// only in that state.
		int[][] choices = { { R.id.buttonAlwaysOn, DeviceStandIn.RELAY_MANUAL, 1 }, { R.id.buttonAuto, DeviceStandIn.RELAY_AUTO, 1 },
				{ R.id.buttonTimer, DeviceStandIn.RELAY_TIMER, 1 }, { R.id.buttonAlwaysOff, DeviceStandIn.RELAY_MANUAL, 0 } };
		for (int[] choice : choices)
		{
			entry.getOnPreferenceClickListener().onPreferenceClick(entry);
			dialog().findViewById(choice[0]).performClick();
			assertTrue(driver.runUntil(() -> device.getRelayMode() == choice[1] && !dialog().isShowing(), 10000));
			if (choice[1] == DeviceStandIn.RELAY_MANUAL)
				assertEquals(choice[2], device.getRelayManualState());
		}
		// One command per row: always on "@REL 0 1", auto "@REL 1", timer "@REL 2", always off
		// "@REL 0 0"; containsAll does not check their order.
		assertTrue(device.getCommandLog().containsAll(java.util.Arrays.asList("@REL 0 1", "@REL 1", "@REL 2", "@REL 0 0")));
	}

	@SuppressWarnings("deprecation")
	@Test
	public void entryIsBlockedWhileExportControlIsSet()
	{
		device.setParameter("ECP", "12345");
		ActivityInstallationSettings settings = open(ActivityInstallationSettings.class);
		Preference entry = settings.findPreference("rely_management");
		entry.getOnPreferenceClickListener().onPreferenceClick(entry);
		assertEquals(settings.getText(R.string.relay_export_control_feature_disabled).toString(),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void olderFirmwareTakesTheOlderAutoSyntax()
	{
		ActivityMonitorDeviceList list = open(ActivityMonitorDeviceList.class);
		// firmware up to 4.30.78 takes the older syntax for auto
		device.setFirmwareVersions("V1054build78", device.getFirmwareBottom());
		list.findViewById(R.id.itemRelay).performClick();
		dialog().findViewById(R.id.buttonAuto).performClick();
		assertTrue(driver.runUntil(() -> device.getRelayMode() == DeviceStandIn.RELAY_AUTO, 10000));
		// With this firmware the same auto button sends "@REL 1 2" instead of the plain "@REL 1".
		assertTrue(device.getCommandLog().contains("@REL 1 2"));
	}
}
