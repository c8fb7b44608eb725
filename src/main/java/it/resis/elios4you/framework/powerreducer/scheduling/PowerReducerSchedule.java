/*
 * Schedule subclass pairing a time slot with a PowerReducerScheduleAction; the int constructor
 * builds the TimeSlot from raw from and to values and passes on any InvalidTimeException it
 * raises.
 */
package it.resis.elios4you.framework.powerreducer.scheduling;

import it.resis.elios4you.framework.scheduling.InvalidTimeException;
import it.resis.elios4you.framework.scheduling.Schedule;
import it.resis.elios4you.framework.scheduling.TimeSlot;

public class PowerReducerSchedule extends Schedule<PowerReducerScheduleAction>
{
	public PowerReducerSchedule(TimeSlot timeSlot, PowerReducerScheduleAction action)
	{
		super(timeSlot, action);
	}
	
	public PowerReducerSchedule(int from, int to, PowerReducerScheduleAction action) throws InvalidTimeException
	{
		super(new TimeSlot(from, to), action);
	}

	@Override
	public PowerReducerScheduleAction getAction()
	{
		return super.getAction();
	}
}
