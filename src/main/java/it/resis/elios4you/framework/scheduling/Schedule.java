/*
 * Pairs a TimeSlot with an action of type T; the slot is fixed once constructed, while setAction
 * can replace the action.
 */
package it.resis.elios4you.framework.scheduling;

/**
 * Associates an action to a time slot
 */
public class Schedule<T extends Action>
{
	private TimeSlot timeSlot;
	private T action;

	public Schedule(TimeSlot timeSlot, T action)
	{
		this.timeSlot = timeSlot;
		this.action = action;
	}

	public TimeSlot getTimeSlot()
	{
		return timeSlot;
	}

	public T getAction()
	{
		return action;
	}

	public void setAction(T action)
	{
		this.action = action;
	}
}
