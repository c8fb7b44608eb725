/*
 * Declares storage for raw samples: finding which timestamps are stored within a range, saving and
 * consolidating samples, and loading them for an energy data set.
 */
package it.resis.elios4you.framework.data;

import java.util.Date;
import java.util.HashSet;

public interface IDataBase 
{
	public HashSet<Long> getStoredDates(long fromDate, long toDate);
	
	public long saveRawDataItems(RawDataItem[] rawDataItems);
	
	public void consolidateRawDataItems(RawDataItem[] rawDataItems);
	
	public RawDataItem[] getRawDataItemsForEnergyDataSet(Date fromDate, Date toDate);
	
	public RawDataItem[] getRawDataItemsForEnergyDataSet(Date fromDateTime, Date toDateTime, long interval);
}
