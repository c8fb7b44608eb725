/*
 * Picks an icon and types a description for the relay and for the power reducer from their pop-ups
 * on the consumption detail, using the screens of RelayScreens. Both tests share pick and differ
 * only in the item clicked and the settings read back. The description typed as Boiler 2! is
 * expected stored as Boiler2 and shown on the item as BOILER2, with the icon key boiler.
 */
package it.resis.elios4you.relay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;
import android.widget.GridView;

import it.resis.elios4you.AppDriver;
import it.resis.elios4you.Elios4youApplication;
import it.resis.elios4you.R;
import it.resis.elios4you.activities.monitor.ActivityMonitorDeviceList;
import it.resis.elios4you.activities.powerreducer.ActivityItemIcon;
import it.resis.elios4you.framework.environment.LocalSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Icon and description of the relay and of the power reducer, chosen from their pop-ups. */
@RunWith(RobolectricTestRunner.class)
public class ItemIconTest extends RelayScreens
{
	/** Picks the grid's third icon (boiler), names it and shows it on the consumption detail. */
	private void pick(int item, int button)
	{
		// Opens the consumption detail; the item's pop-up comes from dialog().
		ActivityMonitorDeviceList list = open(ActivityMonitorDeviceList.class);
		list.findViewById(item).performClick();
		dialog().findViewById(button).performClick();
		Activity icon = driver.waitFor(ActivityItemIcon.class, 5000);
		GridView grid = (GridView) icon.findViewById(R.id.gridView);
		// Grid position 2 is picked with a null view.
		grid.performItemClick(null, 2, 2);
		((EditText) icon.findViewById(R.id.etLabel)).setText("Boiler 2!");
		((ActivityItemIcon) icon).clickOk(null);
		// Waits until the list is the current screen again and the item shows the new text.
		assertTrue(driver.runUntil(() -> driver.current() == list && AppDriver.texts(list.findViewById(item)).contains("BOILER2"), 5000));
	}

	@Test
	public void relayIconAndDescription()
	{
		pick(R.id.itemRelay, R.id.buttonChangeIcon);
		LocalSettings settings = Elios4youApplication.getInstance().getLocalSettings();
		assertEquals("boiler", settings.getRelayIcon());
		assertEquals("Boiler2", settings.getRelayDescription());
	}

	@Test
	public void powerReducerIconAndDescription()
	{
		pick(R.id.itemPowerReducer, R.id.buttonChangeIcon);
		LocalSettings settings = Elios4youApplication.getInstance().getLocalSettings();
		assertEquals("boiler", settings.getPowerReducerIcon());
		assertEquals("Boiler2", settings.getPowerReducerDescription());
	}
}
