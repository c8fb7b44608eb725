package it.resis.elios4you.redcap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import it.resis.elios4you.AppDriver;
import it.resis.elios4you.Elios4youApplication;
import it.resis.elios4you.MeterTestBase;
import it.resis.elios4you.R;
import it.resis.elios4you.activities.redcap.ActivityPlugAutoSettings;
import it.resis.elios4you.activities.redcap.ActivityPlugDailyScheduler;
import it.resis.elios4you.activities.redcap.ActivityPlugSettings;
import it.resis.elios4you.activities.redcap.ActivityPlugWeeklyScheduler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.device.DeviceStandIn;

/** The plug pop-up of the consumption detail (plug 1 "Washer" of the stand-in's network) and the screens it opens. */
@RunWith(RobolectricTestRunner.class)
public class PlugPopUpTest extends MeterTestBase
{
	/**
	 * Plug 1's item on the consumption detail, set before each test; choose clicks it to open the
	 * pop-up.
	 */
	private View plug;

	@Before
	public void openPlug()
	{
		// This must come before navigating, because consumptionDetail waits for Washer to appear
		// in the status data.
		device.setPlugsEnabled(true);
		plug = RedCapPath.consumptionDetail(driver).findViewById(R.id.itemPlug1);
		assertTrue(driver.runUntil(() -> plug.getVisibility() == View.VISIBLE, 10000));
	}

	/**
	 * Opens the plug's pop-up and presses one of its buttons; the pop-up is taken as the latest
	 * dialog Robolectric recorded.
	 */
	private void choose(int button)
	{
		plug.performClick();
		Dialog popUp = ShadowDialog.getLatestDialog();
		popUp.findViewById(button).performClick();
	}

	/**
	 * Called again on every evaluation of the polled conditions below.
	 */
	private DeviceStandIn.PlugDevice washer()
	{
		return device.getPlugDevice(1);
	}

	@Test
	public void plugIsSwitchedOffAutoTimerAndOn()
	{
		choose(R.id.buttonAlwaysOff);
		// Always-off is expected as mode 0 with manual state 0 and the plug off; auto is mode 1,
		// timer is mode 2, and always-on is mode 0 with manual state 1.
		assertTrue(driver.runUntil(() -> washer().mode == 0 && washer().manualState == 0 && !washer().on, 10000));
		choose(R.id.buttonAuto);
		assertTrue(driver.runUntil(() -> washer().mode == 1, 10000));
		choose(R.id.buttonTimer);
		assertTrue(driver.runUntil(() -> washer().mode == 2, 10000));
		choose(R.id.buttonAlwaysOn);
		assertTrue(driver.runUntil(() -> washer().mode == 0 && washer().manualState == 1, 10000));
	}

	@Test
	public void autoThresholdsAreReadAndWritten()
	{
		choose(R.id.textViewAutoSettings);
		ActivityPlugAutoSettings auto = (ActivityPlugAutoSettings) driver.waitFor(ActivityPlugAutoSettings.class, 10000);
		EditText on = auto.findViewById(R.id.editTextLowEdge);
		// the stand-in keeps -100 (W/10, intaken side)
		assertTrue(driver.runUntil(() -> "1000".equals(on.getText().toString()), 10000));
		// Entering 1500 is expected to be stored as -150, the same scale and sign by which -100
		// was shown as 1000.
		on.setText("1500");
		((EditText) auto.findViewById(R.id.editTextSwitchOnDelay)).setText("30");
		auto.clickOk(null);
		assertTrue(driver.runUntil(auto::isFinishing, 10000));
		assertEquals(-150, washer().activationThreshold);
		assertEquals(30, washer().activationDelay);
		// The deactivation threshold is expected at -50, and saving leaves the plug in mode 1.
		assertEquals(-50, washer().deactivationThreshold);
		assertEquals(1, washer().mode);
	}

	@Test
	public void scheduleIsWrittenAndReadBack()
	{
		choose(R.id.textViewTimerSettings);
		ListView slots = openMonday();
		// Row 0 is tapped once and row 1 twice; the stored Monday slots are expected as 1, 2 and
		// 0, and read back as on and auto.
		slots.performItemClick(slots.getChildAt(0), 0, 0);
		slots.performItemClick(slots.getChildAt(1), 1, 1);
		slots.performItemClick(slots.getChildAt(1), 1, 1);
		((ActivityPlugDailyScheduler) driver.current()).clickOk(null);
		ActivityPlugWeeklyScheduler weekly = (ActivityPlugWeeklyScheduler) driver.waitFor(ActivityPlugWeeklyScheduler.class, 5000);
		weekly.clickOk(null);
		assertTrue(driver.runUntil(weekly::isFinishing, 10000));
		// schedule[0] is Monday, the day opened through schedulerDay1.
		assertEquals(1, washer().schedule[0][0]);
		assertEquals(2, washer().schedule[0][1]);
		assertEquals(0, washer().schedule[0][2]);

		choose(R.id.textViewTimerSettings);
		slots = openMonday();
		assertEquals(driver.current().getString(R.string.state_on), state(slots, 0));
		assertEquals(driver.current().getString(R.string.mode_auto), state(slots, 1));
	}

	/**
	 * Waits for the weekly scheduler and for no alert dialog to be showing, opens day 1, then
	 * waits until the list has more than two rows so that rows 0 and 1 exist.
	 */
	private ListView openMonday()
	{
		Activity weekly = driver.waitFor(ActivityPlugWeeklyScheduler.class, 10000);
		assertTrue(driver.runUntil(() -> RedCapPath.dialog() == null, 10000));
		weekly.findViewById(R.id.schedulerDay1).performClick();
		ListView slots = driver.waitFor(ActivityPlugDailyScheduler.class, 5000).findViewById(R.id.listViewScheduling);
		assertTrue(driver.runUntil(() -> slots.getChildCount() > 2, 5000));
		return slots;
	}

	/**
	 * Reads the state text of one visible row of the daily list.
	 */
	private static String state(ListView slots, int row)
	{
		return ((TextView) slots.getChildAt(row).findViewById(R.id.textViewState)).getText().toString();
	}

	@Test
	public void labelAndIconAreSaved()
	{
		choose(R.id.buttonRename);
		ActivityPlugSettings settings = (ActivityPlugSettings) driver.waitFor(ActivityPlugSettings.class, 10000);
		EditText label = settings.findViewById(R.id.etLabel);
		assertTrue(driver.runUntil(() -> "Washer".equals(label.getText().toString()), 10000));
		label.setText("Kettle");
		GridView icons = settings.findViewById(R.id.gridView);
		// The icon is picked by position 2 with a null view, and its key is expected in local
		// settings for plug 1 at once, before OK.
		icons.performItemClick(null, 2, 2);
		assertEquals(settings.getString(R.string.rc_plug_key_boiler), Elios4youApplication.getInstance().getLocalSettings().getRedCapPlugIcon(1));
		settings.clickOk(null);
		assertTrue(driver.runUntil(settings::isFinishing, 10000));
		assertEquals("Kettle", washer().label);
		assertTrue(driver.runUntil(() -> AppDriver.texts(plug).contains("Kettle"), 20000));
	}
}
