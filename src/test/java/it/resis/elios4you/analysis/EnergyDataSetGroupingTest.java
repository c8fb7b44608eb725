/*
 * Checks how EnergyDataSet.getAggregation splits 17 quarter-hour readings, 22:00 to 02:00
 * inclusive in UTC, into hour, day and month groups. The readings go in through setRawDataItems on
 * a set spanning the same range, and each group prints as its formatted label with its produced
 * energy and power, so the energy totals of each granularity add to 17.
 */
package it.resis.elios4you.analysis;

import static org.junit.Assert.assertEquals;

import it.resis.elios4you.framework.data.DataGranularity;
import it.resis.elios4you.framework.data.EnergyDataItem;
import it.resis.elios4you.framework.data.EnergyDataSet;
import it.resis.elios4you.framework.data.RawDataItem;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The chart groups of quarter-hour readings from 30/06 22:00 to 01/07 02:00 (UTC), each reading
 * bringing 1 kWh: every reading lands in exactly one group, the last group included.
 */
@RunWith(RobolectricTestRunner.class)
public class EnergyDataSetGroupingTest
{
	/**
	 * The default zone at construction, put back after the test because the test switches it to
	 * UTC.
	 */
	private final TimeZone savedZone = TimeZone.getDefault();

	@After
	public void restoreZone()
	{
		TimeZone.setDefault(savedZone);
	}

	@Test
	public void hourDayAndMonthGroupsKeepTheLastReadingOnce() throws Exception
	{
		// UTC fixes the day and month boundaries and the formatted labels whatever the machine's
		// zone.
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
		long from = 1719784800000L; // 30/06/2024 22:00 UTC
		List<RawDataItem> items = new ArrayList<>();
		// The end is inclusive: readings at 22:00, 22:15, … 02:00, 4 × 4 + 1 = 17 of them.
		for (long t = from; t <= from + 4 * EnergyDataSet.ONE_HOUR; t += 15 * EnergyDataSet.ONE_MINUTE)
		{
			RawDataItem r = new RawDataItem();
			r.dateTimeLong = t;
			r.producedEnergyDelta = 1;
			// Only the 02:00 reading has power 9, so a 9.0 marks the group holding the last
			// reading.
			r.producedPower = t == from + 4 * EnergyDataSet.ONE_HOUR ? 9 : 2;
			items.add(r);
		}
		EnergyDataSet set = new EnergyDataSet(new Date(from), new Date(from + 4 * EnergyDataSet.ONE_HOUR));
		set.setRawDataItems(items.toArray(new RawDataItem[0]), false);

		// an hour group ends at its label: 22:15-23:00 is "23:00"
		assertEquals("[22:00 1.0/2.0, 23:00 4.0/2.0, 00:00 4.0/2.0, 01:00 4.0/2.0, 02:00 4.0/9.0]", groups(set, DataGranularity.HOUR, "HH:mm"));
		// Day groups start at their label instead: 22:00–23:45 is 8 readings on 30/06 and
		// 00:00–02:00 is 9 on 01/07, while the 00:00 reading sits in the 00:00 hour group with
		// 23:15–23:45.
		assertEquals("[30/06 8.0/2.0, 01/07 9.0/9.0]", groups(set, DataGranularity.DAY, "dd/MM"));
		// Month groups split at the same midnight, 8 + 9 again, each labelled with its month's
		// 1st.
		assertEquals("[01/06 8.0/2.0, 01/07 9.0/9.0]", groups(set, DataGranularity.MONTH, "dd/MM"));
	}

	private static String groups(EnergyDataSet set, DataGranularity granularity, String format) throws Exception
	{
		SimpleDateFormat f = new SimpleDateFormat(format);
		List<String> out = new ArrayList<>();
		for (EnergyDataItem e : set.getAggregation(granularity))
			out.add(f.format(new Date(e.dateTimeLong)) + " " + e.producedEnergy + "/" + e.producedPower);
		return out.toString();
	}
}
