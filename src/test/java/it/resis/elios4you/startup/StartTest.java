package it.resis.elios4you.startup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import it.resis.elios4you.AppDriver;
import it.resis.elios4you.Elios4youApplication;
import it.resis.elios4you.R;
import it.resis.elios4you.activities.diagnostic.ActivityDiagnostic;
import it.resis.elios4you.activities.mainmenu.ActivityMainMenu;
import it.resis.elios4you.activities.monitor.ActivityEnergyMonitor;
import it.resis.elios4you.activities.startup.ActivityStartupCheck;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.device.DeviceStandIn;

/** The start job: splash, the start-up check's outcomes against the meter, the main menu and Exit. */
@RunWith(RobolectricTestRunner.class)
public class StartTest
{
	private DeviceStandIn device;
	private AppDriver driver;

	@Before
	public void setUp() throws Exception
	{
		device = new DeviceStandIn(0, 0);
		device.start();
		driver = new AppDriver().phoneOnWifi();
	}

	@After
	public void tearDown()
	{
		device.stop();
	}

	private boolean panelShown(int panelId)
	{
		return driver.runUntil(() -> driver.current() instanceof ActivityStartupCheck
				&& driver.current().findViewById(panelId).getVisibility() == View.VISIBLE, 20000);
	}

	@Test
	public void launcherChecksTheMeterAndOpensTheMonitor()
	{
		driver.configuredFor(device.getPort());
		driver.launch();
		assertNotNull(driver.waitFor(ActivityEnergyMonitor.class, 30000));
		assertTrue(device.getCommandLog().contains("@hwr"));
		assertTrue(device.getCommandLog().contains("@PAR ALL"));
		assertTrue(Elios4youApplication.getInstance().getLocalSettings().getDeviceCheckPassed());
	}

	@Test
	public void noDeviceConfiguredOffersTheDemo()
	{
		driver.launch();
		assertTrue(panelShown(R.id.layoutNoConfiguration));
		((ActivityStartupCheck) driver.current()).clickStartDemoMode(null);
		assertNotNull(driver.waitFor(ActivityEnergyMonitor.class, 10000));
		assertTrue(Elios4youApplication.getInstance().getLocalSettings().getDemoModeEnabled());
	}

	@Test
	public void unknownHardwareIsReported()
	{
		device.setHardwareMark("020000030001");
		driver.configuredFor(device.getPort());
		driver.launch();
		assertTrue(panelShown(R.id.layoutUnknownDevice));
	}

	@Test
	public void vendorNotInTheEnvironmentIsRefused()
	{
		device.setHardwareMark("010000030901");
		driver.configuredFor(device.getPort());
		driver.launch();
		assertTrue(panelShown(R.id.layoutUnallowedDeviceVendor));
	}

	@Test
	public void menuOpensAScreenAndExitFinishesEveryScreen()
	{
		driver.configuredFor(device.getPort());
		driver.launch();
		assertNotNull(driver.waitFor(ActivityEnergyMonitor.class, 30000));
		driver.current().findViewById(R.id.buttonMenu).performClick();
		Activity menu = driver.waitFor(ActivityMainMenu.class, 5000);
		assertNotNull(menu);

		ListView list = (ListView) menu.findViewById(R.id.listViewMainMenu);
		clickItem(list, menu.getString(R.string.activity_main_menu_diagnostic_title));
		Activity diagnostic = driver.waitFor(ActivityDiagnostic.class, 5000);
		assertNotNull(diagnostic);
		diagnostic.finish();
		assertNotNull(driver.waitFor(ActivityMainMenu.class, 5000));

		clickItem(list, menu.getString(R.string.activity_main_menu_exit_title));
		assertTrue(driver.runUntil(() -> driver.controllers.isEmpty(), 10000));
		assertTrue(Elios4youApplication.getInstance().isDisposed());
		assertEquals(Integer.valueOf(0), AppDriver.exitStatus);
	}

	private static void clickItem(ListView list, String title)
	{
		for (int i = 0; i < list.getAdapter().getCount(); i++)
		{
			if (list.getAdapter().getItem(i).toString().contains(title))
			{
				list.performItemClick(null, i, i);
				return;
			}
		}
		throw new AssertionError("no menu item " + title);
	}
}
