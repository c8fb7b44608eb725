/*
 * Holds a requested time window and the sample array loaded for it, and turns those samples into
 * totals and time buckets. setRawDataItems stores the array and at once derives the per-band
 * energies, metering values and the produced power peak. The energy getters only read or sum those
 * stored results, so they stay zero until that call. getAggregation walks the same array to build
 * EnergyDataItem results per sample, hour, local day or local month. Samples are expected in
 * ascending time order: the first and last items stand for the data's start and end, and bucketing
 * closes a bucket whenever a sample falls outside it.
 */
package it.resis.elios4you.framework.data;

import it.resis.elios4you.framework.utilities.DateUtiltities;
import it.resis.elios4you.framework.utilities.LogBridge;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class EnergyDataSet
{
	/**
	 * Durations in milliseconds, as Date.getTime() counts them: 3,600,000 ms per hour, 86,400,000
	 * ms per day and 60,000 ms per minute.
	 */
	public static final long ONE_HOUR = 3600000L;
	public static final long ONE_DAY = ONE_HOUR * 24L;
	public static final long ONE_MINUTE = 60000L;
	
	// tag for logger
    //--------------------------------------------------------------------------
    private final static String TAG = EnergyDataSet.class.getSimpleName();

    //--------------------------------------------------------------------------
    private Date queryFrom;
    /**
     * The requested end of the window, kept apart from the data's own span, which getDataTo takes
     * from the last sample and which may end earlier.
     */
    private Date queryTo;
    /**
     * Samples in ascending time order; null or a zero-length array means no data, as hasData
     * checks. The caller's array is held as given, so later changes to its contents show here.
     */
    private RawDataItem[] rawDataItems;
    /**
     * Largest producedPower among the samples, recomputed by each setRawDataItems call; it never
     * drops below 0 because the scan starts at 0.
     */
    private float producedPowerPeak = 0;
    /**
     * Totals derived by calculateEnergyData; the three bands F1, F2 and F3 are stored separately
     * and the getters sum them on demand.
     */
    private float producedEnergy, consumedEnergyF1, consumedEnergyF2, consumedEnergyF3, intakedEnergy, withdrawnEnergyF1,
            withdrawnEnergyF2, withdrawnEnergyF3;
    /**
     * Metering totals, derived the same way as the energies from each sample's
     * meteringEnergyPositive and meteringEnergyNegative.
     */
    private float meteringPositive = 0;
    private float meteringNegative = 0;

    //-------------------------------------------------------------------------
    public EnergyDataSet(Date fromDate, Date toDate)
    {
        this.queryFrom = fromDate;
        this.queryTo = toDate;
    }

    //-------------------------------------------------------------------------
    public Date getQueryFrom()
    {
        return queryFrom;
    }

    //-------------------------------------------------------------------------
    public Date getQueryTo()
    {
        return queryTo;
    }

    //-------------------------------------------------------------------------
    public Date getDataFrom(boolean timeZoneOffset)
    {
        // Returns the first sample's time, or null with no data. With timeZoneOffset the default
        // zone's raw offset is added, which leaves out daylight saving: a zone at +1h still adds
        // 3,600,000 ms in summer time, not 7,200,000.
        if (hasData() == true)
        {
        	long zoneOffset = 0;
        	if (timeZoneOffset)
        		zoneOffset = TimeZone.getDefault().getRawOffset();
        	
            return new Date(rawDataItems[0].dateTimeLong + zoneOffset);
        }
        else
            return null;

    }

    //-------------------------------------------------------------------------
    public Date getDataTo(boolean timeZoneOffset)
    {
        if (hasData() == true)
        {
        	long zoneOffset = 0;
        	if (timeZoneOffset)
        		zoneOffset = TimeZone.getDefault().getRawOffset();
        	
            // Uses the last sample, which is the latest one only while the array is in ascending
            // order.
            return new Date(rawDataItems[rawDataItems.length - 1].dateTimeLong + zoneOffset);
        }
        else
            return null;
    }

    //-------------------------------------------------------------------------
    public boolean hasData()
    {
        // A null array (never set) and a zero-length array both count as no data.
        if (rawDataItems == null)
            return false;
        else
            return rawDataItems.length > 0;
    }

    //-------------------------------------------------------------------------
    public long getQueryIntervalLengthInDays()
    {
        // Integer division truncates to whole days: a 47-hour window gives 1 and a 23-hour one
        // gives 0. Both query dates must be non-null.
        return (queryTo.getTime() - queryFrom.getTime()) / ONE_DAY;
    }

    //-------------------------------------------------------------------------
    public String getQueryDateRange(Locale locale)
    {
        // Any exception below is swallowed and whatever was built so far, at first an empty
        // string, is returned.
        String dateRangeString = "";

        try
        {
            // Only an exact one-day difference takes the single-day branch.
            if (DateUtiltities.getDateDifferenceDays(getQueryFrom(), getQueryTo()) != 1)
            {
                // Layout for windows other than one day: start and end on separate lines, joined
                // with a newline.
                SimpleDateFormat sf = new SimpleDateFormat("EEEE dd/MM/yyyy", locale);
                SimpleDateFormat sf_1 = new SimpleDateFormat("EEEE dd/MM/yy", locale);
                SimpleDateFormat sf_2 = new SimpleDateFormat("EEEE dd/MM/yy HH:mm", locale);

                Date current = DateUtiltities.getDateWithTime(new Date(), 0, 0, 0, 0);

                // A window ending no later than current prints its own two dates with four-digit
                // years; otherwise the start gets a two-digit year and the end a time of day.
                if (queryTo.after(current) == false)
                {
                    dateRangeString = sf.format(getQueryFrom()) + "\n" + sf.format(queryTo);
                }
                else
                {
                    dateRangeString = sf_1.format(getQueryFrom()) + "\n";

                    // With samples the end shows the last sample's time, so a window still running
                    // shows how far the data reaches rather than its planned end.
                    if (hasData() == true)
                    {
                        dateRangeString += sf_2.format(getDataTo(false));
                    }
                    else
                    {
                        dateRangeString += sf_2.format(queryTo);
                    }
                }
            }
            else
            {
                // One-day layout on a single line: the last sample's date and time when there are
                // samples, otherwise only the query end date.
                SimpleDateFormat sf_extended = new SimpleDateFormat("EEEE dd MMMM yyyy HH:mm", locale);
                SimpleDateFormat sf_long = new SimpleDateFormat("EEEE dd MMMM yyyy", locale);

                if (hasData() == true)
                {
                    // getDataTo(false) passes the plain instant; SimpleDateFormat already renders
                    // it in its default time zone, so adding the offset here would shift it twice.
                    dateRangeString = sf_extended.format(getDataTo(false));
                }
                else
                {
                    dateRangeString = sf_long.format(queryTo);
                }
            }
        }
        catch (Exception ex)
        {

        }

        return dateRangeString;
    }

    //--------------------------------------------------------------------------
    public RawDataItem[] getRawDataItems() {
        return rawDataItems;
    }
    /**
     * Stores the array and recomputes every total at once. With arePowerDeltas true the last
     * sample's values are taken as the totals; with false each total is last minus first. Totals
     * are not refreshed on read, so call this again after changing the array's contents.
     */
    public void setRawDataItems(RawDataItem[] rawDataItems, boolean arePowerDeltas)
    {
        this.rawDataItems = rawDataItems;
        calculateEnergyData(arePowerDeltas);
    }

    //--------------------------------------------------------------------------
    public float getProducedEnergy() {
        return producedEnergy;
    }

    public float getWithdrawnEnergyF1() {
        return withdrawnEnergyF1;
    }

    public float getWithdrawnEnergyF2() {
        return withdrawnEnergyF2;
    }

    public float getWithdrawnEnergyF3() {
        return withdrawnEnergyF3;
    }

    /**
     * Sum of bands F2 and F3; getWithdrawnEnergy below adds F1 as well.
     */
    public float getWithdrawnEnergyF23() {
        return (withdrawnEnergyF2 + withdrawnEnergyF3);
    }

    public float getWithdrawnEnergy() {
        return (withdrawnEnergyF1 + withdrawnEnergyF2 + withdrawnEnergyF3);
    }

    /**
     * Derived from the samples' soldEnergy field.
     */
    public float getIntakedEnergy() {
        return intakedEnergy;
    }

    public float getConsumedEnergyF1() {
        return consumedEnergyF1;
    }

    public float getConsumedEnergyF2() {
        return consumedEnergyF2;
    }

    public float getConsumedEnergyF3() {
        return consumedEnergyF3;
    }

    public float getConsumedEnergyF23() {
        return consumedEnergyF2 + consumedEnergyF3;
    }

    public float getConsumedEnergy() {
        return consumedEnergyF1 + consumedEnergyF2 + consumedEnergyF3;
    }
    
    public float getMeteringPositive()
    {
    	return meteringPositive;
    }
    
    public float getMeteringNegative()
    {
    	return meteringNegative;
    }

    /**
     * Produced minus intaked: 30 produced and 12 intaked give 18. The result is negative when
     * intaked exceeds produced.
     */
    public float getSelfConsumedEnergy()
    {
        return producedEnergy - intakedEnergy;
    }

    public float getProducedPowerPeak()
    {
        return producedPowerPeak;
    }

    //--------------------------------------------------------------------------
    private void calculateEnergyData(boolean isIntervalDataSet)
    {
        // An empty or null array fails at the first index lookup and the exception is swallowed,
        // so totals and peak keep the values of the previous call, or zero if there was none.
        try
        {
            // True: the last sample already holds the period's totals, so its values are copied as
            // they are.
            if (isIntervalDataSet == true)
            {
                producedEnergy = rawDataItems[rawDataItems.length - 1].producedEnergy;

                withdrawnEnergyF1 = rawDataItems[rawDataItems.length - 1].withdrawnEnergyF1;
                withdrawnEnergyF2 = rawDataItems[rawDataItems.length - 1].withdrawnEnergyF2;
                withdrawnEnergyF3 = rawDataItems[rawDataItems.length - 1].withdrawnEnergyF3;

                intakedEnergy = rawDataItems[rawDataItems.length - 1].soldEnergy;

                consumedEnergyF1 = rawDataItems[rawDataItems.length - 1].consumedEnergyF1;
                consumedEnergyF2 = rawDataItems[rawDataItems.length - 1].consumedEnergyF2;
                consumedEnergyF3 = rawDataItems[rawDataItems.length - 1].consumedEnergyF3;
                
                meteringPositive = rawDataItems[rawDataItems.length - 1].meteringEnergyPositive;
                meteringNegative = rawDataItems[rawDataItems.length - 1].meteringEnergyNegative;
            }
            else
            {
                // False: values are running counters, so each total is the growth from the first
                // to the last sample; producedEnergy 100 then 130 gives 30. A single sample gives
                // 0 everywhere.
                producedEnergy = rawDataItems[rawDataItems.length - 1].producedEnergy - rawDataItems[0].producedEnergy;

                withdrawnEnergyF1 = rawDataItems[rawDataItems.length - 1].withdrawnEnergyF1 - rawDataItems[0].withdrawnEnergyF1;
                withdrawnEnergyF2 = rawDataItems[rawDataItems.length - 1].withdrawnEnergyF2 - rawDataItems[0].withdrawnEnergyF2;
                withdrawnEnergyF3 = rawDataItems[rawDataItems.length - 1].withdrawnEnergyF3 - rawDataItems[0].withdrawnEnergyF3;

                intakedEnergy = rawDataItems[rawDataItems.length - 1].soldEnergy - rawDataItems[0].soldEnergy;

                consumedEnergyF1 = rawDataItems[rawDataItems.length - 1].consumedEnergyF1 - rawDataItems[0].consumedEnergyF1;
                consumedEnergyF2 = rawDataItems[rawDataItems.length - 1].consumedEnergyF2 - rawDataItems[0].consumedEnergyF2;
                consumedEnergyF3 = rawDataItems[rawDataItems.length - 1].consumedEnergyF3 - rawDataItems[0].consumedEnergyF3;
                
                meteringNegative = rawDataItems[rawDataItems.length - 1].meteringEnergyNegative - rawDataItems[0].meteringEnergyNegative;
                meteringPositive = rawDataItems[rawDataItems.length - 1].meteringEnergyPositive - rawDataItems[0].meteringEnergyPositive;
            }

            // The peak is taken over the current samples only.
            producedPowerPeak = 0;
            // Because the scan starts at 0, a set whose powers are all negative reports a peak of
            // 0.
            for (RawDataItem dataItem : rawDataItems)
            {
                producedPowerPeak = Math.max(producedPowerPeak, dataItem.producedPower);
            }
        }
        catch (Exception ex)
        {

        }
    }

    //--------------------------------------------------------------------------
    private EnergyDataItem[] getRawEnergyData() throws Exception
    {
        // One EnergyDataItem per sample, created with that sample's own time and fed only that
        // sample; unlike the bucketed paths no finalize call is made. A null array throws here and
        // the exception reaches the caller.
        EnergyDataItem[] energyItems = new EnergyDataItem[rawDataItems.length];

        int index = 0;
        for (RawDataItem rawDataItem : rawDataItems)
        {
            energyItems[index] = new EnergyDataItem(rawDataItem.dateTimeLong);
            energyItems[index].aggregate(rawDataItem);
            index++;
        }

        return energyItems;
    }

    //--------------------------------------------------------------------------
    private EnergyDataItem[] getAggregationByHour() throws Exception
    {
        // Hour buckets are open at the start and closed at the end, (low, high], and each item is
        // created with high, the hour it ends at.
        Date from, to;
        from = new Date();

        RawDataItem rawDataItem;
        EnergyDataItem energyDataItem;

        DataGranularity granularity = DataGranularity.HOUR;

        List<EnergyDataItem> energyDataList = new ArrayList<>();

        try
        {
            // A null or empty array throws here; the catch below turns that into an empty result.
            rawDataItem = rawDataItems[0];
            // A sample at 10:15 gives low 10:00 and high 11:00; one at exactly 11:00 gives the
            // same bounds, so it joins the 10:15 bucket.
            long high = getIntervalHigherLimit(rawDataItem, granularity);
            long low = getIntervalLowerLimit(rawDataItem, granularity);
            energyDataItem = new EnergyDataItem(high);

            int i = 0;
            while (i < rawDataItems.length)
            {
                // Inside: aggregate and advance. At the end of the array rawDataItem stays on the
                // last sample, which the trailing block passes to finalize.
                if (rawDataItem.dateTimeLong > low && rawDataItem.dateTimeLong <= high) //inside the interval
                {
                    energyDataItem.aggregate(rawDataItem);
                    i++;
                    if (i < rawDataItems.length)
                    	rawDataItem = rawDataItems[i];
                }
                else
                {
                    // Outside: close the current bucket and open the one holding this sample. i is
                    // not advanced, and the new bounds always contain this sample, so the next
                    // pass aggregates it. Hours without samples get no bucket.
                    energyDataItem.finalize(null);
                    energyDataList.add(energyDataItem);
                    high = getIntervalHigherLimit(rawDataItems[i], granularity);
                    low = getIntervalLowerLimit(rawDataItems[i], granularity);
                    energyDataItem = new EnergyDataItem(high);
                }
            }

            // Only a non-empty last bucket is added, and only it gets the final sample in
            // finalize; earlier buckets get null.
            if (energyDataItem.isEmpty() == false)
            {
                energyDataItem.finalize(rawDataItem);
                energyDataList.add(energyDataItem);
            }
        }
        catch (Exception ex)
        {

        }

        to = new Date();

        LogBridge.i(TAG, "getAggregation() elapsed time: " + String.valueOf(to.getTime() - from.getTime()) + " msec");

        // After a swallowed exception the result holds only the buckets closed before it.
        return energyDataList.toArray(new EnergyDataItem[0]);
    }
    
    //--------------------------------------------------------------------------
    private EnergyDataItem[] getAggregationByDay(TimeZone userTimezone) throws Exception
    {
        Date from, to;
        from = new Date();

        RawDataItem rawDataItem;
        EnergyDataItem energyDataItem;

        DataGranularity granularity = DataGranularity.DAY;

        List<EnergyDataItem> energyDataList = new ArrayList<>();

        try
        {
            rawDataItem = rawDataItems[0];
            // Day buckets are in local time: each timestamp is shifted by the zone's offset at
            // that instant, daylight saving included, then cut at multiples of ONE_DAY into [low,
            // high). Items are created with low, the day's start on this shifted scale, while hour
            // items carry their end. In a +1h zone a sample at 23:30 UTC shifts to 00:30 and lands
            // in the next day's bucket.
            long low = getSuperiorIntervalLowerLimit(rawDataItem.dateTimeLong + userTimezone.getOffset(rawDataItem.dateTimeLong), granularity);
            long high = getSuperiorIntervalHigherLimit(rawDataItem.dateTimeLong + userTimezone.getOffset(rawDataItem.dateTimeLong), granularity);
            energyDataItem = new EnergyDataItem(low);

            int i = 0;
            while (i < rawDataItems.length)
            {
            	// The offset is taken per sample, so samples on either side of a daylight saving
            	// change still map to their own local day.
            	long rawDataTimestamp = rawDataItem.dateTimeLong + userTimezone.getOffset(rawDataItem.dateTimeLong);
                if (rawDataTimestamp >= low && rawDataTimestamp < high) //inside the interval
                {
                    energyDataItem.aggregate(rawDataItem);
                    
                    i++;
                    // The guard keeps the read inside the array; the trailing block closes the
                    // last bucket, whose samples are all aggregated already.
                    if (i < rawDataItems.length)
                    	rawDataItem = rawDataItems[i];
                    else
                    	break;
                }
                else
                {
                    energyDataItem.finalize(null);
                    energyDataList.add(energyDataItem);
                    // The new bounds come from this sample's shifted time, so it always lies in
                    // [low, high) and the next pass aggregates it; days without samples get no
                    // bucket.
                    low = getSuperiorIntervalLowerLimit(rawDataTimestamp, granularity);
                    high = getSuperiorIntervalHigherLimit(rawDataTimestamp, granularity);
                    energyDataItem = new EnergyDataItem(low);
                }
            }

            if (energyDataItem.isEmpty() == false)
            {
                energyDataItem.finalize(rawDataItem);
                energyDataList.add(energyDataItem);
            }
        }
        catch (Exception ex)
        {
        	// Unlike the hour and month paths, a failure here is printed before the partial list
        	// is returned.
        	ex.printStackTrace();
        }

        to = new Date();

        LogBridge.i(TAG, "getAggregation() elapsed time: " + String.valueOf(to.getTime() - from.getTime()) + " msec");

        return energyDataList.toArray(new EnergyDataItem[0]);
    }

    //--------------------------------------------------------------------------
    private EnergyDataItem[] getAggregationByMonth(TimeZone userTimezone) throws Exception
    {
        Date from, to;
        from = new Date();

        RawDataItem rawDataItem;
        EnergyDataItem energyDataItem;

        DataGranularity granularity = DataGranularity.MONTH;

        List<EnergyDataItem> energyDataList = new ArrayList<>();

        try
        {
            rawDataItem = rawDataItems[0];
            // Month buckets use the same local shift as days, but their bounds come from calendar
            // arithmetic, so months of 28 to 31 days are handled.
            long low = getSuperiorIntervalLowerLimit(rawDataItem.dateTimeLong + userTimezone.getOffset(rawDataItem.dateTimeLong), granularity);
            long high = getSuperiorIntervalHigherLimit(rawDataItem.dateTimeLong + userTimezone.getOffset(rawDataItem.dateTimeLong), granularity);
            energyDataItem = new EnergyDataItem(low);

            int i = 0;
            while (i < rawDataItems.length)
            {
            	long rawDataTimestamp = rawDataItem.dateTimeLong + userTimezone.getOffset(rawDataItem.dateTimeLong);
                if (rawDataTimestamp >= low && rawDataTimestamp < high) //inside the interval
                {
                    energyDataItem.aggregate(rawDataItem);
                    
                    i++;
                    if (i < rawDataItems.length)
                    	rawDataItem = rawDataItems[i];
                    else
                    	break;
                }
                else
                {
                    energyDataItem.finalize(null);
                    energyDataList.add(energyDataItem);
                    // Bounds are recomputed from this sample's shifted time, as in the day path.
                    low = getSuperiorIntervalLowerLimit(rawDataTimestamp, granularity);
                    high = getSuperiorIntervalHigherLimit(rawDataTimestamp, granularity);
                    energyDataItem = new EnergyDataItem(low);
                }
            }

            if (energyDataItem.isEmpty() == false)
            {
                energyDataItem.finalize(rawDataItem);
                energyDataList.add(energyDataItem);
            }
        }
        catch (Exception ex)
        {

        }

        to = new Date();

        LogBridge.i(TAG, "getAggregation() elapsed time: " + String.valueOf(to.getTime() - from.getTime()) + " msec");

        return energyDataList.toArray(new EnergyDataItem[0]);
    }

    //--------------------------------------------------------------------------
    public EnergyDataItem[] getAggregation(DataGranularity granularity) throws Exception
    {
        EnergyDataItem[] aggregation = null;

        // QUARTER_OF_HOUR yields one item per sample, not fixed 15-minute buckets. Day and month
        // use the default time zone. Any other granularity returns null.
        if (granularity == DataGranularity.QUARTER_OF_HOUR) //raw energy data
            aggregation = getRawEnergyData();
        else if (granularity == DataGranularity.HOUR)
            aggregation = getAggregationByHour();
        else if (granularity == DataGranularity.DAY)
            aggregation = getAggregationByDay(TimeZone.getDefault());
        else if (granularity == DataGranularity.MONTH)
        	aggregation = getAggregationByMonth(TimeZone.getDefault());

        return aggregation;
    }
    
    //--------------------------------------------------------------------------
    private static long getInterval(DataGranularity granularity) throws Exception
    {
        // QUARTER_OF_HOUR is 900,000 ms. MONTH has no fixed length and would throw here, so month
        // bounds are computed in the getSuperiorInterval methods without this call.
        switch (granularity)
        {
            case QUARTER_OF_HOUR:
                return 15L * ONE_MINUTE;
            case HOUR:
                return ONE_HOUR;
            case DAY:
                return ONE_DAY;
            default:
                throw new Exception("Bad data granularity.");
        }
    }

    //--------------------------------------------------------------------------
    private static long getIntervalLowerLimit(RawDataItem rawDataItem, DataGranularity granularity) throws Exception
    {
    	// The lower bound is one interval below the rounded-up end, so a sample exactly on a
    	// boundary falls in (boundary − interval, boundary].
    	return getIntervalHigherLimit(rawDataItem, granularity) - getInterval(granularity);
    }

    //--------------------------------------------------------------------------
    private static long getIntervalHigherLimit(RawDataItem rawDataItem, DataGranularity granularity) throws Exception
    {
    	long interval = getInterval(granularity);
        // Rounds down to a multiple of the interval, then up by one interval unless already exact:
        // 37,800,000 ms gives low 36,000,000 and high 39,600,000, while 36,000,000 itself gives
        // high 36,000,000.
        long low = rawDataItem.dateTimeLong / interval * interval;
        long high = low;
        if (rawDataItem.dateTimeLong - low != 0)
        {
        	high += interval;
        }
        return high;
    }
    
    //--------------------------------------------------------------------------
    private static long getSuperiorIntervalLowerLimit(long dateTimeLong, DataGranularity granularity) throws Exception
    {
    	// The input is already shifted to local time, so it is read in a UTC calendar so that no
    	// zone is applied twice; the result is day 1 of its month at 00:00:00.000.
    	if (granularity == DataGranularity.MONTH)
    	{
	    	Date actualDate, finalDate;
	    	actualDate = new Date(dateTimeLong);
	    	
	    	Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
	    	cal.setTime(actualDate);
	    	cal.set(Calendar.DATE, 1);
	    	cal.set(Calendar.HOUR_OF_DAY, 0); // ! clear would not reset the hour of day !
	    	cal.set(Calendar.MINUTE, 0);
	    	cal.set(Calendar.SECOND, 0);
	    	cal.set(Calendar.MILLISECOND, 0);
	    	finalDate = cal.getTime();
	    	// Dividing and multiplying by 1000 truncates to whole seconds; the milliseconds are
	    	// already zero here.
	    	return (finalDate.getTime() / 1000L) * 1000L;
    	}
    	else
    	{
	    	// Fixed granularities round down to a multiple of their length; a day start is a
	    	// multiple of 86,400,000 ms.
	    	long interval = getInterval(granularity);
	        return dateTimeLong / interval * interval;
    	}
    }
    
    //--------------------------------------------------------------------------
    private static long getSuperiorIntervalHigherLimit(long dateTimeLong, DataGranularity granularity) throws Exception
    {
    	// Sets day 1 to 23:59:59.999, adds one month, then steps back 24 hours, landing on the
    	// last millisecond of the input's month; for a 30-day month that is day 30 at
    	// 23:59:59.999. UTC has no daylight saving, so 24 hours is exactly one day.
    	if (granularity == DataGranularity.MONTH)
    	{
	    	Date actualDate, finalDate;
	    	actualDate = new Date(dateTimeLong);
	    	
	    	Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
	    	cal.setTime(actualDate);
	    	cal.set(Calendar.DATE, 1);
	    	cal.set(Calendar.HOUR_OF_DAY, 23); // ! clear would not reset the hour of day !
	    	cal.set(Calendar.MINUTE, 59);
	    	cal.set(Calendar.SECOND, 59);
	    	cal.set(Calendar.MILLISECOND, 999);
	        cal.add(Calendar.MONTH, 1);
	    	cal.add(Calendar.HOUR, -24);
	    	finalDate = cal.getTime();
	    	return finalDate.getTime();
    	}
    	else
    	{
    		// For fixed intervals the end is the start plus one interval, so a day bucket spans
    		// exactly 86,400,000 ms.
    		return getSuperiorIntervalLowerLimit(dateTimeLong, granularity) + getInterval(granularity);
    	}
    }
    
    //-------------------------------------------------------------------------
    public String getDateInterval()
    {
        return "";
    }
}
