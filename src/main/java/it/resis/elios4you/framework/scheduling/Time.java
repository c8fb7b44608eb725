package it.resis.elios4you.framework.scheduling;

import android.content.Context;

import java.util.Locale;

/**
 * A time of the day as minutes since midnight. 1440 is accepted because the last half-hour
 * slot of the day ends there.
 */
public class Time
{
	public static final int MINUTES_PER_DAY = 24 * 60;

	private int scalar;

	public Time(int scalar) throws InvalidTimeException
	{
		if (scalar < 0 || scalar > MINUTES_PER_DAY)
			throw new InvalidTimeException("Invalid time: " + scalar);

		this.scalar = scalar;
	}

	/**
	 * Minutes since midnight
	 */
	public int getScalar()
	{
		return scalar;
	}

	/**
	 * The time as HH:mm (1440 gives 24:00)
	 */
	public String toString(Context context)
	{
		return String.format(Locale.US, "%02d:%02d", scalar / 60, scalar % 60);
	}
}
