/*
 * Builds RedCap on a lambda that answers every command with a canned reply, and checks the plugs
 * and the weekly schedule it parses. reply wraps the payload lines between the PLG echo and a
 * blank line followed by ready.... The second test also checks that a schedule reply one slot
 * short raises CommandException.
 */
package it.resis.elios4you.redcap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import it.resis.elios4you.framework.devices.redcap.AutoSettings;
import it.resis.elios4you.framework.devices.redcap.Plug;
import it.resis.elios4you.framework.devices.redcap.RedCap;
import it.resis.elios4you.framework.devices.redcap.SwitchDevice;
import it.resis.elios4you.framework.remotedevice.CommandException;
import it.resis.elios4you.framework.remotedevice.elios4you.scheduling.RelayWeeklyScheduling;

import org.junit.Test;

/** RedCap's reading of the @PLG ALL, GET and SCH replies (echo line, payload, empty line, ready...). */
public class RedCapParsingTest
{
	/**
	 * Example: reply("a", "b") gives PLG, a, b, an empty line and ready..., joined by CRLF.
	 */
	private static String reply(String... payload)
	{
		return "PLG\r\n" + String.join("\r\n", payload) + "\r\n\r\nready...";
	}

	@Test
	public void allAndGetBuildThePlugsWithSettingsAndRuntimeData() throws Exception
	{
		// Only @PLG ALL gets the three settings lines; any other command, the GET here, gets the
		// single runtime line.
		RedCap redCap = new RedCap(command -> command.equals("@PLG ALL")
				? reply("0;1;0;0;-30;60;10;120;5;Washer;0", "1;255;0;0;0;0;0;0;0;;0", "2;x;0")
				: reply("0;1;1;15;1;1;450;1200;-62"));
		SwitchDevice[] devices = redCap.getSwitchDevice(true);
		// Of the three ALL lines only the first yields a device; the 255 line and the line with x
		// are left out.
		assertEquals(1, devices.length);
		Plug plug = (Plug) devices[0];
		assertEquals("Washer", plug.getLabel());
		AutoSettings auto = plug.getAutoSettings();
		// Raw -30 and 10 are expected as 300 and 100, with the activation read as intaken and the
		// deactivation as withdrawn.
		assertEquals(300, auto.activationThreshold);
		assertEquals(AutoSettings.ACTIVATION_INTAKEN_GREATER_THAN, auto.activationType);
		assertEquals(100, auto.deactivationThreshold);
		assertEquals(AutoSettings.DEACTIVATION_WITHDRAWN_GREATER_THAN, auto.deactivationType);
		assertEquals(120, auto.deactivationDelay);
		assertEquals(5, auto.minRuntimeDuration);
		// GET: scheduler mode 15 reads as 0
		assertEquals(0, plug.getSchedulerMode());
		assertTrue(plug.isOnline());
		assertEquals(1, plug.getState());
		assertEquals(450, plug.getPower());
		assertEquals(1200, plug.getEnergy());
		assertEquals(-62, plug.getRssi());
	}

	@Test
	public void schGivesSevenDaysOf48HexSlots() throws Exception
	{
		// Builds the SCH payload: 1;7, then for each day its index (left out for day 0) and 48
		// slot values, all 0 except day 2 slot 5 = 2 and day 6 slot 47 = 1.
		StringBuilder line = new StringBuilder("1;7");
		for (int day = 0; day < 7; day++)
		{
			if (day > 0)
				line.append(';').append(day);
			for (int slot = 0; slot < 48; slot++)
				line.append(';').append(day == 2 && slot == 5 ? "2" : day == 6 && slot == 47 ? "1" : "0");
		}
		RelayWeeklyScheduling week = new RedCap(command -> reply(line.toString())).getPlugWeeklyScheduling(1);
		assertEquals(48, week.get(6).size());
		assertEquals(2, week.get(2).getSchedule(5).getAction().getValue());
		assertEquals(1, week.get(6).getSchedule(47).getAction().getValue());
		assertEquals(0, week.get(0).getSchedule(0).getAction().getValue());

		try
		{
			// Cutting the last two characters drops the final ;1, leaving day 6 with 47 slots.
			new RedCap(command -> reply(line.substring(0, line.length() - 2))).getPlugWeeklyScheduling(1);
			fail("a short reply is refused");
		}
		catch (CommandException expected)
		{
		}
	}
}
