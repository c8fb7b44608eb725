/*
 * Drives the energy bar chart and its legend. The constructor wires six bar series into the chart
 * and sets up a legend listener that toggles them by numeric id. It reads the device status value
 * acc_ena to decide whether the positive and negative metering series are shown at all. update
 * checks the query span and sets the axis label format, bar label offset and expected sample
 * count, then passes the aggregated items to setupSeries. setupSeries clears and refills every
 * series with one point per item and redraws. The activity must already hold both views, since the
 * constructor uses them right away.
 */
package it.resis.elios4you.data.analysis;

import android.app.Activity;
import android.graphics.PointF;

import it.resis.elios4you.R;
import it.resis.elios4you.framework.data.DataGranularity;
import it.resis.elios4you.framework.data.EnergyDataItem;
import it.resis.elios4you.framework.data.EnergyDataSet;
import it.resis.elios4you.framework.datacollector.IDataSetCollector;
import it.resis.elios4you.framework.remotedevice.DeviceManager;
import it.resis.elios4you.framework.utilities.DateUtiltities;
import it.resis.elios4you.framework.widget.charting.BarChart;
import it.resis.elios4you.framework.widget.charting.BarSeries;
import it.resis.elios4you.widgets.energychartlegend.Legend;
import it.resis.elios4you.widgets.energychartlegend.OnSeriesVisibilityChangedListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

/**
 * Manages the energy bar chart panel
 */
public class ChartEnergyPanelManager extends ChartPanelManager {
	private BarChart chart;
	/**
	 * Copied into the x axis at the start of every update, so a change only shows after the next
	 * update call.
	 */
	public boolean preventLabelOverlay = true;
	private BarSeries lsProduced;
	private BarSeries lsConsumed;
	private BarSeries lsSold;
	private BarSeries lsWithdrawn;
	private BarSeries lsMeteringPositive;
	private BarSeries lsMeteringNegative;

	/**
	 * Holds the same six series that are added to the chart, in the same order, so setupSeries can
	 * initialize all of them in one loop.
	 */
	private ArrayList<BarSeries> seriesArray = new ArrayList<>();

	/**
	 * Generate panel manager linked to a specific activity
	 * @param activity activity holding the chart and its legend
	 */
	public ChartEnergyPanelManager(Activity activity) {
		super(activity);
		// The view with this id must be a BarChart; the cast fails otherwise, and a missing view
		// fails at the getUnit call below.
		chart = (BarChart) activity.findViewById(R.id.barChartEnergy);

		Legend internalLegend = (Legend) activity.findViewById(R.id.legendChartEnergy);
		chart.getUnit().setUnitText("kWh");

		internalLegend.setSeriesVisible(Legend.Series.Consumed, true);
		internalLegend.setSeriesVisible(Legend.Series.Produced, true);
		internalLegend.setSeriesVisible(Legend.Series.Sold, true);
		internalLegend.setSeriesVisible(Legend.Series.Withdrawn, true);

		// The unsigned Metering entry is always hidden and disabled here; this chart shows
		// metering only as the positive and negative pair set below.
		internalLegend.setSeriesVisible(Legend.Series.Metering, false);
		internalLegend.setSeriesEnable(Legend.Series.Metering, false);

		// The status collector must already hold a data set. An acc_ena value above zero is taken
		// as metering present, and that single flag drives both legend entries and the visibility
		// of both metering series.
		IDataSetCollector statusCollector = 
				(IDataSetCollector) DeviceManager.getRemoteDevice().getDataCollector("status");

		// setup legend with metering visible (and enabled) OR not (and not enabled)
		boolean meteringPresent = statusCollector.getDataSet().getInt("acc_ena") > 0;
		internalLegend.setSeriesVisible(Legend.Series.MeteringEnergyPositive, meteringPresent);
		internalLegend.setSeriesEnable(Legend.Series.MeteringEnergyPositive, meteringPresent);
		internalLegend.setSeriesVisible(Legend.Series.MeteringEnergyNegative, meteringPresent);		
		internalLegend.setSeriesEnable(Legend.Series.MeteringEnergyNegative, meteringPresent);
		// The callback reads the series fields when it runs, not when it is registered; those
		// fields are assigned just below. Ids 1 to 4 and 6 to 7 are mapped here, and id 5 is not
		// used by this chart.
		internalLegend.setOnSeriesVisibilityChangedListener(new OnSeriesVisibilityChangedListener() {
			@Override
			public void onSeriesVisibilityChanged(ArrayList<Integer> enabledSeries) {
				// the legend reports the enabled series by their numeric ids
				lsProduced.setVisible(enabledSeries.contains(1));
				lsConsumed.setVisible(enabledSeries.contains(2));
				lsSold.setVisible(enabledSeries.contains(3));
				lsWithdrawn.setVisible(enabledSeries.contains(4));
				lsMeteringPositive.setVisible(enabledSeries.contains(6));
				lsMeteringNegative.setVisible(enabledSeries.contains(7));
				// The chart is redrawn once, after all six visibility flags are set, rather than
				// once per series.
				chart.updateChartSeries();
			}
			// Notifications about a single changed series are ignored; only the full list of
			// enabled ids above changes visibility.
			@Override
			public void onSeriesVisibilityChanged(byte changedSeries) {
			};
		});

		// create series and set color
		lsProduced = new BarSeries(activity.getResources().getColor(R.color.chart_series_produced));
		lsConsumed = new BarSeries(activity.getResources().getColor(R.color.chart_series_consumed));
		lsSold = new BarSeries(activity.getResources().getColor(R.color.chart_series_intaked));
		lsWithdrawn = new BarSeries(activity.getResources().getColor(R.color.chart_series_withdrawn));
		lsMeteringPositive = new BarSeries(activity.getResources().getColor(R.color.chart_series_metering_positive));
		lsMeteringNegative = new BarSeries(activity.getResources().getColor(R.color.chart_series_metering_negative));

		// prevent series metering visualization if metering not enabled on device
		lsMeteringPositive.setVisible(meteringPresent);
		lsMeteringNegative.setVisible(meteringPresent);

		// add series to chart
		chart.addSeries(lsProduced);
		chart.addSeries(lsConsumed);
		chart.addSeries(lsSold);
		chart.addSeries(lsWithdrawn);
		chart.addSeries(lsMeteringPositive);
		chart.addSeries(lsMeteringNegative);

		// add series to support (local) array
		seriesArray.add(lsProduced);
		seriesArray.add(lsConsumed);
		seriesArray.add(lsSold);
		seriesArray.add(lsWithdrawn);
		seriesArray.add(lsMeteringPositive);
		seriesArray.add(lsMeteringNegative);
	}

	@Override
	public void reset() {
		chart.reset();
	}	

	/* (non-Javadoc)
	 * @see it.resis.elios4you.data.analysis.PanelManager#update(it.resis.elios4you.framework.data.EnergyDataSet, it.resis.elios4you.framework.data.DataGranularity)
	 * 
	 * Updates the energy chart panel
	 */
	@Override
	public void update(EnergyDataSet set, DataGranularity granularity) {
		// With no data, the no-data text is shown and the x axis keeps whatever settings the
		// previous update left on it.
		if(!set.hasData()){
			this.chart.setCurrentText(chart.getTextNoData());
			chart.updateChart();
			return;
		}
		
		// This is the count of whole days between query start and end. A value of 1 selects the
		// hourly view, whatever granularity was requested.
		int intervalInDays = (int) DateUtiltities.getDateDifferenceDays(set.getQueryFrom(), set.getQueryTo());
		DataGranularity usedGranularity = granularity;
		chart.getXAxis().labelsSizeScale = 1;
		chart.getXAxis().preventLabelOverlay = preventLabelOverlay;

		// Example: a query from one midnight to the next gives 1, so even a MONTH request is drawn
		// as 24 hourly bars with labels shifted by 30 minutes.
		if (intervalInDays == 1)
		{
			// 24 hours --> hourly granularity
			usedGranularity = DataGranularity.HOUR;
			chart.getXAxis().labelTimeFormat = "H:mm";
			// Half an hour, half the width of an hourly bar.
			chart.getXAxis().labelDisplacement = EnergyDataSet.ONE_HOUR / 2;
			chart.setExpectedSampleCount(24);
		}
		else
		{
			// One bar is expected per day of the span, e.g. 7 for a week; the MONTH case below
			// replaces this with 12.
			chart.setExpectedSampleCount(DateUtiltities.getDateDifferenceDays(set.getQueryFrom(), set.getQueryTo()));
			// Any request other than MONTH is raised to DAY, so a 7-day HOUR request draws 7 daily
			// bars instead of 168 hourly ones.
			if (granularity != DataGranularity.MONTH)
				usedGranularity = DataGranularity.DAY;	// that's the last step to level up in the granularity
			chart.getXAxis().labelTimeFormat = "dd/MM";

			switch (usedGranularity) {
			case DAY:
				// Labels shift by half a day, half the width of a daily bar, just as the hourly
				// case uses half an hour.
				chart.getXAxis().labelDisplacement = 12 * EnergyDataSet.ONE_HOUR;
				break;
			case MONTH:
				chart.getXAxis().labelTimeFormat = "MMM";
				chart.getXAxis().labelsSizeScale = 0.8f;
				// 15 days in ms.
				chart.getXAxis().labelDisplacement = 15 * EnergyDataSet.ONE_DAY;
				// Twelve monthly bars are expected regardless of how long the query span is.
				chart.setExpectedSampleCount(12);
			break;
			default:
				return;
			}
		}
		// This is set after the branches, so the axis gets the granularity actually used rather
		// than the requested one.
		chart.getXAxis().dataGranularity = usedGranularity;

		// Any exception is printed and the chart shows its no-data text.
		try {
			EnergyDataItem[] energyDataList = null;
			// The aggregation is fetched at the used granularity, so a 1-day query asks for hourly
			// items.
			energyDataList = set.getAggregation(usedGranularity);
			if (energyDataList == null || energyDataList.length == 0) {
				this.chart.setCurrentText(chart.getTextNoData());
				chart.updateChart();
				return;
			}
			// The default axis range is the exact query span; the MONTH block below widens it to
			// whole months.
			chart.getXAxis().setValueMin(set.getQueryFrom().getTime());
			chart.getXAxis().setValueMax(set.getQueryTo().getTime());

			// This tests the requested granularity, not usedGranularity.
			if (granularity == DataGranularity.MONTH) {
				// correction when dealing with months: max at the end of the last month, min at the start of the first one
				Date currDate = new Date(set.getQueryTo().getTime());
				Calendar cal = Calendar.getInstance();
				cal.setTime(currDate);
				cal.set(Calendar.DAY_OF_MONTH, 1);
				cal.set(Calendar.HOUR_OF_DAY, 23);
				cal.set(Calendar.MINUTE, 59);
				cal.set(Calendar.SECOND, 59);
				cal.set(Calendar.MILLISECOND, 999);
				// Example: a query ending 10 March is first set to 1 March 23:59:59.999, becomes 1
				// April 23:59:59.999 after adding a month, and ends at 31 March 23:59:59.999 after
				// going back 24 hours. That is the last instant of the final month, whatever its
				// length.
				cal.add(Calendar.MONTH, 1);
				cal.add(Calendar.HOUR, -24);
				chart.getXAxis().setValueMax(cal.getTime().getTime());
				
				currDate = new Date(set.getQueryFrom().getTime());
				cal.setTime(currDate);
				// The minimum becomes midnight on the first of the starting month, e.g. 15 January
				// gives 1 January 00:00:00.000.
				cal.set(Calendar.DAY_OF_MONTH, 1);
				cal.set(Calendar.HOUR_OF_DAY, 0);
				cal.set(Calendar.MINUTE, 0);
				cal.set(Calendar.SECOND, 0);
				cal.set(Calendar.MILLISECOND, 0);
				chart.getXAxis().setValueMin(cal.getTime().getTime());
			}
			
			// Series are filled only once the axis range is final, and the whole chart is then
			// redrawn once.
			setupSeries(set.getAggregation(usedGranularity));
			chart.updateChart();
			
		} catch (Exception ex) {
			ex.printStackTrace();
			this.chart.setCurrentText(chart.getTextNoData());
			chart.updateChart();
		}
	}	
	
	/* (non-Javadoc)
	 * @see it.resis.elios4you.data.analysis.PanelManager#displayProgress(float)
	 * 
	 * Updates the chart panel to visualize the progress (e.g. when updating the data set relative to the chart)
	 */
	@Override
	public void displayProgress(float progress) {
		chart.updateProgress(progress);
	}

	/* (non-Javadoc)
	 * @see it.resis.elios4you.data.analysis.ChartPanelManager#setupSeries(it.resis.elios4you.framework.data.EnergyDataItem[])
	 */
	@Override
	protected void setupSeries(EnergyDataItem[] dataSet) {
		// Points are removed before initialize runs, so a new data set never adds to the points of
		// the previous one.
		lsProduced.getPoints().clear();
		lsConsumed.getPoints().clear();
		lsSold.getPoints().clear();
		lsWithdrawn.getPoints().clear();

		lsMeteringPositive.getPoints().clear();
		lsMeteringNegative.getPoints().clear();
		
		// initialize each series (resets all counters)
		for(BarSeries s : seriesArray){
			s.initialize();
		}

		for (EnergyDataItem currItem : dataSet) {
			// Each series tracks its extremes from the same value it plots. Consumed and withdrawn
			// use the items' total getters rather than a single field.
			lsProduced.computeMinMax(currItem.producedEnergy);
			lsConsumed.computeMinMax(currItem.getTotalConsumedEnergy());
			lsSold.computeMinMax(currItem.soldEnergy);
			lsWithdrawn.computeMinMax(currItem.getTotalWithdrawnEnergy());

			// The positive metering series tracks only a maximum and the negative one only a
			// minimum.
			lsMeteringPositive.computeMax(currItem.meteringEnergyPositive);
			lsMeteringNegative.computeMin(currItem.meteringEnergyNegative);
			
			// x is the item timestamp, on the same scale as the axis min and max that update takes
			// from getTime(). Every series gets exactly one point per item, so all six stay
			// aligned by index.
			lsProduced.getPoints().add(new PointF(currItem.dateTimeLong, currItem.producedEnergy));
			lsConsumed.getPoints().add(new PointF(currItem.dateTimeLong, currItem.getTotalConsumedEnergy()));
			lsSold.getPoints().add(new PointF(currItem.dateTimeLong, currItem.soldEnergy));
			lsWithdrawn.getPoints().add(new PointF(currItem.dateTimeLong, currItem.getTotalWithdrawnEnergy()));

			lsMeteringPositive.getPoints().add(new PointF(currItem.dateTimeLong, currItem.meteringEnergyPositive));
			lsMeteringNegative.getPoints().add(new PointF(currItem.dateTimeLong, currItem.meteringEnergyNegative));
		}
		// Only the series are refreshed here; update then calls updateChart for the full redraw.
		chart.updateChartSeries();
	}
}
