package it.resis.elios4you.framework.scheduling;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * The schedules of one day of the week (0 Monday ... 6 Sunday)
 */
public abstract class DailyScheduling<T extends Action>
{
	protected int dayOfTheWeek;
	protected List<Schedule<T>> schedules = new ArrayList<Schedule<T>>();

	/**
	 * Used by subclasses that set the day themselves (e.g. when read from a parcel)
	 */
	public DailyScheduling()
	{
	}

	public DailyScheduling(int dayOfTheWeek) throws InvalidSchedulingException
	{
		if (dayOfTheWeek < 0 || dayOfTheWeek > 6)
			throw new InvalidSchedulingException("Invalid day of the week: " + dayOfTheWeek);

		this.dayOfTheWeek = dayOfTheWeek;
	}

	public abstract void addSchedule(Schedule<T> schedule) throws InvalidSchedulingException;

	/**
	 * True when the time slot of the schedule overlaps the one of a stored schedule.
	 * Slots are half-open, so 0-30 and 30-60 do not overlap.
	 */
	public boolean intersect(Schedule<T> schedule)
	{
		int from = schedule.getTimeSlot().getFrom().getScalar();
		int to = schedule.getTimeSlot().getTo().getScalar();

		for (Schedule<T> stored : schedules)
		{
			if (from < stored.getTimeSlot().getTo().getScalar() && stored.getTimeSlot().getFrom().getScalar() < to)
				return true;
		}

		return false;
	}

	public Schedule<T> getSchedule(int index)
	{
		return schedules.get(index);
	}

	public int size()
	{
		return schedules.size();
	}

	public void clear()
	{
		schedules.clear();
	}

	public int getDayOfTheWeek()
	{
		return dayOfTheWeek;
	}

	/**
	 * The name of the day in the default language (0 Monday ... 6 Sunday)
	 */
	public static String getNameOfTheDay(int dayOfTheWeek)
	{
		// Calendar counts from SUNDAY = 1, the scheduling from Monday = 0
		String name = new DateFormatSymbols().getWeekdays()[(dayOfTheWeek + 1) % 7 + Calendar.SUNDAY];
		return name.substring(0, 1).toUpperCase(Locale.getDefault()) + name.substring(1);
	}
}
