/*
 * Feeds a fixed @dat reply through a meter whose executeCommand is overridden, lets StatusDSC
 * collect it once, and checks the resulting data set key by key. The reply mixes well-formed lines
 * with a non-numeric value, a two-field line and the trailing ready... marker, and the set must
 * still come out valid. The alarm settings are written before the meter and the collector are
 * built, so the withdrawn-alarm check already sees them.
 */
package it.resis.elios4you.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import it.resis.elios4you.Elios4youApplication;
import it.resis.elios4you.data.DataBase;
import it.resis.elios4you.framework.data.DataSet;
import it.resis.elios4you.framework.environment.LocalSettings;
import it.resis.elios4you.framework.remotedevice.elios4you.Elios4youDevice;
import it.resis.elios4you.framework.remotedevice.elios4you.StatusDSC;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The status collector's reading of the meter's @dat lines into the monitor's data set. */
@RunWith(RobolectricTestRunner.class)
public class StatusDscTest
{
	@Test
	public void datLinesFillTheStatusDataSet() throws Exception
	{
		// Lines are joined with CRLF, and each starts with an index and a name; the last three
		// lines do not match the usual shape and must be tolerated.
		final String reply = String.join("\r\n", "0;UTC Time;17/12/2026 10:15:00;", "1;Produced Power;2.500;kW",
				"2;Bought Power;0.300;kW", "3;Sold Energy F2;12.750;kWh", "4;Alarm 2;1;", "5;Boost Remaining;-1;",
				"6;MBS;1;0;", "7;TAZ2;7;0;C;1;-70", "8;RCAP;1;", "9;DEVHA4;1;0;15;1;1;450;120;-60;0;Washer",
				"10;DEVHA5;5;0;15;0;0;0;0;-90;0;Relay", "11;Consumed Power;not a number;kW", "short;line", "ready...");
		LocalSettings settings = Elios4youApplication.getInstance().getLocalSettings();
		settings.setWithdrawnAlarmEnabled(true);
		// Bought Power of 0.300 kW is above this 0.25 threshold, which is why withdrawnAlarm is
		// expected true.
		settings.setWithdrawnAlarmThreshold(0.25f);
		Elios4youDevice meter = new Elios4youDevice(Elios4youApplication.getInstance(), settings, DataBase.getInstance())
		{
			@Override
			public String executeCommand(String command)
			{
				// Any command other than @dat gets null, so only the status read returns data.
				return command.equals("@dat") ? reply : null;
			}
		};
		StatusDSC status = new StatusDSC(meter, DataBase.getInstance(), settings);
		// The data set is read straight after this call, with no waiting.
		status.forceUpdate();
		DataSet data = status.getDataSet();

		assertTrue(data.isValid());
		assertEquals(2.5f, data.getFloat("producedPower"), 0);
		assertEquals(12.75f, data.getFloat("intakenEnergyF2"), 0);
		assertFalse(data.getBoolean("externalAlarm1"));
		assertTrue(data.getBoolean("externalAlarm2"));
		// Boost Remaining -1 is expected to come out as 0xFFFF, that is 65535.
		assertEquals(0xFFFF, data.getInt("power_reducer_boost_remaining"));
		assertTrue(data.getBoolean("mbs_enabled") && !data.getBoolean("mbs_comm_online"));
		assertEquals("C", data.getString("taz_2_type"));
		assertEquals("7", data.getString("taz_2_slot_id"));
		// No TAZ1 line was sent, so no slot-1 keys may appear.
		assertFalse(data.contains("taz_1_type"));
		assertTrue(data.getBoolean("withdrawnAlarm"));
		JSONObject redCap = new JSONObject(data.getString("redcap_data"));
		assertTrue(redCap.getBoolean("enabled"));
		assertEquals(450, data.getInt("total_plugs_power"));
		assertEquals("Washer", redCap.getJSONArray("plugs").getJSONObject(0).getString("label"));
		assertEquals(5, redCap.getJSONArray("remote_relays").getJSONObject(0).getInt("id"));
	}
}
