package it.resis.elios4you.relay;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.ListView;

import it.resis.elios4you.AppDriver;
import it.resis.elios4you.R;
import it.resis.elios4you.activities.monitor.ActivityEnergyMonitor;

import org.junit.After;
import org.junit.Before;
import org.robolectric.shadows.ShadowDialog;

import stubs.device.DeviceStandIn;

/** Shared start of the relay and power reducer tests: the stand-in, the app up to the live monitor. */
public abstract class RelayScreens
{
	protected DeviceStandIn device;
	protected AppDriver driver;

	@Before
	public void setUp() throws Exception
	{
		device = new DeviceStandIn(0, 0);
		device.start();
		driver = new AppDriver().phoneOnWifi().configuredFor(device.getPort());
	}

	@After
	public void tearDown()
	{
		device.stop();
	}

	/** Start command up to the live monitor, then the screen its caller opens with a plain intent. */
	protected <T extends Activity> T open(Class<T> cls)
	{
		driver.launch();
		assertNotNull(driver.waitFor(ActivityEnergyMonitor.class, 30000));
		return driver.start(cls, new Intent(driver.app, cls));
	}

	/** The pop-up or alert shown last. */
	protected static Dialog dialog()
	{
		return ShadowDialog.getLatestDialog();
	}

	/** A daily scheduler's menu entry. */
	protected static void menu(Activity daily, int button)
	{
		daily.findViewById(R.id.buttonMenu).performClick();
		dialog().findViewById(button).performClick();
	}

	/** Taps a slot's row of a daily scheduler the given number of times (each tap rolls its state). */
	protected static void tap(Activity daily, int slot, int times)
	{
		ListView list = (ListView) daily.findViewById(R.id.listViewScheduling);
		for (int i = 0; i < times; i++)
			list.performItemClick(list.getAdapter().getView(slot, null, list), slot, slot);
	}
}
