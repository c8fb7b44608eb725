package it.resis.elios4you.framework.remotedevice.elios4you.scheduling;

import android.os.Parcel;
import android.os.Parcelable;

import it.resis.elios4you.framework.scheduling.InvalidSchedulingException;
import it.resis.elios4you.framework.scheduling.WeekScheduling;

/** 
 * Weekly scheduling.
 *
 * WeeklySchedule represents the complete time-table for a remote device for management
 */
public class RelayWeeklyScheduling extends WeekScheduling<RelayScheduleAction> implements Parcelable {  
    /**
     * Construct a new weekly scheduling
     */
    public RelayWeeklyScheduling() {
        // Builds days 0 to 6. If the base class rejects a day, set is not called for it and that
        // day stays absent.
        for (int i = 0; i < 7; ++i) {
            try {
                set(new RelayDailyScheduling(i));
            } catch (InvalidSchedulingException e) {
                // Ignored
            }
        }
    }
    
    /**
     * Reads exactly seven days, one after another. The parcel must have been written by
     * writeToParcel with the same day order.
     */
    private RelayWeeklyScheduling(Parcel parcel) {
        for (int i = 0; i < 7; ++i) {
            RelayDailyScheduling daily = RelayDailyScheduling.CREATOR.createFromParcel(parcel);
            set(daily);
        }
    }
    
    /**
     * Gets the daily scheduling for the specific day
     * @param days The day of the week
     */
    @Override
    public RelayDailyScheduling get(int days) {
        return (RelayDailyScheduling) dailyScheduling.get(days);
    }

    /**
     * Writes current object to a parcel
     * @param parcel The related parcel
     * @param flags The flags for writing
     */
    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // Calls get(i) for days 0 to 6, so every day must be present. The order matches the parcel
        // constructor.
        for (int i = 0; i < 7; ++i) {
            get(i).writeToParcel(parcel, flags);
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
    * Static member for parcelable interface
    */
    public static final Parcelable.Creator<RelayWeeklyScheduling> CREATOR = new Parcelable.Creator<RelayWeeklyScheduling>() {
        public RelayWeeklyScheduling createFromParcel(Parcel in) {
            return new RelayWeeklyScheduling(in);
        }

        public RelayWeeklyScheduling[] newArray(int size) {
            return new RelayWeeklyScheduling[size];
        }
    };
}
