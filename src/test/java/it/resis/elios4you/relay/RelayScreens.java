package it.resis.elios4you.relay;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.ListView;

import it.resis.elios4you.MeterTestBase;
import it.resis.elios4you.R;

import org.robolectric.shadows.ShadowDialog;

/** Shared start of the relay and power reducer tests: the stand-in, the app up to the live monitor. */
public abstract class RelayScreens extends MeterTestBase
{
	/** Start command up to the live monitor, then the screen its caller opens with a plain intent. */
	protected <T extends Activity> T open(Class<T> cls)
	{
		driver.toMonitor();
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
