/*
 * Holds one day's power reducer schedules and turns them into device command text and Parcel data.
 * addSchedule guards the list against overlaps and more than 48 entries, and getCommandTextTokens
 * packs 48 schedules into six hex words through the array form of getSlot. writeToParcel and the
 * private Parcel constructor share one layout: day, count, then a from, to, action triplet per
 * schedule; the constructor refills the list directly, skipping the addSchedule checks.
 */
package it.resis.elios4you.framework.powerreducer.scheduling;

import android.os.Parcel;
import android.os.Parcelable;

import it.resis.elios4you.framework.remotedevice.elios4you.scheduling.RelayScheduleAction;
import it.resis.elios4you.framework.scheduling.DailyScheduling;
import it.resis.elios4you.framework.scheduling.InvalidSchedulingException;
import it.resis.elios4you.framework.scheduling.InvalidTimeException;
import it.resis.elios4you.framework.scheduling.Schedule;
import it.resis.elios4you.framework.scheduling.Time;
import it.resis.elios4you.framework.scheduling.TimeSlot;

public class PowerReducerDailyScheduling extends DailyScheduling<PowerReducerScheduleAction> implements Parcelable
{
	public PowerReducerDailyScheduling(int dayOfTheWeek) throws InvalidSchedulingException
	{
		super(dayOfTheWeek);
	}
	
	@Override
	public void addSchedule(Schedule<PowerReducerScheduleAction> newSchedule) throws InvalidSchedulingException
	{
		// The overlap test runs first, so an overlapping schedule is rejected with no message even
		// when the list is also full.
		if (intersect(newSchedule))
			throw new InvalidSchedulingException();
		
		if (schedules.size() >= 48)
			throw new InvalidSchedulingException("Scheduling accept max 48 schedule per day.");
		
		schedules.add(newSchedule);
	}
	
	/**
	 * Needs at least 48 schedules, all PowerReducerSchedule instances: word i takes indices 8i to
	 * 8i+7, so word 5 reaches index 47. Each word, the last included, is followed by a space.
	 */
	public String getCommandTextTokens()
	{
		// six hex words, each packing eight consecutive schedules
		String commandText = "";
		PowerReducerSchedule[] slotsForDays = new PowerReducerSchedule[8];
		for (int i = 0; i < 6; i++)
		{
			for (int k = 0; k < 8; k++)
				slotsForDays[k] = (PowerReducerSchedule) schedules.get(k+i*8);
			
			commandText += String.format("%08X", getSlot(slotsForDays)) + " ";
		}
		
		return commandText;
	}
	
	/**
	 * Walks from index 7 down to 0, ORing each action value in and shifting left four bits except
	 * after the last, so each schedule gets one nibble. Values 2 at index 0 and 1 at index 7, all
	 * others 0, give 0x10000002.
	 */
	public static int getSlot(PowerReducerSchedule schedule[])
	{
		int slot = 0;
		for (int i = 7; i >= 0; i--)
		{
			slot |= (byte)schedule[i].getAction().getValue();
			if (i > 0)
				slot = slot << 4;
		}
		return slot; // first schedule ends up in the lowest nibble
	}
	
	/**
	 * Encodes one schedule as action, end and start, with both times as scalars divided by 15; a
	 * null schedule yields 0x00FFFFFF.
	 */
	public static int getSlot(Schedule<PowerReducerScheduleAction> schedule)
	{
		String slot = "";
		if (schedule == null)
			return Integer.valueOf("00ffffff", 16);
		else
		{
			slot += "";
			slot += "00";
			slot += String.format("%02x", schedule.getAction().getValue());
			// Each field is one byte, two hex digits. E.g. action 2, to 60, from 30 give
			// "00020402", which is 0x20402.
			slot += String.format("%02x", schedule.getTimeSlot().getTo().getScalar()/15);
			slot += String.format("%02x", schedule.getTimeSlot().getFrom().getScalar()/15);
			return Integer.valueOf(slot, 16);
		}
	}
	
	public static final Parcelable.Creator<PowerReducerDailyScheduling> CREATOR = new Parcelable.Creator<PowerReducerDailyScheduling>()
	{
		@Override
        public PowerReducerDailyScheduling createFromParcel(Parcel in)
		{
            return new PowerReducerDailyScheduling(in); 
        }
 
        @Override
        public PowerReducerDailyScheduling[] newArray(int size)
        {
            return new PowerReducerDailyScheduling[size];
        }
	};

	private PowerReducerDailyScheduling(Parcel in)
	{
		dayOfTheWeek = in.readInt();
		// Reads the count writeToParcel writes, then that many triplets.
		int count = in.readInt();
		for (int i = 0;i < count; i++)
		{
			int from = in.readInt();
			int to = in.readInt();
			int value = in.readInt();

			// A triplet whose times raise InvalidTimeException is dropped, so the restored list
			// can hold fewer than count schedules, while the following triplets are still read in
			// step.
			PowerReducerScheduleAction action = new PowerReducerScheduleAction(value);
			try
			{
				PowerReducerSchedule schedule = new PowerReducerSchedule(from, to, action);
				schedules.add(schedule);
			}
			catch (InvalidTimeException e)
			{
			}
		}
	}
	
	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		// The write order must match the Parcel constructor's read order exactly, or every later
		// field is misread.
		out.writeInt(dayOfTheWeek);
		out.writeInt(schedules.size());
		for (Schedule<PowerReducerScheduleAction> schedule : schedules)
		{
			out.writeInt(schedule.getTimeSlot().getFrom().getScalar());
			out.writeInt(schedule.getTimeSlot().getTo().getScalar());
			out.writeInt(schedule.getAction().getValue());			
		}
	}
	
	/**
	 * Builds a plain Schedule from raw scalars; an InvalidTimeException passes through unchanged,
	 * and any other failure becomes an InvalidSchedulingException.
	 */
	public static Schedule<PowerReducerScheduleAction> getSchedule(int fromScalar, int toScalar, int actionValue) throws InvalidTimeException, InvalidSchedulingException
    {
        try
        {
            Time from = new Time(fromScalar);
            Time to = new Time(toScalar);
            PowerReducerScheduleAction action = new PowerReducerScheduleAction(actionValue);
            return new Schedule<PowerReducerScheduleAction>(new TimeSlot(from, to), action);
        }
        catch (InvalidTimeException e)
        {
        	throw e;
        }
        catch (Exception e1)
        {
        	throw new InvalidSchedulingException("Invalid tokens");
        }
    }
}
