/*
 * Describes a date-range query: a type code from the DF constants, an optional granularity, from
 * and to bounds, and a device raw offset. The first two constructors leave both bounds null, so
 * setFrom and setTo must be called before contains or anything else that reads the bounds.
 */
package it.resis.elios4you.framework.data;

import java.util.Date;

public class DateFilter {
    /**
     * Type codes 0 to 5 stored in type; AsyncDataCollector treats DFALL as aggregating energy from
     * zero.
     */
    public static final int DF1DAY = 0;
    public static final int DF7DAYS = 1;
    public static final int DF30DAYS = 2;
    public static final int DF1YEAR = 3;
    public static final int DFALL = 4;
    public static final int DFCUSTOM = 5;

    private int type;
    private Date from;
    private Date to;
    private DataGranularity granularity;
    /**
     * Defaults to 0 and is only stored and returned here; nothing in this class applies it to the
     * bounds.
     */
    private int deviceRawOffset = 0;

    public DateFilter(int type, DataGranularity granularity) {
        this.granularity = granularity;
        this.type = type;
        this.from = null;
        this.to = null;
    }

    public DateFilter(int type) {
        this.granularity = null;
        this.type = type;
        this.from = null;
        this.to = null;
    }

    public DateFilter(int type, DataGranularity granularity, Date from, Date to) {
        this.granularity = granularity;
        this.type = type;
        this.from = from;
        this.to = to;
    }

    public boolean contains(Date date)
    {
        // Both bounds are inclusive: with from = T and to = T+10 s, both T and T+10 s match but
        // T+11 s does not; a null bound or date throws NullPointerException.
        return (date.after(this.from) && date.before(this.to)) || date.equals(this.from) || date.equals(this.to);
    }

    public DataGranularity getGranularity() {
        return granularity;
    }

    public void setGranularity(DataGranularity granularity) {
        this.granularity = granularity;
    }

    public int getType() {
        return type;
    }

    public void setType(int value) {
        this.type = value;
    }

    public Date getFrom() {
        return from;
    }

    public void setFrom(Date from) {
        this.from = from;
    }

    public Date getTo() {
        return to;
    }

    public void setTo(Date to) {
        this.to = to;
    }

    public int getDeviceRawOffset() {
        return deviceRawOffset;
    }

    public void setDeviceRawOffset(int deviceRawOffset) {
        this.deviceRawOffset = deviceRawOffset;
    }
}
