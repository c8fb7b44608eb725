/*
 * Parses the device clock reply into UTC and local Date values and decides whether the device
 * clock has drifted from the current UTC time. The device time and the reference time both go
 * through the dd.MM.yyyy HH:mm:ss pattern in the default time zone. They are therefore compared as
 * wall-clock readings with one-second precision.
 */
package it.resis.elios4you.framework.remotedevice.elios4you;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class ClockInfo {
	private Date utcTime = null;
	private Date localTime = null;
	
	// Maximum allowed difference between the device UTC time and the current UTC time (5 minutes).
	private static final long MAX_TIME_SPAN = 5 * 60 * 1000;
	
	public Date getUTCTime() {
		return utcTime;
	}
	
	public Date getLocalTime() {
		return localTime;
	}
	
	public boolean needSynchronization() {
		// A UTC: line must have been parsed first, otherwise utcTime is null. Example: device
		// 10:00:00 and now 10:06:00 give 360000 ms, above 300000, so synchronization is needed.
		long timespan = Math.abs(GetCurrentUTCDate().getTime() - this.utcTime.getTime());
		return timespan > MAX_TIME_SPAN;
	}
	
	public void parseCommandResponseLine(String [] lines) {
		for (String l : lines) {
			if (l.startsWith("UTC: ")) {
				this.utcTime = string2Date(l.replace("UTC: ", ""));
			} else if (l.startsWith("LOCAL: ")) {
				this.localTime = string2Date(l.replace("LOCAL: ", ""));
			}
		}
	}
	
	static final String DATEFORMAT = "dd.MM.yyyy HH:mm:ss";
	
	private static Date string2Date(String dateAsString) {

		SimpleDateFormat myFormat = new SimpleDateFormat(DATEFORMAT, Locale.US);
		Date dateTime = null;
			try {
				// Preset to now, so an unparsable string yields the current time instead of null.
				dateTime = new Date();
				dateTime = myFormat.parse(dateAsString);
			} catch (ParseException e) {
			}
		return dateTime;
	}
	
	public static Date GetCurrentUTCDate() {
		
	  // The current time is formatted in UTC and then parsed back in the default zone, giving a
	  // Date whose fields read as UTC. This is the same basis string2Date uses for the device
	  // reply, so the subtraction compares like with like.
	  return StringDateToDate(GetCurrentUTCDateAsString());
		  
	  }	
	
	public static String GetCurrentUTCDateAsString() {
		String aStringUTCDate="";
		SimpleDateFormat aSimpleDateFormat  = new SimpleDateFormat(DATEFORMAT, Locale.US);  
		aSimpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));  
		Date currentTime = new Date(); 
		aStringUTCDate = aSimpleDateFormat.format(currentTime);  
		return aStringUTCDate;
	  }  
	  
	private static Date StringDateToDate(String StrDate)
	{

		SimpleDateFormat dateFormat = new SimpleDateFormat(DATEFORMAT, Locale.US);
		try {
			Date myDate = dateFormat.parse(StrDate);
			return myDate;
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return null;

	}
	
}
