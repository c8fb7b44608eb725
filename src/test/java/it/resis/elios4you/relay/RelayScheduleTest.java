/*
 * Edits the relay's weekly timer through its daily scheduler and checks the week written to and
 * read back from the device. openWeekly opens the weekly screen from the monitor's relay pop-up
 * and waits until a fresh read of the last day has been sent. The test sets Monday all on, rolls
 * slots 0 and 47, copies the day to Tuesday with one more change, then confirms both screens.
 */
package it.resis.elios4you.relay;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import it.resis.elios4you.R;
import it.resis.elios4you.activities.monitor.ActivityMonitorDeviceList;
import it.resis.elios4you.activities.relay.ActivityRelayDailyScheduler;
import it.resis.elios4you.activities.relay.ActivityRelayWeeklyScheduler;
import it.resis.elios4you.framework.widget.SchedulerDay;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The relay's weekly schedule: read, a day edited, copied to the next one, written and read back. */
@RunWith(RobolectricTestRunner.class)
public class RelayScheduleTest extends RelayScreens
{
	@Test
	public void editedDaysAreWrittenAndReadBackSlotBySlot()
	{
		ActivityMonitorDeviceList list = open(ActivityMonitorDeviceList.class);
		Activity weekly = openWeekly(list);
		weekly.findViewById(R.id.schedulerDay1).performClick();
		ActivityRelayDailyScheduler daily = (ActivityRelayDailyScheduler) driver.waitFor(ActivityRelayDailyScheduler.class, 5000);
		assertNotNull(daily);
		menu(daily, R.id.buttonAllOn);
		// All on leaves every slot at 1 and each tap rolls a slot 1, 2, 0: two taps leave slot 0
		// at 0, one tap leaves slot 47 at 2.
		tap(daily, 0, 2);
		tap(daily, 47, 1);
		menu(daily, R.id.buttonCopy);
		daily.clickNext(null);
		menu(daily, R.id.buttonPaste);
		tap(daily, 10, 1);
		daily.clickOk(null);
		assertTrue(driver.waitFor(ActivityRelayWeeklyScheduler.class, 5000) == weekly);
		((ActivityRelayWeeklyScheduler) weekly).clickOk(null);
		assertTrue(driver.runUntil(() -> weekly.isDestroyed(), 10000));

		int[] monday = new int[48];
		Arrays.fill(monday, 1);
		monday[0] = 0;
		monday[47] = 2;
		int[] tuesday = monday.clone();
		tuesday[10] = 2;
		// Monday is day 0, eight slots a hex word with slot 0 in the lowest nibble: the first word
		// ends in slot 0's 0, the last word (slots 40 to 47) starts with slot 47's 2.
		assertTrue(device.getCommandLog().contains("@RLS 1 0 11111110 11111111 11111111 11111111 11111111 21111111"));
		assertArrayEquals(monday, device.getRelaySchedule(0));
		assertArrayEquals(tuesday, device.getRelaySchedule(1));

		Activity again = openWeekly(list);
		assertArrayEquals(monday, ((SchedulerDay) again.findViewById(R.id.schedulerDay1)).getValues());
		assertArrayEquals(tuesday, ((SchedulerDay) again.findViewById(R.id.schedulerDay2)).getValues());
	}

	/** The relay pop-up's timer settings, after the seven days are read. */
	private Activity openWeekly(ActivityMonitorDeviceList list)
	{
		driver.waitFor(ActivityMonitorDeviceList.class, 5000);
		// The log size before opening marks where this opening's commands start, so an "@RLS 0 6"
		// from an earlier opening does not end the wait.
		int reads = device.getCommandLog().size();
		list.findViewById(R.id.itemRelay).performClick();
		dialog().findViewById(R.id.textViewTimerSettings).performClick();
		Activity weekly = driver.waitFor(ActivityRelayWeeklyScheduler.class, 5000);
		assertTrue(driver.runUntil(() -> device.getCommandLog().subList(reads, device.getCommandLog().size()).contains("@RLS 0 6")
				&& !dialog().isShowing(), 10000));
		return weekly;
	}
}
