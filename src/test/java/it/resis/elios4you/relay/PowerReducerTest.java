package it.resis.elios4you.relay;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import it.resis.elios4you.R;
import it.resis.elios4you.activities.monitor.ActivityMonitorDeviceList;
import it.resis.elios4you.activities.powerreducer.ActivityPowerReducerBoost;
import it.resis.elios4you.activities.powerreducer.ActivityPowerReducerConfiguration;
import it.resis.elios4you.activities.powerreducer.ActivityPowerReducerDailyScheduler;
import it.resis.elios4you.activities.powerreducer.ActivityPowerReducerWeeklyScheduler;
import it.resis.elios4you.framework.widget.SchedulerDay;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.device.DeviceStandIn;

/** The monitor's power reducer pop-up: stop and resume, boost, weekly schedule, configuration. */
@RunWith(RobolectricTestRunner.class)
public class PowerReducerTest extends RelayScreens
{
	/**
	 * Set on the first choose and reused, so the consumption detail is opened only once per test.
	 */
	private ActivityMonitorDeviceList list;

	/** The consumption detail's power reducer item opens the pop-up; the entry is chosen. */
	private void choose(int button)
	{
		if (list == null)
			list = open(ActivityMonitorDeviceList.class);
		// Also waits for the list again after a sub-screen has been closed.
		driver.waitFor(ActivityMonitorDeviceList.class, 5000);
		assertEquals(View.VISIBLE, list.findViewById(R.id.itemPowerReducer).getVisibility());
		list.findViewById(R.id.itemPowerReducer).performClick();
		dialog().findViewById(button).performClick();
	}

	@Test
	public void stopAndResumeReachTheMeter()
	{
		choose(R.id.buttonOff);
		assertTrue(driver.runUntil(() -> device.getPowerReducerState() == DeviceStandIn.REDUCER_OFF, 10000));
		choose(R.id.buttonTimer);
		assertTrue(driver.runUntil(() -> device.getPowerReducerState() == DeviceStandIn.REDUCER_AUTO, 10000));
		// Both @BOO commands must be in the log, in any order.
		assertTrue(device.getCommandLog().containsAll(Arrays.asList("@BOO 0 65535", "@BOO 0 1")));
	}

	@Test
	public void boostReachesTheMeter()
	{
		choose(R.id.buttonBoost);
		Activity boost = driver.waitFor(ActivityPowerReducerBoost.class, 5000);
		assertNotNull(boost);
		((ActivityPowerReducerBoost) boost).clickOk(null);
		assertTrue(driver.runUntil(() -> boost.isDestroyed(), 10000));
		assertTrue(device.getCommandLog().contains("@BOO 10000 9000"));
		assertEquals(DeviceStandIn.REDUCER_BOOST, device.getPowerReducerState());
	}

	@Test
	public void weeklyScheduleIsWrittenAndReadBack()
	{
		Activity weekly = openWeekly();
		weekly.findViewById(R.id.schedulerDay1).performClick();
		ActivityPowerReducerDailyScheduler daily = (ActivityPowerReducerDailyScheduler) driver.waitFor(ActivityPowerReducerDailyScheduler.class, 5000);
		// Monday is set all to one value and then slot 5 is changed; that day is copied and pasted
		// onto Tuesday, then slot 6 is changed.
		menu(daily, R.id.buttonAllBoost);
		tap(daily, 5, 1);
		menu(daily, R.id.buttonCopy);
		daily.clickNext(null);
		menu(daily, R.id.buttonPaste);
		tap(daily, 6, 2);
		daily.clickOk(null);
		// The daily OK returns to the same weekly instance, whose OK writes the schedule.
		assertTrue(driver.waitFor(ActivityPowerReducerWeeklyScheduler.class, 5000) == weekly);
		((ActivityPowerReducerWeeklyScheduler) weekly).clickOk(null);
		assertTrue(driver.runUntil(() -> weekly.isDestroyed(), 10000));

		// Expected: Monday all 1 with slot 5 at 2, and Tuesday the pasted copy with slot 6 at 0;
		// days 0 and 1 match schedulerDay1 and schedulerDay2.
		int[] monday = new int[48];
		Arrays.fill(monday, 1);
		monday[5] = 2;
		int[] tuesday = monday.clone();
		tuesday[6] = 0;
		assertArrayEquals(monday, device.getPowerReducerSchedule(0));
		assertArrayEquals(tuesday, device.getPowerReducerSchedule(1));
		Activity again = openWeekly();
		assertArrayEquals(monday, ((SchedulerDay) again.findViewById(R.id.schedulerDay1)).getValues());
		assertArrayEquals(tuesday, ((SchedulerDay) again.findViewById(R.id.schedulerDay2)).getValues());
	}

	private Activity openWeekly()
	{
		// Only commands logged after this point count, so a @PRS 0 6 from an earlier read cannot
		// satisfy the wait.
		int reads = device.getCommandLog().size();
		choose(R.id.timerSettings);
		Activity weekly = driver.waitFor(ActivityPowerReducerWeeklyScheduler.class, 5000);
		assertTrue(driver.runUntil(() -> device.getCommandLog().subList(reads, device.getCommandLog().size()).contains("@PRS 0 6")
				&& !dialog().isShowing(), 10000));
		return weekly;
	}

	@Test
	public void configurationIsWrittenAndReadBack()
	{
		Activity configuration = openConfiguration();
		EditText code = (EditText) configuration.findViewById(R.id.editTextCode);
		code.setText("8596");
		// The key-up event follows setText, and the advanced settings are expected visible after
		// it.
		code.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_6));
		assertEquals(View.VISIBLE, configuration.findViewById(R.id.advancedSettings).getVisibility());
		((EditText) configuration.findViewById(R.id.editTextSPF_LDW)).setText("2000");
		((EditText) configuration.findViewById(R.id.editTextSPF_PKP)).setText("9000");
		((ActivityPowerReducerConfiguration) configuration).clickOk(null);
		assertTrue(driver.runUntil(() -> configuration.isDestroyed(), 10000));
		assertEquals("2000", device.getParameter("SPF_LDW"));
		assertEquals("9000", device.getParameter("SPF_PKP"));
		assertEquals("2000", ((EditText) openConfiguration().findViewById(R.id.editTextSPF_LDW)).getText().toString());
	}

	private Activity openConfiguration()
	{
		choose(R.id.buttonSettings);
		Activity configuration = driver.waitFor(ActivityPowerReducerConfiguration.class, 5000);
		// Waits up to 10 s for dialog() to stop showing, and returns the screen either way.
		driver.runUntil(() -> !dialog().isShowing(), 10000);
		return configuration;
	}
}
