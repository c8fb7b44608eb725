package it.resis.elios4you.redcap;

import static it.resis.elios4you.redcap.RedCapPath.YES;
import static it.resis.elios4you.redcap.RedCapPath.click;
import static it.resis.elios4you.redcap.RedCapPath.dialogSays;
import static it.resis.elios4you.redcap.RedCapPath.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.View;
import android.widget.ListView;

import it.resis.elios4you.AppDriver;
import it.resis.elios4you.MeterTestBase;
import it.resis.elios4you.R;
import it.resis.elios4you.activities.redcap.ActivityPlugWizardBindingOK;
import it.resis.elios4you.activities.redcap.ActivityPlugWizardStart;
import it.resis.elios4you.activities.redcap.ActivityRedCapSettings;
import it.resis.elios4you.activities.redcap.AddSmartRCDevice;
import it.resis.elios4you.activities.redcap.AddTADevice;
import it.resis.elios4you.activities.redcap.DeviceListActivity;
import it.resis.elios4you.activities.redcap.EditTADevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.device.DeviceStandIn;

/** The RedCap settings reached from the main menu: enable, reset, add (plug, current sensor), list, edit, delete, the plug wizard. */
@RunWith(RobolectricTestRunner.class)
public class RedCapSettingsTest extends MeterTestBase
{

	@Test
	public void enablingShowsTheNetworkStateAndResetEmptiesIt()
	{
		PreferenceActivity settings = RedCapPath.settings(driver);
		Preference enabling = settings.findPreference("redcap_enabling");
		String disable = settings.getString(R.string.redcap_plug_settings_disable_title);
		// Before enabling, the title offers enable and the device list stays disabled.
		assertTrue(driver.runUntil(() -> settings.getString(R.string.redcap_plug_settings_enable_title).equals(enabling.getTitle()), 10000));
		assertFalse(settings.findPreference("device_list").isEnabled());

		click(settings, "redcap_enabling");
		assertTrue(driver.runUntil(() -> disable.equals(enabling.getTitle()), 30000));
		assertTrue(device.isPlugsEnabled());
		assertTrue(settings.findPreference("device_list").isEnabled());

		click(settings, "reset_network");
		// Reset first asks for confirmation, answered yes here.
		press(YES);
		String done = settings.getString(R.string.activity_operation_done);
		// Done is shown as the dialog's title, not its message, so dialogSays cannot be used here.
		assertTrue(driver.runUntil(() -> RedCapPath.dialog() != null && done.equals(String.valueOf(shadowOf(RedCapPath.dialog()).getTitle())), 20000));
		assertTrue(device.getPlugDevices().isEmpty());
	}

	@Test
	public void addedPlugAppearsInTheListAndDeletedOneLeavesIt()
	{
		// Plugs are enabled up front so add_device can become enabled.
		device.setPlugsEnabled(true);
		PreferenceActivity settings = RedCapPath.settings(driver);
		assertTrue(driver.runUntil(() -> settings.findPreference("add_device").isEnabled(), 10000));
		click(settings, "add_device");
		Activity add = driver.waitFor(AddSmartRCDevice.class, 5000);
		add.findViewById(R.id.btBind).performClick();
		assertTrue(dialogSays(driver, add.getString(R.string.add_device_smartplug), 30000));
		assertEquals(DeviceStandIn.KIND_PLUG, device.getPlugDevice(4).kind);
		// Finishing the add screen returns to the settings screen, which the list preference is
		// clicked on next.
		add.finish();
		driver.waitFor(ActivityRedCapSettings.class, 5000);

		click(settings, "device_list");
		Activity list = driver.waitFor(DeviceListActivity.class, 5000);
		ListView rows = list.findViewById(R.id.deviceList);
		assertTrue(driver.runUntil(() -> row(rows, "4") != null, 30000));
		assertTrue(AppDriver.texts(row(rows, "4")).toString().contains("PLUG4"));

		row(rows, "4").findViewById(R.id.deleteButton).performClick();
		press(YES);
		// Both the row and the confirmation dialog must be gone, and plug 1's row must still be
		// there.
		assertTrue(driver.runUntil(() -> row(rows, "4") == null && RedCapPath.dialog() == null, 40000));
		assertNull(device.getPlugDevice(4));
		assertNotNull(row(rows, "1"));
	}

	@Test
	public void currentSensorIsAssignedWhenAddedAndWhenEdited()
	{
		device.setPlugsEnabled(true);
		// With this kind queued, binding opens AddTADevice instead of ending in the plug success
		// dialog.
		device.setNextBindKind(DeviceStandIn.KIND_ENERGY_METER);
		PreferenceActivity settings = RedCapPath.settings(driver);
		assertTrue(driver.runUntil(() -> settings.findPreference("add_device").isEnabled(), 10000));
		click(settings, "add_device");
		driver.waitFor(AddSmartRCDevice.class, 5000).findViewById(R.id.btBind).performClick();
		Activity ta = driver.waitFor(AddTADevice.class, 40000);
		assertNotNull(ta);
		ta.findViewById(R.id.btScambio).performClick();
		assertTrue(dialogSays(driver, ta.getString(R.string.att_ta_ok), 20000));
		// Assigning through btScambio is expected to store tazMode 2.
		assertEquals(2, device.getPlugDevice(4).tazMode);
		press(YES);

		// a second sensor left unassigned, then edited from the device list
		driver.waitFor(ActivityRedCapSettings.class, 5000);
		click(settings, "add_device");
		driver.waitFor(AddSmartRCDevice.class, 5000).findViewById(R.id.btBind).performClick();
		((AddTADevice) driver.waitFor(AddTADevice.class, 40000)).clickBack(null);
		driver.waitFor(ActivityRedCapSettings.class, 5000);
		click(settings, "device_list");
		ListView rows = driver.waitFor(DeviceListActivity.class, 5000).findViewById(R.id.deviceList);
		assertTrue(driver.runUntil(() -> row(rows, "5") != null
				&& row(rows, "5").findViewById(R.id.editButton).getVisibility() == View.VISIBLE, 30000));
		row(rows, "5").findViewById(R.id.editButton).performClick();
		Activity edit = driver.waitFor(EditTADevice.class, 5000);
		assertTrue(driver.runUntil(() -> edit.findViewById(R.id.message).getVisibility() == View.GONE, 20000));
		// Once the edit screen's message is gone, btScambio stays hidden and btMisura assigns the
		// sensor, stored as tazMode 3.
		assertEquals(View.GONE, edit.findViewById(R.id.btScambio).getVisibility());
		edit.findViewById(R.id.btMisura).performClick();
		assertTrue(dialogSays(driver, edit.getString(R.string.att_ta_ok), 30000));
		assertEquals(3, device.getPlugDevice(5).tazMode);
	}

	@Test
	public void bindingWizardPairsAPlug()
	{
		device.setPlugsEnabled(true);
		PreferenceActivity settings = RedCapPath.settings(driver);
		assertTrue(driver.runUntil(() -> settings.findPreference("add_plug").isEnabled(), 10000));
		click(settings, "add_plug");
		((ActivityPlugWizardStart) driver.waitFor(ActivityPlugWizardStart.class, 5000)).clickOk(null);
		Activity ok = driver.waitFor(ActivityPlugWizardBindingOK.class, 40000);
		assertNotNull(ok);
		// The wizard binds the same kind of device as AddSmartRCDevice, also as id 4.
		assertEquals(DeviceStandIn.KIND_PLUG, device.getPlugDevice(4).kind);
		((ActivityPlugWizardBindingOK) ok).clickOk(null);
		assertNotNull(driver.waitFor(ActivityRedCapSettings.class, 5000));
	}

	/** The list row of the device with this id, or null; the list is scrolled to its end (meters come last). */
	private static View row(ListView rows, String id)
	{
		// Only the rows laid out as children are searched, so the list is scrolled to its end
		// first; rows near the top may then not be found.
		rows.setSelection(rows.getCount() - 1);
		for (int i = 0; i < rows.getChildCount(); i++)
			if (AppDriver.texts(rows.getChildAt(i)).contains(id))
				return rows.getChildAt(i);
		return null;
	}
}
