/*
 * Each test starts DeviceStandIn on free ports and an AppDriver with the phone on Wi-Fi, then
 * reaches the monitor. monitor() launches the configured app and closes its pop-up message, and
 * shows() polls until a view is visible and contains a text. The tests cover the swipe pages' live
 * values, the loads list and relay switch, history sync into DataBase with a stored gap, the ad
 * list, the evo view and demo mode. tearDown stops the device after each test.
 */
package it.resis.elios4you.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import it.resis.elios4you.AppDriver;
import it.resis.elios4you.Elios4youApplication;
import it.resis.elios4you.R;
import it.resis.elios4you.activities.monitor.ActivityEnergyMonitor;
import it.resis.elios4you.activities.monitor.ActivityMonitorDeviceList;
import it.resis.elios4you.activities.startup.ActivityStartupCheck;
import it.resis.elios4you.data.DataBase;
import it.resis.elios4you.framework.data.RawDataItem;
import it.resis.elios4you.framework.remotedevice.elios4you.HistoricalDataItemParser;
import it.resis.elios4you.framework.utilities.DateUtiltities;
import it.resis.elios4you.widgets.synoptic.Synoptic;
import it.resis.elios4you.widgets.synoptic.SynopticEvolution;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stubs.ads.AdServerStandIn;
import stubs.device.DeviceStandIn;

/** The live monitor's jobs, from the program's start against the device stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MonitorTest
{
	private DeviceStandIn device;
	private AppDriver driver;

	@Before
	public void setUp() throws Exception
	{
		// Ports 0 let the system choose free ports.
		device = new DeviceStandIn(0, 0);
		device.start();
		driver = new AppDriver().phoneOnWifi();
	}

	@After
	public void tearDown()
	{
		device.stop();
	}

	/** Launcher, check and monitor as the start command runs them; the monitor's pop-up message closed. */
	private Activity monitor()
	{
		driver.configuredFor(device.getPort()).launch();
		Activity monitor = driver.waitFor(ActivityEnergyMonitor.class, 30000);
		assertNotNull(monitor);
		// Gives a pop-up time to appear before the check below.
		driver.run(500);
		Dialog popUp = ShadowDialog.getLatestDialog();
		// Only a dialog with a close button counts as the message. Otherwise nothing is dismissed.
		if (popUp != null && popUp.isShowing() && popUp.findViewById(R.id.btClose) != null)
		{
			// the message offers both of its buttons: more information and close
			assertEquals(View.VISIBLE, popUp.findViewById(R.id.btOk).getVisibility());
			assertEquals(View.VISIBLE, popUp.findViewById(R.id.btClose).getVisibility());
			popUp.findViewById(R.id.btClose).performClick();
		}
		return monitor;
	}

	private boolean shows(View v, String text, long millis)
	{
		// Returns false when the time runs out first.
		return driver.runUntil(() -> v.isShown() && AppDriver.texts(v).contains(text), millis);
	}

	@Test
	public void pagesShowTheMetersLiveValues()
	{
		device.setLivePowers(0.734, 2.0);
		device.setParameter("ALR1", "Pump");
		Activity monitor = monitor();
		View swipe = monitor.findViewById(R.id.swipeView);
		// 0.734 kW is shown as 734 W.
		assertTrue(shows(monitor.findViewById(R.id.synoptic), "734 W", 15000));
		driver.swipeLeft(swipe);
		// 1.27 kW equals 2.0 − 0.734 = 1.266, rounded to two decimals.
		assertTrue(shows(monitor.findViewById(R.id.energyBarrel), "1.27 kW", 5000));
		driver.swipeLeft(swipe);
		driver.swipeLeft(swipe);
		View info = monitor.findViewById(R.id.panelInstallationInfo);
		assertTrue(shows(info, "Pump", 5000));
		assertTrue(AppDriver.texts(info).contains(DeviceStandIn.DEVICE_IDENTITY));
		// Back returns to the first page, where the synoptic is visible again.
		monitor.onBackPressed();
		driver.run(500);
		assertTrue(shows(monitor.findViewById(R.id.synoptic), "734 W", 5000));
	}

	@Test
	public void consumptionDetailListsTheLoadsAndSwitchesTheRelay()
	{
		device.setPlugsEnabled(true);
		Activity monitor = monitor();
		Synoptic synoptic = (Synoptic) monitor.findViewById(R.id.synoptic);
		driver.runUntil(() -> synoptic.isShown(), 10000);
		synoptic.getConsumption().performClick();
		Activity list = driver.waitFor(ActivityMonitorDeviceList.class, 5000);
		assertNotNull(list);
		assertTrue(shows(list.findViewById(R.id.itemPlug1), "Washer", 10000));
		assertTrue(list.findViewById(R.id.itemPowerReducer).isShown());

		list.findViewById(R.id.itemRelay).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.buttonAlwaysOn).performClick();
		// The always-on button sets the device's manual relay state to 1.
		assertTrue(driver.runUntil(() -> device.getRelayManualState() == 1, 10000));
		assertTrue(shows(list.findViewById(R.id.itemRelay), list.getString(R.string.state_on), 15000));
	}

	@Test
	public void historySyncStoresTheMetersRecordsAndFillsTheGaps() throws Exception
	{
		// the first day is already stored but for a gap of ten quarters from its 11th
		long first = device.getHistoryStartMillis();
		List<String> stored = new ArrayList<String>();
		// 96 quarters of 900000 ms make a day. Quarters 10 to 19 are left out, which is the gap.
		for (int q = 0; q < 96; q++)
			if (q < 10 || q >= 20)
				stored.add(device.getHistoryLine(first + q * 900000L));
		DataBase.getInstance().saveRawDataItems(HistoricalDataItemParser.parse(stored.toArray(new String[0])).toArray(new RawDataItem[0]));

		Activity monitor = monitor();
		View syncIcon = monitor.findViewById(R.id.imageViewIconSynchronization);
		assertTrue(driver.runUntil(() -> syncIcon.getVisibility() == View.VISIBLE, 15000));
		// Now, rounded down to a quarter. expected counts quarters from first to last inclusive:
		// 00:00 to 00:30 gives 3.
		long last = System.currentTimeMillis() / 900000 * 900000;
		int expected = (int) ((last - first) / 900000) + 1;
		assertTrue(driver.runUntil(() -> DataBase.getInstance().getStoredDates(first, last).size() >= expected, 60000));
		// Times are in seconds: first/1000 + 9000 is the gap's first quarter (10 × 900 s).
		assertTrue(device.getCommandLog().contains("@met " + (first / 1000 + 9000) + " 10"));
		// first/1000 + 96*900 is the start of the day after the stored one.
		assertTrue(device.getCommandLog().contains("@met " + (first / 1000 + 96 * 900) + " 100"));
		RawDataItem[] day = DataBase.getInstance().getRawDataItemsForEnergyDataSet(new Date(first), new Date(first + 86400000 - 1));
		assertEquals(96, day.length);
		// Fields 1, 8 and 10 of the device's line must match the stored record, to within 0.001.
		String[] line = device.getHistoryLine(day[15].dateTimeLong).split(";");
		assertEquals(Float.parseFloat(line[1]), day[15].producedEnergy, 0.001);
		assertEquals(Float.parseFloat(line[8]), day[15].soldEnergy, 0.001);
		assertEquals(Float.parseFloat(line[10]), day[15].consumedEnergyF1, 0.001);
		assertTrue(driver.runUntil(() -> syncIcon.getVisibility() == View.GONE, 15000));
		// today's totals come from the stored records once today holds two of them
		if (DataBase.getInstance().getRawDataItemsForEnergyDataSet(DateUtiltities.getDateWithTime(new Date(), 0, 0, 0, 0), new Date()).length >= 2)
		{
			// Two swipes reach the page with today's produced energy.
			driver.swipeLeft(monitor.findViewById(R.id.swipeView));
			driver.swipeLeft(monitor.findViewById(R.id.swipeView));
			TextView produced = (TextView) monitor.findViewById(R.id.textViewProducedEnergyValue);
			assertTrue(driver.runUntil(() -> produced.getText().toString().endsWith("kWh"), 40000));
		}
	}

	@Test
	public void adListIsReadAndTheAdOpened() throws Exception
	{
		AdServerStandIn ads = new AdServerStandIn(0);
		// The test waits until this id is recorded as the last displayed ad.
		ads.setBannerId(3);
		ads.start();
		try
		{
			driver.adServerAt("127.0.0.1:" + ads.getPort());
			monitor();
			assertTrue(driver.runUntil(() -> Elios4youApplication.getInstance().getLocalSettings().getLastDisplayedAdvId() == 3, 10000));
			assertTrue(ads.getRequests().contains("/appbannerlist/list.txt"));
		}
		finally
		{
			ads.stop();
		}
	}

	@Test
	public void evoViewShowsTheMetersLiveValues()
	{
		// vendor 0C turns the evo view on
		device.setHardwareMark("010000030C01");
		device.setLivePowers(0.734, 2.0);
		driver.configuredFor(device.getPort()).launch();
		Activity monitor = driver.waitFor(ActivityEnergyMonitor.class, 30000);
		// the power reducer touched before the view's first refresh
		long t = SystemClock.uptimeMillis();
		// A single ACTION_DOWN at (5, 5) with no ACTION_UP.
		monitor.findViewById(R.id.prContainer).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 5, 5, 0));
		View synoptic = monitor.findViewById(R.id.synoptic);
		assertTrue(synoptic instanceof SynopticEvolution);
		assertTrue(shows(synoptic, "734 W", 15000));
		assertTrue(AppDriver.texts(synoptic).contains("1.27 kW"));
	}

	@Test
	public void demoModeShowsTheMonitorWithNoMeter()
	{
		// Not configured for any device, so the startup check shows its no-configuration panel.
		driver.launch();
		assertTrue(driver.runUntil(() -> driver.current() instanceof ActivityStartupCheck
				&& driver.current().findViewById(R.id.layoutNoConfiguration).isShown(), 20000));
		((ActivityStartupCheck) driver.current()).clickStartDemoMode(null);
		Activity monitor = driver.waitFor(ActivityEnergyMonitor.class, 10000);
		assertNotNull(monitor);
		Synoptic synoptic = (Synoptic) monitor.findViewById(R.id.synoptic);
		// Demo mode reaches the monitor and the list with no device answering.
		assertTrue(shows(synoptic, "1.5 kW", 15000));
		monitor.findViewById(R.id.appliances).performClick();
		Activity list = driver.waitFor(ActivityMonitorDeviceList.class, 5000);
		assertTrue(shows(list.findViewById(R.id.itemPlug1), "PLUG 0", 5000));
	}
}
