package it.resis.elios4you.framework.scheduling;

import java.util.ArrayList;
import java.util.List;

/**
 * The seven daily schedulings of a week, indexed by day of the week
 */
public class WeekScheduling<T extends Action>
{
	protected List<DailyScheduling<T>> dailyScheduling = new ArrayList<DailyScheduling<T>>();

	public WeekScheduling()
	{
		for (int i = 0; i < 7; i++)
			dailyScheduling.add(null);
	}

	public DailyScheduling<T> get(int dayOfTheWeek)
	{
		return dailyScheduling.get(dayOfTheWeek);
	}

	/**
	 * Stores the daily scheduling at its own day, replacing the previous one
	 */
	public void set(DailyScheduling<T> scheduling)
	{
		dailyScheduling.set(scheduling.getDayOfTheWeek(), scheduling);
	}
}
