package it.resis.elios4you.framework.remotedevice.elios4you.scheduling;

import android.os.Parcel;
import android.os.Parcelable;

import it.resis.elios4you.framework.scheduling.DailyScheduling;
import it.resis.elios4you.framework.scheduling.InvalidSchedulingException;
import it.resis.elios4you.framework.scheduling.InvalidTimeException;
import it.resis.elios4you.framework.scheduling.Schedule;
import it.resis.elios4you.framework.scheduling.Time;
import it.resis.elios4you.framework.scheduling.TimeSlot;

/** 
 * Daily scheduling for configuring a Relay.
 *
 * RelayDailyScheduling defines all the 48 slots of 30 minutes per day for scheduling relay's actions.
 * <br>In a day there are 48 half of hour <i>slots</i> during which it's possible to manage the relay
 */
public class RelayDailyScheduling extends DailyScheduling<RelayScheduleAction> implements Parcelable {
    /**
     * Default constructor
     * @param dayOfTheWeek The day of the week
     * @throws InvalidSchedulingException The day of the week is not valid
     */
    public RelayDailyScheduling(int dayOfTheWeek) throws InvalidSchedulingException {
        super(dayOfTheWeek);
    }
    
    /**
     * Rebuilds a day from a parcel: the day of the week, then the number of triples, then that many
     * from/to/action int triples in that order. A triple whose times TimeSlot rejects is dropped, so
     * the day may hold fewer schedules than were written. An unknown action value becomes OFF.
     */
    private RelayDailyScheduling(Parcel parcel) {
        dayOfTheWeek = parcel.readInt();
        int count = parcel.readInt();
        for (int i = 0; i < count; ++i) {
            int fromValue = parcel.readInt();
            int toValue = parcel.readInt();
            int actionValue = parcel.readInt();
            
            RelayScheduleAction action = new RelayScheduleAction(actionValue);
            
            RelaySchedule schedule;
            try {
                schedule = new RelaySchedule(fromValue, toValue, action);
                
                schedules.add(schedule);
            } catch (InvalidTimeException e) {
                // Slots with an invalid time are skipped
            }
        }
    }
    
    /**
     * Adds a new time slot schedule.
     * a <i>schedule</i> associates an <i>action</i> (i.e. ON/OFF/... in case of a relay device) 
     * to a specific <i>timeslot</i> (two <i>time</i> values).
     * @param schedule The relay's schedule to be added
     * @throws InvalidSchedulingException The schedule overlaps a stored one or the maximum number of schedules is reached
     */
    @Override
    public void addSchedule(Schedule<RelayScheduleAction> schedule) throws InvalidSchedulingException {
        // Check if there are overlapping between the new schedule and the stored ones
        if (intersect(schedule))
            throw new InvalidSchedulingException("Schedule overlapp");
        
        // Check if we have place for new slots
       if (schedules.size() >= 48)
            throw new InvalidSchedulingException("Scheduling accept max 48 schedule per day.");
        
        schedules.add(schedule);
    }
    
    
    /**
     * Writes current object to a parcel
     * @param parcel The related parcel
     * @param flags The flags for writing
     */
    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // Write order must match the parcel constructor: the day first, then the number of
        // schedules, then from, to and action for each schedule in list order.
        parcel.writeInt(dayOfTheWeek);
        parcel.writeInt(schedules.size());
        
        for (Schedule<RelayScheduleAction> schedule : schedules) {
            parcel.writeInt(schedule.getTimeSlot().getFrom().getScalar());
            parcel.writeInt(schedule.getTimeSlot().getTo().getScalar());
            parcel.writeInt(schedule.getAction().getValue());
        }
    }

    /**
     * Describes special contents of the parcel
     * @return always 0
     */
    @Override
    public int describeContents() {
        return 0;
    }
    
    /**
     * Returns a schedule at a specified index
     * @param index The zero based index of the schedule 
     */
    @Override
    public RelaySchedule getSchedule(int index) {
        return (RelaySchedule) schedules.get(index);
    }
    
    /**
    * Gets the commands text tokens to programm the relay.
     * It returns six hexadecimal tokens separated by spaces, each one
     * packing the actions of eight consecutive slots
     *
     */
    public String getCommandTextTokens() {
        String ret = "";

        // Six tokens of eight slots cover the 48 slots, so the list needs at least 48 schedules;
        // fewer throws IndexOutOfBoundsException. Every token, the last included, is followed by a
        // space.
        for (int i = 0; i < 6; i++) {
            RelaySchedule[] schedules = new RelaySchedule[8];

            for (int j = 0; j < 8; j++) {
                schedules[j] = (RelaySchedule) this.schedules.get(i * 8 + j);
            }

            // Each token is always eight upper-case hex digits, for example "20000001 ".
            ret += String.format("%08X", getSlot(schedules)) + " "; 
        }

        return ret;
    }

    /**
     * Packs the actions of eight schedules into an int, four bits per schedule,
     * the first schedule in the lowest bits
     * @param schedules The eight schedules
     */
    public static int getSlot(RelaySchedule[] schedules) {
        int slot = 0;

        // Walking from the last schedule down and shifting after every step but the final one puts
        // schedule 0 in the lowest four bits and schedule 7 in the highest. Actions
        // 1,0,0,0,0,0,0,2 give 0x20000001.
        for (int i = 7; i >= 0; i--) {
            // The RelayScheduleAction constructor maps unknown values to OFF, so a freshly built
            // action is 0, 1 or 2 and fits in one nibble.
            slot |= (byte)schedules[i].getAction().getValue();

            if (i > 0) {
                slot <<= 4;
            }
        }

        return slot;
    }
    
    /**
     * Gets the RelayDailyScheduling slot for the supplied relay schedule
     * Returns 0x00ffffff in case the schedule is null
     * @param schedule The supplied relay schedule
    */
    public static int getSlot(Schedule<RelayScheduleAction> schedule) {
        String tmp = "";

        // A null schedule yields 0x00FFFFFF, that is 16777215.
        if (schedule == null) {
            tmp = "00" + "ffffff";
        }
        else {
            // The bytes are the action, then to/15, then from/15, two hex digits each. For
            // example, action ON with a to scalar of 30 and a from scalar of 0 gives "00010200",
            // which is 0x10200 = 66048.
            tmp = "";
            tmp += "00";
            tmp += String.format("%02x", schedule.getAction().getValue());
            tmp += String.format("%02x", schedule.getTimeSlot().getTo().getScalar() / 15);
            tmp += String.format("%02x", schedule.getTimeSlot().getFrom().getScalar() / 15);
        }

        return Integer.valueOf(tmp, 16);
    }

    
    /**
     * Gets the schedule for the tokens supplied integers.
     * @param fromSlotValue The from slot value
     * @param toSlotValue The to slot value
     * @param actionValue The action value
     * @throws InvalidTimeException it's not a valid time
     * @throws InvalidSchedulingException invalid schedule
     */
    public static Schedule<RelayScheduleAction> getSchedule(int fromSlotValue, int toSlotValue, int actionValue) throws InvalidTimeException, InvalidSchedulingException {
        // A time error passes through unchanged. Any other exception, runtime ones included, is
        // reported as InvalidSchedulingException.
        try {
            return new Schedule<RelayScheduleAction>(new TimeSlot(new Time(fromSlotValue), new Time(toSlotValue)), new RelayScheduleAction(actionValue));
        }
        catch (InvalidTimeException ex) {
            throw ex;
        }
        catch (Exception ex) {
            throw new InvalidSchedulingException("Invalid tokens");
        }     
    }
    
    /**
    * Static member for parcelable interface
    */
    public static final Parcelable.Creator<RelayDailyScheduling> CREATOR = new Parcelable.Creator<RelayDailyScheduling>() {
        public RelayDailyScheduling createFromParcel(Parcel in) {
            return new RelayDailyScheduling(in);
        }

        public RelayDailyScheduling[] newArray(int size) {
            return new RelayDailyScheduling[size];
        }
    };
}
