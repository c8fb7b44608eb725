/*
 * Checks that getDateDifferenceDays counts each started calendar day, with the default zone set to
 * Europe/Rome. That zone changes its clocks in 2024 on 31 March and 27 October.
 */
package it.resis.elios4you.framework.utilities;

import static org.junit.Assert.assertEquals;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;

public class DateUtiltitiesTest
{
	/**
	 * The default zone is JVM-wide, so it is saved at construction and restored after each test.
	 */
	private final TimeZone savedZone = TimeZone.getDefault();

	@After
	public void restoreZone()
	{
		TimeZone.setDefault(savedZone);
	}

	private static long days(int year, int month, int day, int spanDays)
	{
		// Starts at 13:00 and is then reset to midnight. The span ends at 23:59:59.999 on its last
		// day.
		Date from = DateUtiltities.getDateWithTime(new GregorianCalendar(year, month, day, 13, 0).getTime(), 0, 0, 0, 0);
		Date to = DateUtiltities.getDateWithTime(DateUtiltities.addDays(from, spanDays - 1), 23, 59, 59, 999);
		return DateUtiltities.getDateDifferenceDays(from, to);
	}

	@Test
	public void startedDayCountsAsOneAcrossDayAndClockChanges()
	{
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Rome"));
		assertEquals(1, days(2024, Calendar.JUNE, 12, 1));
		assertEquals(3, days(2024, Calendar.JUNE, 12, 3));
		// 23- and 25-hour days
		assertEquals(1, days(2024, Calendar.MARCH, 31, 1));
		assertEquals(1, days(2024, Calendar.OCTOBER, 27, 1));

		Date midnight = DateUtiltities.getDateWithTime(new GregorianCalendar(2024, Calendar.JUNE, 12).getTime(), 0, 0, 0, 0);
		assertEquals(0, DateUtiltities.getDateDifferenceDays(midnight, midnight));
		// One millisecond past the next midnight starts a second day, so the result is 2.
		assertEquals(2, DateUtiltities.getDateDifferenceDays(midnight, new Date(DateUtiltities.addDays(midnight, 1).getTime() + 1)));
	}
}
