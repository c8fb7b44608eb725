/*
 * Drives the power line chart and its legend. The constructor builds five line series and a legend
 * listener that toggles them by id 1 to 5. It shows the single Metering entry only when the device
 * status value acc_ena is above zero. update rejects spans over 31 days and picks the label format
 * and vertical grid units from the requested granularity. It then sets the axis range, with month
 * alignment for MONTH, and hands the aggregated items to setupSeries, which adds one point per
 * item to every series and redraws.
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
import it.resis.elios4you.framework.widget.charting.LineChart;
import it.resis.elios4you.framework.widget.charting.LineSeries;
import it.resis.elios4you.widgets.energychartlegend.Legend;
import it.resis.elios4you.widgets.energychartlegend.OnSeriesVisibilityChangedListener;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class ChartPowerPanelManager extends ChartPanelManager {
	private LineChart chart;
	/**
	 * Copied into the x axis on every update, so a change only shows after the next update.
	 */
	public boolean preventLabelOverlay = true;
	private LineSeries lsProduced;
	private LineSeries lsConsumed;
	private LineSeries lsSold;
	private LineSeries lsWithdrawn;
	private LineSeries lsMetering;
	/**
	 * Holds the five series in the same order they are added to the chart, so setupSeries can
	 * initialize them in one loop.
	 */
	private ArrayList<LineSeries> seriesArray = new ArrayList<>();

	/**
	 * Create power panel manager
	 * @param activity activity linked to the panel manager
	 */
	public ChartPowerPanelManager(Activity activity) {
		super(activity);
		chart = (LineChart) activity.findViewById(R.id.lineChartPower);

		Legend internalLegend = (Legend) activity.findViewById(R.id.legendChartPower);

		internalLegend.setSeriesVisible(Legend.Series.Consumed, true);
		internalLegend.setSeriesVisible(Legend.Series.Produced, true);
		internalLegend.setSeriesVisible(Legend.Series.Sold, true);
		internalLegend.setSeriesVisible(Legend.Series.Withdrawn, true);

		IDataSetCollector statusCollector = 
				(IDataSetCollector) DeviceManager.getRemoteDevice().getDataCollector("status");
		// An acc_ena value above zero is taken as metering present; it drives the Metering legend
		// entry and the lsMetering visibility.
		boolean meteringPresent = statusCollector.getDataSet().getInt("acc_ena") > 0;

		internalLegend.setSeriesVisible(Legend.Series.Metering, meteringPresent);
		internalLegend.setSeriesEnable(Legend.Series.Metering, meteringPresent);
		// The signed metering pair belongs to the energy chart.
		internalLegend.setSeriesEnable(Legend.Series.MeteringEnergyPositive, false);
		internalLegend.setSeriesEnable(Legend.Series.MeteringEnergyNegative, false);
		// The callback reads the series fields at call time, and they are assigned just below. Ids
		// 1 to 5 map to the five series.
		internalLegend.setOnSeriesVisibilityChangedListener(new OnSeriesVisibilityChangedListener() {
			@Override
			public void onSeriesVisibilityChanged(ArrayList<Integer> enabledSeries) {
				// the legend reports the enabled series by their numeric ids
				lsProduced.setVisible(enabledSeries.contains(1));
				lsConsumed.setVisible(enabledSeries.contains(2));
				lsSold.setVisible(enabledSeries.contains(3));
				lsWithdrawn.setVisible(enabledSeries.contains(4));
				lsMetering.setVisible(enabledSeries.contains(5));
				// One redraw after all five flags are set.
				chart.updateChartSeries();
			}
			// Single-series change notifications are ignored here.
			@Override
			public void onSeriesVisibilityChanged(byte changedSeries) {
			};
		});

		// Series names are fixed literals, not string resources.
		lsProduced = new LineSeries(activity.getResources().getColor(R.color.chart_series_produced), 3, "Produced");
		lsConsumed = new LineSeries(activity.getResources().getColor(R.color.chart_series_consumed), 3, "Consumed");
		lsSold = new LineSeries(activity.getResources().getColor(R.color.chart_series_intaked), 3, "Sold");
		lsWithdrawn = new LineSeries(activity.getResources().getColor(R.color.chart_series_withdrawn), 3, "Withdrawn");
		lsMetering = new LineSeries(activity.getResources().getColor(R.color.chart_series_metering), 3, "Metering");
		lsMetering.setVisible(meteringPresent);

		// The order of these calls sets the series order in the chart, and seriesArray repeats it.
		chart.addSeries(lsProduced);
		chart.addSeries(lsConsumed);
		chart.addSeries(lsSold);
		chart.addSeries(lsWithdrawn);
		chart.addSeries(lsMetering);

		seriesArray.add(lsProduced);
		seriesArray.add(lsConsumed);
		seriesArray.add(lsSold);
		seriesArray.add(lsWithdrawn);
		seriesArray.add(lsMetering);
	}	

	/* (non-Javadoc)
	 * @see it.resis.elios4you.data.analysis.PanelManager#update(it.resis.elios4you.framework.data.EnergyDataSet, it.resis.elios4you.framework.data.DataGranularity)
	 * 
	 * Updates the power chart panel
	 */
	@Override
	public void update(EnergyDataSet set, DataGranularity dataGranularity) {
		if(!set.hasData()){
			this.chart.setCurrentText(chart.getTextNoData());
			chart.updateChart();
			return;
		}

		// Example: a 60-day query exceeds 31, so the too-long text is shown and no series are
		// filled; this chart therefore covers at most 31 days.
		long interval = set.getQueryIntervalLengthInDays();
		if(interval > 31)
		{
			this.chart.setCurrentText(chart.getTextIntervalTooLong());
			chart.updateChart();
			return;
		}

		int intervalInDays = (int) DateUtiltities.getDateDifferenceDays(set.getQueryFrom(), set.getQueryTo());
		// There is no label offset, so labels sit on their timestamps.
		chart.getXAxis().labelDisplacement = 0;
		// Set from the request first; the 1-day branch overrides it for the axis only, while the
		// aggregation below still uses dataGranularity.
		chart.getXAxis().dataGranularity = dataGranularity;
		
		// reset label scaling
		chart.getXAxis().labelsSizeScale = 1;
		chart.getXAxis().preventLabelOverlay = preventLabelOverlay;

		if (intervalInDays == 1){
			chart.getXAxis().labelTimeFormat = "H:mm";	
			// Example: a 1-day HOUR request gets quarter-hour axis labels and 4 grid units, yet
			// the data is still aggregated hourly.
			chart.getXAxis().dataGranularity = DataGranularity.QUARTER_OF_HOUR;
			chart.getVerticalGrid().drawUnitCount = 4;
		}
		else
		{
			chart.getXAxis().labelTimeFormat = "dd/MM";

			// Grid units per day follow the data granularity: 4 * 24 = 96 quarter hours, 24 hours,
			// or 1 for days and months. Any other value keeps the drawUnitCount left by the
			// previous update.
			switch (dataGranularity) {
			case QUARTER_OF_HOUR:
				chart.getVerticalGrid().drawUnitCount = 4 * 24;
				break;

			case HOUR:
				chart.getVerticalGrid().drawUnitCount = 24;
				break;

			case DAY:
				chart.getVerticalGrid().drawUnitCount = 1;
				break;

			case MONTH:
				chart.getXAxis().labelTimeFormat = "MMM";
				chart.getXAxis().labelsSizeScale = 0.8f;
				chart.getVerticalGrid().drawUnitCount = 1;
				break;
			}
		}			

		try {
			EnergyDataItem[] energyDataList = null;
			// The aggregation is fetched at the requested granularity, even when the axis was
			// switched to quarter hours above.
			energyDataList = set.getAggregation(dataGranularity);
			if (energyDataList == null || energyDataList.length == 0) {
				this.chart.setCurrentText(chart.getTextNoData());
				chart.updateChart();
				return;
			}
			chart.getXAxis().setValueMin(set.getQueryFrom().getTime());
			chart.getXAxis().setValueMax(set.getQueryTo().getTime());

			// Both ends move to the first instant of their month. A query ending 10 March gets a
			// max of 1 March 00:00:00.000, and one starting 15 January gets a min of 1 January
			// 00:00:00.000.
			if (dataGranularity == DataGranularity.MONTH) {
				// correction when dealing with months: align min and max to the start of their months
				Date currDate = new Date(set.getQueryTo().getTime());
				Calendar cal = Calendar.getInstance();
				cal.setTime(currDate);
				cal.set(Calendar.DAY_OF_MONTH, 1);
				cal.set(Calendar.HOUR_OF_DAY, 0);
				cal.set(Calendar.MINUTE, 0);
				cal.set(Calendar.SECOND, 0);
				cal.set(Calendar.MILLISECOND, 0);
				chart.getXAxis().setValueMax(cal.getTime().getTime());

				currDate = new Date(set.getQueryFrom().getTime());
				cal.setTime(currDate);
				cal.set(Calendar.DAY_OF_MONTH, 1);
				cal.set(Calendar.HOUR_OF_DAY, 0);
				cal.set(Calendar.MINUTE, 0);
				cal.set(Calendar.SECOND, 0);
				cal.set(Calendar.MILLISECOND, 0);
				chart.getXAxis().setValueMin(cal.getTime().getTime());
			}

			// Series are filled after the range is fixed, then the whole chart is redrawn once.
			setupSeries(set.getAggregation(dataGranularity));
			chart.updateChart();


		} catch (Exception ex) {
			ex.printStackTrace();
			this.chart.setCurrentText(chart.getTextNoData());
			chart.updateChart();
		}


	}	

	@Override
	public void reset() {
		chart.reset();		
	}

	/* (non-Javadoc)
	 * @see it.resis.elios4you.data.analysis.PanelManager#displayProgress(float)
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
		// Every series is initialized before any point is added.
		for(LineSeries s : seriesArray){
			s.initialize();
		}

		for (EnergyDataItem currItem : dataSet) {
			// Each item is wrapped on its own. An exception skips that item's remaining points,
			// namely the series after the failing one, and the loop moves on, so series can end up
			// with different point counts.
			try {
				// The same float timestamp is the x of all five points, on the scale of the axis
				// range set from getTime().
				float xValue = currItem.dateTimeLong;

				lsProduced.addPoint(new PointF(xValue, currItem.producedPower));

				lsConsumed.addPoint(new PointF(xValue, currItem.consumedPower));

				lsSold.addPoint(new PointF(xValue, currItem.soldPower));

				lsWithdrawn.addPoint(new PointF(xValue, currItem.withdrawnPower));

				lsMetering.addPoint(new PointF(xValue, currItem.meteringPower));
			} catch (Exception e) {
			}
		}

		// Only the series are refreshed here; update follows with updateChart.
		chart.updateChartSeries();
	}


}
