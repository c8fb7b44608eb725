package it.resis.elios4you.framework.scheduling;

/**
 * A half-open interval of the day [from, to): a slot ending at 30 and one starting at 30
 * do not overlap.
 */
public class TimeSlot
{
	private Time from;
	private Time to;

	public TimeSlot(Time from, Time to) throws InvalidTimeException
	{
		if (from.getScalar() >= to.getScalar())
			throw new InvalidTimeException("Time slot start must precede its end");

		this.from = from;
		this.to = to;
	}

	public TimeSlot(int from, int to) throws InvalidTimeException
	{
		this(new Time(from), new Time(to));
	}

	public Time getFrom()
	{
		return from;
	}

	public Time getTo()
	{
		return to;
	}
}
