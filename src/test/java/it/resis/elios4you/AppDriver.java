package it.resis.elios4you;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import org.robolectric.RuntimeEnvironment;

/**
 * Test helper: does the host's part of a run as Android would (the phone on Wi-Fi, permissions
 * granted, the connection that the set-up wizard stores), launches activities, runs the main looper
 * while the app's background tasks work, follows each activity the app starts and takes screenshots.
 */
public class AppDriver
{
	public final Application app = RuntimeEnvironment.getApplication();
	public final List<ActivityController<? extends Activity>> controllers = new ArrayList<>();
	private final java.util.Set<ActivityController<? extends Activity>> stopped = new java.util.HashSet<>();
	private int shot = 0;
	private static Application lastApp;

	/** The status of the app's last System.exit, which ends the process on a phone and the run here. */
	public static volatile Integer exitStatus;

	@SuppressWarnings("removal")
	public AppDriver()
	{
		freshProcess();
		exitStatus = null;
		adServerAt("127.0.0.1");
		if (!(System.getSecurityManager() instanceof ExitTrap))
			System.setSecurityManager(new ExitTrap());
	}

	/** Stops the app's System.exit from ending the test JVM, and notes it; the JVM's own exit passes. */
	@SuppressWarnings("removal")
	private static class ExitTrap extends SecurityManager
	{
		@Override
		public void checkPermission(java.security.Permission perm)
		{
		}

		@Override
		public void checkExit(int status)
		{
			for (StackTraceElement e : Thread.currentThread().getStackTrace())
			{
				if (e.getClassName().startsWith("it.resis.") && !e.getClassName().startsWith(AppDriver.class.getName()))
				{
					exitStatus = status;
					throw new SecurityException("process exit");
				}
			}
		}
	}

	/**
	 * Android runs each start in a new process, while Robolectric keeps the app's static fields from
	 * one test to the next: the singletons of an earlier test's application are dropped and the
	 * application starts again on its own state.
	 */
	private void freshProcess()
	{
		if (lastApp != null && lastApp != app)
		{
			it.resis.elios4you.framework.remotedevice.DeviceManager.dispose();
			for (Class<?> c : new Class<?>[] { it.resis.elios4you.data.DataBase.class, it.resis.elios4you.framework.data.GlobalDataSet.class,
					it.resis.elios4you.framework.environment.Environment.class, it.resis.elios4you.activities.ActivitiesManager.class })
			{
				try
				{
					java.lang.reflect.Field f = c.getDeclaredField("instance");
					f.setAccessible(true);
					f.set(null, null);
				}
				catch (ReflectiveOperationException e)
				{
					throw new IllegalStateException(e);
				}
			}
			app.onCreate();
		}
		lastApp = app;
	}

	/** What the phone does: Wi-Fi is the active network, the permissions are granted. */
	public AppDriver phoneOnWifi()
	{
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
				Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE, Manifest.permission.CHANGE_WIFI_STATE);
		return this;
	}

	/** The ad server's address (the app's setting adServerAddress, host[:port]): this machine in every run. */
	public AppDriver adServerAt(String address)
	{
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("adServerAddress", address).commit();
		return this;
	}

	/** What the set-up wizard stores: the meter at 127.0.0.1:port, no relay. */
	public AppDriver configuredFor(int port)
	{
		app.getSharedPreferences("connectionConfiguration", Context.MODE_PRIVATE).edit()
				.putString("deviceIdentity", "E4U-1A2B3C4D")
				.putString("useStaticIp", "true")
				.putString("staticAddress", "127.0.0.1")
				.putString("deviceAddress", "127.0.0.1")
				.putString("devicePort", String.valueOf(port))
				.putString("directMode", "0")
				.putString("relayMode", "off")
				.commit();
		Elios4youApplication.getInstance().getLocalSettings().setInstallationWizardComplete(true);
		Elios4youApplication.getInstance().getLocalSettings().setConnectionConfigurationNeedImport(false);
		return this;
	}

	public <T extends Activity> T start(Class<T> cls, Intent intent)
	{
		ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
		controllers.add(c);
		return c.get();
	}

	/** Starts the manifest's launcher activity. */
	public Activity launch()
	{
		Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		try
		{
			@SuppressWarnings("unchecked")
			Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(launcher.getComponent().getClassName());
			return start(cls, launcher);
		}
		catch (ClassNotFoundException e)
		{
			throw new IllegalStateException(e);
		}
	}

	public Activity current()
	{
		return controllers.isEmpty() ? null : controllers.get(controllers.size() - 1).get();
	}

	/**
	 * Runs the main looper and follows each started activity until the condition holds or the time is
	 * up; returns whether it held.
	 */
	public boolean runUntil(BooleanSupplier condition, long millis)
	{
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end)
		{
			step();
			if (condition.getAsBoolean())
				return true;
		}
		return condition.getAsBoolean();
	}

	public void run(long millis)
	{
		runUntil(() -> false, millis);
	}

	/** One turn: the looper runs what is due, a started activity is brought up, finished ones go. */
	public void step()
	{
		// the phone's clock moves on with the time this turn waits, so the app's timers fire
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
		Intent next = shadowOf(app).getNextStartedActivity();
		if (next != null && next.getComponent() != null && next.getComponent().getPackageName().equals(app.getPackageName()))
			follow(next);
		else if (next != null)
			System.out.println("--- opened outside the app: " + next.getAction() + " " + next.getData());
		reap();
		try
		{
			Thread.sleep(20);
		}
		catch (InterruptedException e)
		{
			Thread.currentThread().interrupt();
		}
	}

	@SuppressWarnings("unchecked")
	private void follow(Intent next)
	{
		try
		{
			Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
			if (backTo(cls, next))
				return;
			ActivityController<? extends Activity> top = controllers.isEmpty() ? null : controllers.get(controllers.size() - 1);
			if (top != null && !top.get().isFinishing() && !stopped.contains(top))
			{
				top.pause().stop();
				stopped.add(top);
			}
			System.out.println("--- started " + cls.getSimpleName());
			start(cls, next);
		}
		catch (ClassNotFoundException e)
		{
			throw new IllegalStateException(e);
		}
	}

	/**
	 * FLAG_ACTIVITY_CLEAR_TOP | SINGLE_TOP, as Android does: the screens above a running one of the
	 * class close and it gets the intent in onNewIntent. False when none runs.
	 */
	private boolean backTo(Class<? extends Activity> cls, Intent next)
	{
		int flags = Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP;
		ActivityController<? extends Activity> target = null;
		for (ActivityController<? extends Activity> c : controllers)
			if ((next.getFlags() & flags) == flags && c.get().getClass() == cls && !c.get().isFinishing())
				target = c;
		if (target == null)
			return false;
		for (ActivityController<? extends Activity> c : controllers.subList(controllers.indexOf(target) + 1, controllers.size()))
			c.get().finish();
		reap();
		target.newIntent(next);
		return true;
	}

	/** Destroys the finished activities; the one on top again comes back to the front. */
	private void reap()
	{
		boolean topGone = false;
		for (ActivityController<? extends Activity> c : new ArrayList<>(controllers))
		{
			if (c.get().isFinishing() && !c.get().isDestroyed())
			{
				topGone |= c == controllers.get(controllers.size() - 1);
				if (!stopped.remove(c))
					c.pause().stop();
				try
				{
					c.destroy();
				}
				catch (SecurityException processExit)
				{
					// the app ended its process (System.exit in onDestroy)
				}
				controllers.remove(c);
				System.out.println("--- finished " + c.get().getClass().getSimpleName());
			}
		}
		if (topGone && !controllers.isEmpty())
		{
			ActivityController<? extends Activity> top = controllers.get(controllers.size() - 1);
			if (stopped.remove(top))
				top.restart().resume();
		}
	}

	/** A finger's quick swipe from right to left across the view (a pager turns to its next page). */
	public void swipeLeft(View v)
	{
		long t = android.os.SystemClock.uptimeMillis();
		float y = v.getHeight() / 2f;
		int w = v.getWidth();
		v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, w * 0.8f, y, 0));
		for (int i = 1; i <= 3; i++)
			v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + i * 20, android.view.MotionEvent.ACTION_MOVE, w * (0.8f - i * 0.2f), y, 0));
		v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 60, android.view.MotionEvent.ACTION_UP, w * 0.2f, y, 0));
		run(1000);
	}

	public Activity waitFor(Class<? extends Activity> cls, long millis)
	{
		runUntil(() -> cls.isInstance(current()), millis);
		return cls.isInstance(current()) ? current() : null;
	}

	/** The start command as a user gives it: launches the app and waits (30 s) for the live monitor. */
	public Activity toMonitor()
	{
		return toMonitor(30000);
	}

	public Activity toMonitor(long millis)
	{
		launch();
		Activity monitor = waitFor(it.resis.elios4you.activities.monitor.ActivityEnergyMonitor.class, millis);
		if (monitor == null)
			throw new AssertionError("monitor not reached");
		return monitor;
	}

	/** The navigation bar's menu button, then the main menu's row with this title; the screen it opens, or null. */
	public <T extends Activity> T openFromMenu(int title, Class<T> screen)
	{
		current().findViewById(R.id.buttonMenu).performClick();
		Activity menu = waitFor(it.resis.elios4you.activities.mainmenu.ActivityMainMenu.class, 5000);
		if (menu == null)
			throw new AssertionError("main menu not reached");
		clickMenuRow(menu, title);
		return screen.cast(waitFor(screen, 5000));
	}

	/** Clicks the main menu's first row that shows the title. */
	public static void clickMenuRow(Activity menu, int title)
	{
		ListView list = (ListView) menu.findViewById(R.id.listViewMainMenu);
		for (int i = 0; i < list.getAdapter().getCount(); i++)
		{
			if (list.getAdapter().getItem(i).toString().contains(menu.getString(title)))
			{
				list.performItemClick(null, i, i);
				return;
			}
		}
		throw new AssertionError("no menu row " + menu.getString(title));
	}

	/** The visible texts of a view tree, in order. */
	public static List<String> texts(View v)
	{
		List<String> out = new ArrayList<>();
		collect(v, out);
		return out;
	}

	private static void collect(View v, List<String> out)
	{
		if (v.getVisibility() != View.VISIBLE)
			return;
		if (v instanceof TextView)
		{
			CharSequence t = ((TextView) v).getText();
			if (t != null && t.toString().trim().length() > 0)
				out.add(t.toString().trim());
		}
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collect(((ViewGroup) v).getChildAt(i), out);
	}

	/** Writes the current screen (and a shown dialog) as PNG under target/screens/ and prints its texts. */
	public void screenshot(String name)
	{
		Activity a = current();
		if (a == null)
			return;
		View root = a.getWindow().getDecorView();
		Dialog d = ShadowDialog.getLatestDialog();
		Context owner = d == null ? null : d.getContext();
		while (owner instanceof android.content.ContextWrapper && !(owner instanceof Activity))
			owner = ((android.content.ContextWrapper) owner).getBaseContext();
		if (d != null && d.isShowing() && (owner == a || !(owner instanceof Activity)))
			root = d.getWindow().getDecorView();
		String file = String.format("%02d-%s.png", ++shot, name);
		System.out.println("=== screen " + file + " (" + a.getClass().getSimpleName() + ")");
		for (String t : texts(root))
			System.out.println("  " + t.replace('\n', ' '));
		if (root.getWidth() <= 0 || root.getHeight() <= 0)
			return;
		Bitmap bmp = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		bmp.eraseColor(Color.WHITE);
		root.draw(new Canvas(bmp));
		File dir = new File("target/screens");
		dir.mkdirs();
		try (FileOutputStream out = new FileOutputStream(new File(dir, file)))
		{
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		catch (Exception e)
		{
			throw new IllegalStateException(e);
		}
	}
}
