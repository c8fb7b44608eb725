/*
 * Checks the rules of the relay schedule types: a Time lies between 0 and 1440 minutes, a TimeSlot
 * must start before it ends, and a day holds non-overlapping slots. loadDay builds a full day of
 * 48 half-hour slots, each with its own action. The last test reads the day's command words back
 * bit by bit.
 */
package it.resis.elios4you.framework.scheduling;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import it.resis.elios4you.framework.remotedevice.elios4you.scheduling.RelayDailyScheduling;
import it.resis.elios4you.framework.remotedevice.elios4you.scheduling.RelaySchedule;
import it.resis.elios4you.framework.remotedevice.elios4you.scheduling.RelayScheduleAction;

import org.junit.Test;

public class SchedulingTest
{
	/** A day as the @RLS 0 reply loads it: slot i runs from i*30 to i*30+30. */
	private static RelayDailyScheduling loadDay(int[] actions) throws Exception
	{
		RelayDailyScheduling day = new RelayDailyScheduling(2);
		// 48 slots of 30 minutes fill the day exactly: the last one runs 1410 to 1440.
		for (int i = 0; i < 48; i++)
			day.addSchedule(new RelaySchedule(i * 30, i * 30 + 30, new RelayScheduleAction(actions[i])));
		return day;
	}

	@Test
	public void timeCoversMidnightToMidnight() throws Exception
	{
		assertEquals(0, new Time(0).getScalar());
		assertEquals(1440, new Time(1440).getScalar());
		for (int bad : new int[] { -1, 1441 })
		{
			try
			{
				new Time(bad);
				fail("time " + bad + " accepted");
			}
			catch (InvalidTimeException expected)
			{
			}
		}
	}

	@Test
	public void timeSlotMustStartBeforeItEnds() throws Exception
	{
		assertEquals(1410, new TimeSlot(1410, 1440).getFrom().getScalar());
		for (int[] bad : new int[][] { { 30, 30 }, { 60, 30 } })
		{
			try
			{
				new TimeSlot(bad[0], bad[1]);
				fail("slot " + bad[0] + "-" + bad[1] + " accepted");
			}
			catch (InvalidTimeException expected)
			{
			}
		}
	}

	@Test
	public void dayOfFortyEightTouchingSlotsLoadsAndRejectsOverlap() throws Exception
	{
		RelayDailyScheduling day = loadDay(new int[48]);
		assertEquals(48, day.size());
		assertEquals(1440, day.getSchedule(47).getTimeSlot().getTo().getScalar());
		try
		{
			// 15 to 45 overlaps slots 0–30 and 30–60, so the add throws.
			day.addSchedule(new RelaySchedule(15, 45, new RelayScheduleAction(RelayScheduleAction.ON)));
			fail("overlapping slot accepted");
		}
		catch (InvalidSchedulingException expected)
		{
		}
	}

	@Test
	public void savedDayReadsBackSlotBySlot() throws Exception
	{
		int[] actions = new int[48];
		// (i*7)%3 gives 0, 1, 2, 0, … : slot 1 gets 7%3 = 1, and slot 2 gets 14%3 = 2.
		for (int i = 0; i < 48; i++)
			actions[i] = (i * 7) % 3;

		// @RLS 1 words: 4 bits a slot, first slot lowest
		String[] words = loadDay(actions).getCommandTextTokens().trim().split(" ");
		// 48 slots × 4 bits = 192 bits, which is six 8-digit hex words of 8 slots each.
		assertEquals(6, words.length);
		for (int i = 0; i < 48; i++)
			assertEquals("slot " + i, actions[i], (int) ((Long.parseLong(words[i / 8], 16) >> (4 * (i % 8))) & 0xF));
	}
}
