/*
 * Drives the relay export-control screen from the installation settings through a set-then-clear
 * cycle against the test's device. openExportControl reaches the screen by calling the
 * preference's click listener, then waits for the last dialog to close; key fills the password
 * field and checks that the protected part and OK are available. The first pass enables the
 * control, is refused on an empty activation threshold, then writes thresholds 80 and 60. The
 * second pass, keyed only with the first code, sends "@xpc -" and empties the first field of the
 * stored value while the thresholds stay.
 */
package it.resis.elios4you.relay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.Preference;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import it.resis.elios4you.R;
import it.resis.elios4you.activities.settings.installation.ActivityInstallationSettings;
import it.resis.elios4you.activities.settings.installation.ActivityRelayExportControl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stubs.device.DeviceStandIn;

/** The relay's export control, from the installation settings: set with a password, then cleared. */
@RunWith(RobolectricTestRunner.class)
public class RelayExportControlTest extends RelayScreens
{
	@Test
	public void exportControlIsSetAndCleared()
	{
		ActivityInstallationSettings settings = open(ActivityInstallationSettings.class);
		ActivityRelayExportControl screen = openExportControl(settings);
		key(screen, "11235813");
		// The second text keyed here reappears as the first field of the stored value,
		// "12345;80;60;60;600", and is emptied again in the second pass.
		key(screen, "12345");
		screen.findViewById(R.id.checkBoxEnabled).performClick();
		// an empty threshold is told as an invalid value and the screen stays open
		type(screen, R.id.editTextActivationThreshold, "");
		screen.findViewById(R.id.textViewButtonOk).performClick();
		assertEquals(screen.getText(R.string.relay_export_control_invalid_value), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		// The refusal leaves this same screen open, so it takes the corrected thresholds below.
		assertTrue(!screen.isFinishing());
		type(screen, R.id.editTextActivationThreshold, "80");
		type(screen, R.id.editTextDeactivationThreshold, "60");
		screen.findViewById(R.id.textViewButtonOk).performClick();
		assertTrue(driver.runUntil(() -> screen.isDestroyed(), 10000));
		// The last two fields, 60 and 600, are not typed anywhere in this test.
		assertEquals("12345;80;60;60;600", device.getExportControl());
		assertEquals(DeviceStandIn.RELAY_EXPORT_CONTROL, device.getRelayMode());

		ActivityRelayExportControl again = openExportControl(settings);
		assertEquals("80", ((EditText) again.findViewById(R.id.editTextActivationThreshold)).getText().toString());
		// Only the first code is keyed this time and the check box is left alone; OK then clears
		// the control, leaving the first field and the ECP parameter empty.
		key(again, "11235813");
		again.findViewById(R.id.textViewButtonOk).performClick();
		assertTrue(driver.runUntil(() -> again.isDestroyed(), 10000));
		assertTrue(device.getCommandLog().contains("@xpc -"));
		assertEquals(";80;60;60;600", device.getExportControl());
		assertEquals("", device.getParameter("ECP"));
	}

	@SuppressWarnings("deprecation")
	private ActivityRelayExportControl openExportControl(ActivityInstallationSettings settings)
	{
		driver.waitFor(ActivityInstallationSettings.class, 5000);
		Preference entry = settings.findPreference("relay_export_control");
		entry.getOnPreferenceClickListener().onPreferenceClick(entry);
		// The wait for the last dialog to close comes before the caller reads the fields, as the
		// reopened screen's 80 shows.
		ActivityRelayExportControl screen = (ActivityRelayExportControl) driver.waitFor(ActivityRelayExportControl.class, 5000);
		driver.runUntil(() -> !dialog().isShowing(), 10000);
		return screen;
	}

	/** The password field holds the text, its last key is released: the protected settings and OK stay open. */
	private static void key(ActivityRelayExportControl screen, String text)
	{
		// The key code comes from the last character: for "12345" it is KEYCODE_0 + '5' - '0',
		// that is KEYCODE_5, so the text must end in a digit.
		type(screen, R.id.editTextPassword, text).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_0 + text.charAt(text.length() - 1) - '0'));
		assertEquals(View.VISIBLE, screen.findViewById(R.id.protectedContent).getVisibility());
		assertTrue(screen.findViewById(R.id.textViewButtonOk).isEnabled());
	}

	private static EditText type(ActivityRelayExportControl screen, int id, String value)
	{
		EditText field = (EditText) screen.findViewById(id);
		field.setText(value);
		return field;
	}
}
