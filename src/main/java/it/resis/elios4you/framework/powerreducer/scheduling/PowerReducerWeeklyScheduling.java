/*
 * Keeps seven PowerReducerDailyScheduling objects, one for each day index 0 to 6. A Parcel holds
 * the seven daily blocks back to back in day order, each in the daily layout, and the Parcel
 * constructor reads them back through the daily CREATOR.
 */
package it.resis.elios4you.framework.powerreducer.scheduling;

import android.os.Parcel;
import android.os.Parcelable;

import it.resis.elios4you.framework.scheduling.InvalidSchedulingException;
import it.resis.elios4you.framework.scheduling.WeekScheduling;

public class PowerReducerWeeklyScheduling extends WeekScheduling<PowerReducerScheduleAction> implements Parcelable
{
	public PowerReducerWeeklyScheduling()
	{
		PowerReducerDailyScheduling dailyScheduling;		
		for (int i = 0; i < 7; i++)
		{
			try
			{
				// An InvalidSchedulingException from a day index is swallowed, which leaves that
				// day unset.
				dailyScheduling = new PowerReducerDailyScheduling(i);
				set(dailyScheduling);	
			}
			catch (InvalidSchedulingException e)
			{
			}
		}
	}
	
	@Override
	public PowerReducerDailyScheduling get(int dayOfTheWeek)
	{
		return (PowerReducerDailyScheduling) dailyScheduling.get(dayOfTheWeek);
	}
	
	public static final Parcelable.Creator<PowerReducerWeeklyScheduling> CREATOR = new Parcelable.Creator<PowerReducerWeeklyScheduling>()
	{
		@Override
        public PowerReducerWeeklyScheduling createFromParcel(Parcel in)
		{
            return new PowerReducerWeeklyScheduling(in); 
        }
 
        @Override
        public PowerReducerWeeklyScheduling[] newArray(int size)
        {
            return new PowerReducerWeeklyScheduling[size];
        }
	};

	private PowerReducerWeeklyScheduling(Parcel in)
	{
		for (int i = 0; i < 7; i++)
			set(PowerReducerDailyScheduling.CREATOR.createFromParcel(in));
	}
	
	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags)
	{
		// Each of days 0 to 6 must be set here, since get(i) is dereferenced; the blocks carry no
		// count, so the reader relies on there being exactly seven.
		for (int i = 0; i < 7; i++)
			get(i).writeToParcel(out, flags);
	}
}
