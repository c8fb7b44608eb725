/*
 * Checks CommandHelper's day schedules without Android screens, using a RemoteDevice subclass that
 * gives one fixed reply to every command and keeps the last one sent. The first test feeds a
 * 48-slot day 4 and, for both the relay and the power reducer, checks the size, the last slot's
 * times and one packed slot, writes the day back and unpacks every slot from the six hex words.
 * The second test shows a three-slot reply rejected after the read command went out.
 */
package it.resis.elios4you.relay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import it.resis.elios4you.framework.powerreducer.scheduling.PowerReducerDailyScheduling;
import it.resis.elios4you.framework.remotedevice.HardwareCompatibility;
import it.resis.elios4you.framework.remotedevice.RemoteDevice;
import it.resis.elios4you.framework.remotedevice.elios4you.CommandHelper;
import it.resis.elios4you.framework.remotedevice.elios4you.Elios4youCommandHelper;
import it.resis.elios4you.framework.remotedevice.elios4you.scheduling.RelayDailyScheduling;
import it.resis.elios4you.framework.scheduling.DailyScheduling;
import it.resis.elios4you.framework.scheduling.InvalidSchedulingException;

import org.junit.Test;

/**
 * The schedule rules the relay and power reducer screens rest on: a day read from the meter's
 * decimal reply (@RLS 0 / @PRS 0) and written as six hex words (@RLS 1 / @PRS 1), 4 bits a
 * half-hour slot, the first slot lowest.
 */
public class ScheduleWordsTest
{
	/** Answers each command with the given reply and keeps the last command. */
	private static class Meter extends RemoteDevice
	{
		String reply;
		String last;

		Meter()
		{
			super(null);
		}

		@Override
		public String executeCommand(String command)
		{
			last = command;
			return reply;
		}

		@Override
		public void dispose()
		{
		}

		@Override
		public String getSignature()
		{
			return null;
		}

		@Override
		public CommandHelper getCommandHelper()
		{
			return null;
		}

		@Override
		public HardwareCompatibility getCompatibility(Context context)
		{
			return null;
		}
	}

	@Test
	public void dayReadFromTheMeterIsWrittenBackSlotBySlot() throws Exception
	{
		Meter meter = new Meter();
		CommandHelper helper = new Elios4youCommandHelper(meter);
		StringBuilder reply = new StringBuilder("4");
		for (int i = 0; i < 48; i++)
			reply.append(';').append((i * 7) % 3);
		meter.reply = reply + "\r\nready...";

		for (String kind : new String[] { "RLS", "PRS" })
		{
			// Both kinds parse the same reply, since the meter answers every command with it.
			DailyScheduling<?> day = kind.equals("RLS") ? helper.getRelayDailyScheduling(4) : helper.getPowerReducerDailyScheduling(4);
			assertEquals(48, day.size());
			// Slots are half hours counted in minutes from midnight: slot 47 runs from 47 × 30 =
			// 1410 to 1440.
			assertEquals(1410, day.getSchedule(47).getTimeSlot().getFrom().getScalar());
			assertEquals(1440, day.getSchedule(47).getTimeSlot().getTo().getScalar());
			// one slot packed alone: action, to and from a byte each (slot 1: 1, 0:30 to 1:00)
			assertEquals(0x00010402, day instanceof RelayDailyScheduling ? RelayDailyScheduling.getSlot(((RelayDailyScheduling) day).getSchedule(1))
					: PowerReducerDailyScheduling.getSlot(((PowerReducerDailyScheduling) day).getSchedule(1)));

			if (day instanceof RelayDailyScheduling)
				helper.setRelayDailyScheduling((RelayDailyScheduling) day);
			else
				helper.setRelayDailyScheduling((PowerReducerDailyScheduling) day);
			String[] words = meter.last.trim().split(" ");
			assertEquals("@" + kind + " 1 4", words[0] + " " + words[1] + " " + words[2]);
			assertEquals(9, words.length);
			for (int i = 0; i < 48; i++)
				assertEquals(kind + " slot " + i, (i * 7) % 3, (int) ((Long.parseLong(words[3 + i / 8], 16) >> (4 * (i % 8))) & 0xF));
		}
	}

	@Test
	public void replyWithoutFortyEightSlotsIsRejected() throws Exception
	{
		Meter meter = new Meter();
		meter.reply = "4;1;1;1\r\nready...";
		try
		{
			new Elios4youCommandHelper(meter).getRelayDailyScheduling(4);
			fail("short day accepted");
		}
		catch (InvalidSchedulingException expected)
		{
			// The read for day 4 has been sent before the short reply is rejected.
			assertTrue(meter.last.startsWith("@RLS 0 4"));
		}
	}
}
