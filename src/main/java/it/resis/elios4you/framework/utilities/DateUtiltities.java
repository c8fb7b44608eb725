package it.resis.elios4you.framework.utilities;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * Date helpers working in the phone's default time zone
 */
public class DateUtiltities {
	
	private static final long MILLIS_PER_DAY = 24L * 60 * 60 * 1000;
	
	/**
	 * Returns the same day of the date at the given time
	 */
	public static Date getDateWithTime(Date date, int hour, int minute, int second, int millisecond) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		cal.set(Calendar.HOUR_OF_DAY, hour);
		cal.set(Calendar.MINUTE, minute);
		cal.set(Calendar.SECOND, second);
		cal.set(Calendar.MILLISECOND, millisecond);
		return cal.getTime();
	}
	
	public static Date addDays(Date date, int days) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		cal.add(Calendar.DAY_OF_MONTH, days);
		return cal.getTime();
	}
	
	public static Date addHours(Date date, int hours) {
		Calendar cal = Calendar.getInstance();
		cal.setTime(date);
		cal.add(Calendar.HOUR_OF_DAY, hours);
		return cal.getTime();
	}
	
	/**
	 * Number of days from one date to the other, a started day counting as one: 00:00 to
	 * 23:59:59.999 of the same day gives 1, 00:00 of a day to 00:00 of the next gives 1, equal
	 * dates give 0. The local clock is used, so a day with a daylight saving change still
	 * counts as one.
	 */
	public static long getDateDifferenceDays(Date from, Date to) {
		TimeZone zone = TimeZone.getDefault();
		long localFrom = from.getTime() + zone.getOffset(from.getTime());
		long localTo = to.getTime() + zone.getOffset(to.getTime());
		return (long) Math.ceil((localTo - localFrom) / (double) MILLIS_PER_DAY);
	}
	
	/**
	 * The raw offset from UTC of a time zone (e.g. "Europe/Rome"), in minutes, without
	 * daylight saving
	 */
	public static int getTimeZoneOffset(String zoneId) {
		return TimeZone.getTimeZone(zoneId).getRawOffset() / 60000;
	}
	
	/**
	 * The date of a UTC timestamp, given in milliseconds (inMilliseconds true) or in seconds
	 */
	public static Date getUTCDate(long time, boolean inMilliseconds) {
		return new Date(inMilliseconds ? time : time * 1000);
	}
}
