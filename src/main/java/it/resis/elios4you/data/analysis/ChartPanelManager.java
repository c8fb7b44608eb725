package it.resis.elios4you.data.analysis;

import android.app.Activity;

import it.resis.elios4you.framework.data.EnergyDataItem;
import it.resis.elios4you.framework.utilities.DateUtiltities;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Base class to create chart panel manager
 *
 */
public abstract class ChartPanelManager extends PanelManager {

	protected DateFormat dateFormat;

	/**
	 * Base constructor of the panel manager: set the current date format used for 
	 * the display of each series of the chart
	 * @param activity Activity linked to the chart
	 */
	public ChartPanelManager(Activity activity) {
		super(activity);
		// Uses the date format from the device's locale settings.
		this.dateFormat = android.text.format.DateFormat.getDateFormat(activity.getBaseContext().getApplicationContext());
	}

	/**
	 * Builds the day-of-month labels of the 7 days ending at the reference date
	 * @param referenceDate last day of the interval
	 * @return labels, oldest first
	 */
	public String[] getLabels7D(Date referenceDate) {
		String[] xAxisLabels = new String[7];
		Calendar cal = Calendar.getInstance();
		for (int iter = 0; iter < 7; ++iter) {
			cal.setTime(DateUtiltities.addDays(referenceDate, -iter));
			// Index 6-iter puts the reference day last; e.g. a reference of 3 March in a non-leap
			// year gives 25, 26, 27, 28, 1, 2, 3.
			xAxisLabels[6-iter] = String.valueOf(cal.get(Calendar.DAY_OF_MONTH));
		}
		return xAxisLabels;
	}

	/**
	 * Builds "day/month" labels every 5 days over the 30 days ending at the reference date
	 * @param referenceDate last day of the interval
	 * @return labels, oldest first
	 */
	public String[] getLabels1M(Date referenceDate) {
		String[] xAxisLabels = new String[7];
		Calendar cal = Calendar.getInstance();
		int position = 6;
		// Offsets 0, 5, ..., 30 give exactly seven labels, filled from index 6 down to 0.
		for (int i = 0; i <= 30; i += 5) {
			cal.setTime(DateUtiltities.addDays(referenceDate, -i));
			// Calendar.MONTH is zero-based, hence the +1.
			xAxisLabels[position] = String.valueOf(cal.get(Calendar.DAY_OF_MONTH)) + "/" + String.valueOf(cal.get(Calendar.MONTH)+1);
			--position;
		}
		return xAxisLabels;
	}


	/**
	 * Builds one "day/month" label per day of the interval, ending at the given date
	 * @return labels, oldest first
	 */
	public String[] getLabels(Date from, Date to)
	{
		int intervalInDays = (int) DateUtiltities.getDateDifferenceDays(from, to);
		// One label per day of difference, ending at to; a difference of 7 labels to-6 through to,
		// and a difference of zero gives an empty array.
		String[] labels = new String[intervalInDays];
		Calendar cal = Calendar.getInstance();
		int position = labels.length - 1;
		for (int iter = 0; iter < intervalInDays; ++iter) {
			cal.setTime(DateUtiltities.addDays(to, -iter));
			labels[position] = String.valueOf(cal.get(Calendar.DAY_OF_MONTH)) + "/" + String.valueOf(cal.get(Calendar.MONTH)+1);
			--position;
		}
		return labels;
	}

	protected abstract void setupSeries(EnergyDataItem[] dataSet);

	/**
	 * Tells whether a bit is set
	 * @param colorCode value to test
	 * @param pos bit position
	 * @return true if the bit at the given position is 1
	 */
	public static boolean getBit(int colorCode, int pos) {
		// Bit 0 is the least significant; e.g. getBit(5, 2) is true since 5 is 101 in binary.
		return ((colorCode >> pos) & 1) == 1;
	}

}
