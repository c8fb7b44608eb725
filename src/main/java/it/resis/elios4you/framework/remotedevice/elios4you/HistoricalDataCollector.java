package it.resis.elios4you.framework.remotedevice.elios4you;

import it.resis.elios4you.framework.data.GlobalDataSet;
import it.resis.elios4you.framework.data.IDataBase;
import it.resis.elios4you.framework.data.RawDataItem;
import it.resis.elios4you.framework.datacollector.DataCollector;
import it.resis.elios4you.framework.datacollector.ICollectionState;
import it.resis.elios4you.framework.remotedevice.RemoteDevice;
import it.resis.elios4you.framework.utilities.LogBridge;

import java.net.ConnectException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashSet;

/**
 * 
 * 
 * data synchronizer service
 * 
 *
 */
public class HistoricalDataCollector  extends DataCollector implements ICollectionState 
{	
	private static String TAG = "HistoricalDataCollector";
	
	// missing items list data member
	private ArrayList <ArrayList<Long>>missingItemsList;
	private boolean missingItemListReady = false;
	private long missingItemListTimeStamp = 0;
	
	// wait time before each update cycle
	long waitCycle = 1000;
	
	// remote device object
	private RemoteDevice remoteDevice;
	private IDataBase database;
	
	public HistoricalDataCollector(RemoteDevice remoteDevice, IDataBase database)
	{
		super(TAG);
		this.remoteDevice = remoteDevice;
		this.database = database;
	}
	
	@Override
	public void start()
	{
		// do basic properties management
		missingItemsList = new ArrayList<ArrayList<Long>>();
		missingItemListReady = false;
		missingItemListTimeStamp = 0;
		// start thread
		super.start();
	}
		
	/**
	 * build missing items list
	 * 
	 */
	private void buildMissingItemList()
	{
		try
		{
			// The list is rebuilt at most every five minutes, and only once the previous groups
			// are consumed. A non-empty list is simply marked ready again.
			if(System.currentTimeMillis() - missingItemListTimeStamp > 5 * 60 * 1000)
			{
				HashSet <Long> dbDates = null;
				ArrayList <Long>addedDates = null;
				ArrayList<Long> availableDatesArrayList = null;		
				
				missingItemListReady = false;
								
				if(missingItemsList.size() > 0)
				{
					missingItemListReady = true;
					return;
				}
				
				missingItemListReady = false;

				// retrieve first and last available dates
				RawDataItem firstHdi = null;
				RawDataItem lastHdi = null;
				try 
				{
					firstHdi = remoteDevice.getCommandHelper().getOldestHistoricalDataItem();
					lastHdi = remoteDevice.getCommandHelper().getNewestHistoricalDataItem();
				}
				catch(Exception e)
				{
					// On a device error, wait ten seconds and leave the timestamp unchanged, so
					// the next cycle tries again.
					Thread.sleep(10 * 1000);
					return;
				}

				if(firstHdi == null || lastHdi == null)
				{
					LogBridge.d(TAG, "Missing list: available dates are null");
					// no available dates from device, sleep a bit
					Thread.sleep(10 * 1000);					
				}
				else
				{
					// store time stamp
					missingItemListTimeStamp = System.currentTimeMillis();
					
					// get dates from db
					dbDates = database.getStoredDates(firstHdi.dateTimeLong, lastHdi.dateTimeLong);
					
					// get dates available on the device
					availableDatesArrayList = getDates(firstHdi.dateTimeLong, lastHdi.dateTimeLong);
					// getDates returns null when the oldest item is newer than the newest. The
					// loop below then throws, update logs it, and the timestamp set above blocks
					// another attempt for five minutes.
					if(availableDatesArrayList == null)
						LogBridge.d(TAG, "Missing list: available dates<> is null!");
					
					// build arraylist of added dates

					addedDates = new ArrayList<Long>();
					for(long date : availableDatesArrayList)
					{
						if(!dbDates.contains(date))
						{
							// add date to updated dates list
							addedDates.add(date);							
						}
					}

					// update time stamp
					missingItemListTimeStamp = System.currentTimeMillis();
					
					// The dates are ascending 15-minute steps, so the groups become runs of
					// consecutive quarters.
					missingItemsList = getContigueGroups(addedDates);
										
					missingItemListReady = true;
					LogBridge.d(TAG, "Missing list, " + String.valueOf(missingItemsList.size()) + " groups created.");
				}
				
			}
		}
		catch(InterruptedException e){}
	}
	
	/**
	 * returns an arraylist of long dates between fromDate and toDate
	 * included
	 * 
	 * @param fromDate
	 * @param toDate
	 * @return
	 */
	private static ArrayList<Long> getDates(long fromDate, long toDate)
	{
		// Returns null if fromDate is after toDate. Steps are 900000 ms, and toDate
		// is included only if it falls on a step. Example: 0 to 1800000 gives 0, 900000 and
		// 1800000.
		if(fromDate > toDate)
			return null;
		
		ArrayList<Long> result = new ArrayList<Long>();
		
		final long step = 1000 * 60 * 15;
				
		long currentDate = fromDate;
		while(currentDate <= toDate)
		{
			result.add(Long.valueOf(currentDate));
			 
			currentDate += step;					
		} 
		
		return result;		
	}
	
	/**
	 * return an arraylist of contigue groups, that is consecutive quarters,
	 * arrayLists in arrays have a maximum size defined into this function
	 * 
	 * @param dates
	 * @return
	 */
	private ArrayList<ArrayList<Long>> getContigueGroups(ArrayList<Long> dates)
	{
		ArrayList<ArrayList<Long>> result = new ArrayList<ArrayList<Long>>();
		
		if(dates.size() == 0)
			return result;
		
		ArrayList<Long> current = new ArrayList<Long>();
	    
		// prevDate starts one quarter before the first date, so the first date counts as
		// contiguous and no empty group is added at the start.
		int i =0;
		
		// initialize prevDate var to the first element
		long prevDate = dates.get(0) - 1000 * 60 * 15;
		
		while(i < dates.size())
		{
			long currDate = dates.get(i);
			
			// check if current date is +15mins from previousDate, otherwise 
			// split current group
			if(currDate != prevDate + 1000 * 60 * 15)
			{
				// split group
				result.add(current);
				// allocate new group arraylist
				current = new ArrayList<Long>();
			}
			
			// check if current group size matches max group size
			if(current.size() >= 100)
			{
				// split group
				result.add(current);
				// allocate new group arraylist
				current = new ArrayList<Long>();
			}
				
			// store current date
			current.add(currDate);
			// increment pointer			
			i++;
			
			prevDate = currDate;
		}
		
		// if there are pending dates, add them to the missing list
		if(current != null)
			result.add(current);
		
		return result;
	}


	/**
	 * get missing data from device and store it into db
	 * 
	 */
	@Override
	protected void update(boolean updateData) 
	{
		
		// In demo mode nothing is synced and sync_active is left as it was.
		if(GlobalDataSet.getInstance().getDataSet().getBoolean("demoMode"))
			return;
		
		try 
		{
			// waitCycle is 1 second while groups remain and 5 seconds once the list is empty.
			Thread.sleep(waitCycle);
		} 
		catch (InterruptedException e) 
		{
			return;
		}		
		
		try
		{
			// get missing items list (list of timestamps...)
			try
			{
				buildMissingItemList();
			}
			catch(Exception e)
			{
				LogBridge.d(TAG, "Error building missing items list: " + e.getMessage());
				e.printStackTrace();
			}

			// build groups array
			if(missingItemListReady)
			{
				if(missingItemsList != null && missingItemsList.size() > 0)
				{
						
					GlobalDataSet.getInstance().getDataSet().addProperty("sync_active", true);						
						
					waitCycle = 1000;
					// Only one group is handled per call. It is removed once the read returns,
					// even with no data. If the read throws, the group stays and is retried next
					// cycle.
					ArrayList<Long> currentGroup = missingItemsList.get(0);
										
					if(currentGroup.size() > 0)
					{
						// get data from device
						RawDataItem [] rdi = null;
							
						try
						{
							LogBridge.d(TAG, "Missing list: reading group, size " + String.valueOf(currentGroup.size()) + ", " + String.valueOf(missingItemsList.size()) + " groups remaining.");							
								
							// Asks for size items starting at the group's first date. This relies
							// on the group being consecutive quarters.
							rdi = remoteDevice.getCommandHelper().getContigueHistoricalData(currentGroup.get(0), currentGroup.size());
								
						}
						catch(ConnectException nce)
						{
							LogBridge.d(TAG, "ConnectException: " + nce.getMessage());								
							return;
						}
						catch(ParseException pe)
						{
							LogBridge.d(TAG, "ParseException: " + pe.getMessage());								
							return;
						}
						catch(Exception e)
						{
							LogBridge.d(TAG, "Exception: " + e.getMessage());								
							return;
						}
							
						if(rdi != null)
						{
							// Items are copied, and only those whose time is in the current group
							// are saved. Any extra items the device returns are dropped.
							RawDataItem [] newData = new RawDataItem [rdi.length];
								
							// make a copy of raw data items
							for(int i = 0; i < rdi.length; i++)
								newData[i] = rdi[i].copy();
								
							// filter results: remove items not in missing list
							ArrayList<RawDataItem> tempList = new ArrayList<RawDataItem>();
							for(RawDataItem currentRdi: newData)
							{
								if(currentGroup.contains(currentRdi.dateTimeLong))
								{// if requested date is in missing items list, adds it to the data to save 
									tempList.add(currentRdi);
								}
								else
								{// if a requested date is not in missing items list, do not add it but log
									LogBridge.d(TAG, "Required items not in missing list, skipped: " + String.valueOf(currentRdi.dateTimeLong));
								}
							}
							RawDataItem [] tempArray = new RawDataItem [0];
							tempArray = tempList.toArray(tempArray);
							newData = tempArray;
																
							// store data into db
							if(newData.length > 0)
								database.consolidateRawDataItems(newData);
							database.saveRawDataItems(newData);
								
						}										
							
						// group synced, remove present one from list and start over the loop
						missingItemsList.remove(currentGroup);							
					}
						
				}
				else
				{
					// missing items list is empty, so there is no data to retrieve
					waitCycle = 5 * 1000;
					GlobalDataSet.getInstance().getDataSet().addProperty("sync_active", false);
				}
			}
			else
			{
				GlobalDataSet.getInstance().getDataSet().addProperty("sync_active", false);
			}
		}
		catch(Exception e)
		{
			LogBridge.d(TAG, "HistoricalDataCollectorThread exception: " + e.getMessage());						
		}
	}

	/**
	 * ICollectionState.isCollecting implementation
	 * 
	 * return true while there are missing data groups left to retrieve
	 * 
	 */
	@Override
	public boolean isCollecting()
	{
		// True while any group remains, even an empty one.
		return !(missingItemsList == null || missingItemsList.size() == 0);
	}

	/**
	 * ICollectionState.clear implementation
	 * 
	 * empty function, present only for interface requirements 
	 */
	@Override
	public void clear()
	{
		
	}

	@Override
	protected void update() 
	{
		// The no-argument cycle runs update with updateData set to false.
		this.update(false);
	}
}
