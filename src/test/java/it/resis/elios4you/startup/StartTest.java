/*
 * Runs the app from its launcher against the meter and checks where start-up lands. When the meter
 * answers, it reaches the energy monitor. With no port configured, it shows the no-configuration
 * panel and its demo offer. For other @hwr marks it shows the unknown-device or unallowed-vendor
 * panel. The last test opens a screen from the main menu, then Exit, which must finish every
 * activity, dispose the application and leave exit status 0.
 */
package it.resis.elios4you.startup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import it.resis.elios4you.AppDriver;
import it.resis.elios4you.Elios4youApplication;
import it.resis.elios4you.MeterTestBase;
import it.resis.elios4you.R;
import it.resis.elios4you.activities.diagnostic.ActivityDiagnostic;
import it.resis.elios4you.activities.mainmenu.ActivityMainMenu;
import it.resis.elios4you.activities.monitor.ActivityEnergyMonitor;
import it.resis.elios4you.activities.startup.ActivityStartupCheck;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The start job: splash, the start-up check's outcomes against the meter, the main menu and Exit. */
@RunWith(RobolectricTestRunner.class)
public class StartTest extends MeterTestBase
{
	public StartTest()
	{
		super(false);
	}

	/**
	 * Polls for up to 20 s until the start-up check is the top screen and the given panel is
	 * visible; returns false on timeout.
	 */
	private boolean panelShown(int panelId)
	{
		return driver.runUntil(() -> driver.current() instanceof ActivityStartupCheck
				&& driver.current().findViewById(panelId).getVisibility() == View.VISIBLE, 20000);
	}

	@Test
	public void launcherChecksTheMeterAndOpensTheMonitor()
	{
		// A normal start must have sent @hwr and @PAR ALL, and must have recorded the device check
		// as passed in local settings.
		driver.configuredFor(device.getPort()).toMonitor();
		assertTrue(device.getCommandLog().contains("@hwr"));
		assertTrue(device.getCommandLog().contains("@PAR ALL"));
		assertTrue(Elios4youApplication.getInstance().getLocalSettings().getDeviceCheckPassed());
	}

	@Test
	public void checkPausedAndResumedStillOpensTheMonitor()
	{
		// the check as the splash hands on to it, left and come back to before its task runs
		PausedExecutorService tasks = new PausedExecutorService();
		// AsyncTask work is held in a paused executor, so the last activity is paused and resumed
		// before its task runs. runAll then releases the task, and reset restores the default
		// executor for later tests.
		ShadowPausedAsyncTask.overrideExecutor(tasks);
		driver.configuredFor(device.getPort()).start(ActivityStartupCheck.class, new Intent(driver.app, ActivityStartupCheck.class));
		driver.controllers.get(driver.controllers.size() - 1).pause().resume();
		tasks.runAll();
		ShadowPausedAsyncTask.reset();
		assertNotNull(driver.waitFor(ActivityEnergyMonitor.class, 30000));
	}

	@Test
	public void noDeviceConfiguredOffersTheDemo()
	{
		// There is no configuredFor call here, so the app has no meter configured.
		driver.launch();
		assertTrue(panelShown(R.id.layoutNoConfiguration));
		((ActivityStartupCheck) driver.current()).clickStartDemoMode(null);
		assertNotNull(driver.waitFor(ActivityEnergyMonitor.class, 10000));
		assertTrue(Elios4youApplication.getInstance().getLocalSettings().getDemoModeEnabled());

		// the menu's wizard question declined, its later demo-mode message keeps its one button
		driver.current().findViewById(R.id.buttonMenu).performClick();
		Activity menu = driver.waitFor(ActivityMainMenu.class, 5000);
		AppDriver.clickMenuRow(menu, R.string.activity_main_menu_install_wizard_title);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		AppDriver.clickMenuRow(menu, R.string.activity_main_menu_diagnostic_title);
		AlertDialog message = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(menu.getText(R.string.activity_settings_application_demo_mode_active), shadowOf(message).getMessage());
		// The demo-mode message must show with its negative button hidden.
		assertEquals(View.GONE, message.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
	}

	@Test
	public void unknownHardwareIsReported()
	{
		// This mark differs from the meter's default only in its leading two digits, and the app
		// must treat it as unknown hardware.
		device.setHardwareMark("020000030001");
		driver.configuredFor(device.getPort());
		driver.launch();
		assertTrue(panelShown(R.id.layoutUnknownDevice));
	}

	@Test
	public void vendorNotInTheEnvironmentIsRefused()
	{
		// This mark differs from the default only in two middle digits, and the app must refuse it
		// as an unallowed vendor.
		device.setHardwareMark("010000030901");
		driver.configuredFor(device.getPort());
		driver.launch();
		assertTrue(panelShown(R.id.layoutUnallowedDeviceVendor));
	}

	@Test
	public void menuOpensAScreenAndExitFinishesEveryScreen()
	{
		driver.configuredFor(device.getPort()).toMonitor();
		Activity diagnostic = driver.openFromMenu(R.string.activity_main_menu_diagnostic_title, ActivityDiagnostic.class);
		assertNotNull(diagnostic);
		// Finishing the diagnostic screen returns to the main menu, where Exit is then clicked.
		diagnostic.finish();
		Activity menu = driver.waitFor(ActivityMainMenu.class, 5000);
		assertNotNull(menu);

		AppDriver.clickMenuRow(menu, R.string.activity_main_menu_exit_title);
		// Exit counts as complete when AppDriver holds no activity controllers any more.
		assertTrue(driver.runUntil(() -> driver.controllers.isEmpty(), 10000));
		assertTrue(Elios4youApplication.getInstance().isDisposed());
		assertEquals(Integer.valueOf(0), AppDriver.exitStatus);
	}
}
