package it.resis.elios4you.framework.remotedevice.elios4you.scheduling;

import it.resis.elios4you.framework.scheduling.InvalidTimeException;
import it.resis.elios4you.framework.scheduling.Schedule;
import it.resis.elios4you.framework.scheduling.TimeSlot;

/** 
 * Specific relay's schedule
 *
 * Represents a schedule for managing relay
 */
public class RelaySchedule extends Schedule<RelayScheduleAction> {
    /**
     * Default constructor
     * 
     * @param timeslot The time slot
     * @param action The action
     */
    public RelaySchedule(TimeSlot timeslot, RelayScheduleAction action)
    {
        super(timeslot, action);
    }
    
    /**
     * Default constructor
     * 
     * @param fromTimeValue   The from time value
     * @param toTimeValue     The to time value
     * @param action          The action
     * @throws InvalidTimeException it's not a valid time
     */
    public RelaySchedule(int fromTimeValue, int toTimeValue, RelayScheduleAction action) throws InvalidTimeException
    {
        // TimeSlot checks the raw values and throws InvalidTimeException for any it rejects.
        super(new TimeSlot(fromTimeValue, toTimeValue), action);
    }

    /**
     * Returns the action of this schedule (ON/OFF/AUTO)
     */
    @Override
    public RelayScheduleAction getAction() {
        return super.getAction();
    }
}
