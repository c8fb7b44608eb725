/*
 * Shows energy and power analysis for a selectable date range on five swipeable pages: a power
 * chart, an energy chart, a produced-energy pie, a consumed-energy pie and an energy table. The
 * shared state is the single DateFilter in currentFilter. The preset bar, the custom-date dialog
 * and the previous/next buttons change it, then start AsyncDataCollectorTask. That task resets the
 * five panel managers, queries DataBase in the background and passes the resulting EnergyDataSet
 * to every panel. A self-restarting five-minute timer reloads whenever the filter covers the
 * current moment.
 */
package it.resis.elios4you.activities.analysis;

import android.app.Dialog;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import it.resis.elios4you.Elios4youApplication;
import it.resis.elios4you.R;
import it.resis.elios4you.activities.BaseActivity;
import it.resis.elios4you.data.DataBase;
import it.resis.elios4you.data.analysis.ChartEnergyPanelManager;
import it.resis.elios4you.data.analysis.ChartPowerPanelManager;
import it.resis.elios4you.data.analysis.EnergyTableListPanelManager;
import it.resis.elios4you.data.analysis.PieConsumedEnergyPanelManager;
import it.resis.elios4you.data.analysis.PieProducedEnergyPanelManager;
import it.resis.elios4you.framework.data.DataGranularity;
import it.resis.elios4you.framework.data.DateFilter;
import it.resis.elios4you.framework.data.EnergyDataSet;
import it.resis.elios4you.framework.data.RawDataItem;
import it.resis.elios4you.framework.remotedevice.DeviceManager;
import it.resis.elios4you.framework.remotedevice.elios4you.Elios4youConfiguration;
import it.resis.elios4you.framework.svg.SvgCache;
import it.resis.elios4you.framework.utilities.DateUtiltities;
import it.resis.elios4you.framework.utilities.LogBridge;
import it.resis.elios4you.framework.utilities.SystemUtilities;
import it.resis.elios4you.framework.widget.PageControl;
import it.resis.elios4you.framework.widget.SwipeView;
import it.resis.elios4you.widgets.datefilterbar.DateFilterBar;
import it.resis.elios4you.widgets.datefilterbar.OnDatePresetListener;
import it.resis.elios4you.widgets.navigationbar.NavigationBar;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class ActivityAnalysis extends BaseActivity {
	public static final String TAG = "ActivityAnalysis";
	/**
	 * Page indices compared with the SwipeView's newPage to choose the status bar title.
	 */
	private static final int PAGE_POWER_CHART			= 0;
	private static final int PAGE_ENERGY_CHART			= 1;
	private static final int PAGE_PRODUCED_ENERGY_PIE	= 2;
	private static final int PAGE_CONSUMED_ENERGY_PIE	= 3;
	private static final int PAGE_ENERGY_RESUME			= 4;
	
	private ChartPowerPanelManager powerPanelManager;
	private ChartEnergyPanelManager energyPanelManager;
	private PieProducedEnergyPanelManager producedEnergyPanelManager;
	private PieConsumedEnergyPanelManager consumedEnergyPanelManager;
	private	EnergyTableListPanelManager	energyTablePanelManager;
	
	private Dialog dialogCustomDate;
	private DatePicker dialogDatePickerFrom;
	private DatePicker dialogDatePickerTo;
	
	/**
	 * When true, the next onResume reloads the data and clears it; being static, it is shared by
	 * every instance of the activity.
	 */
	public static boolean updateViewRequest;
	private DateFilter currentFilter = null;
	private TextView textViewTitleDate;
	private NavigationBar navigationBar;
	private DateFilterBar dateFilterBar;
	/**
	 * Set in onCreate so that the first onResume triggers the initial load.
	 */
	private boolean firstView;
	/**
	 * Last page index reported by the SwipeView listener.
	 */
	private int currentPage = 0;
	/**
	 * True only while the DFALL preset is active; it is handed to the energy table panel before
	 * each update.
	 */
	private boolean maxRange;
	
	/**
	 * Filled by the background task from DataBase; scrolling is refused while it is null, and it
	 * is the earliest start a backward scroll may reach.
	 */
	private Date oldestDate;
	private CountDownTimer todayUpdateTimer;
		
	/**
	 * Offset in milliseconds: the device's TZO parameter is read in minutes, so 60 becomes
	 * 3,600,000.
	 */
	private static int rawTimeZoneOffset;
	
	/**
	 * 300000 ms is five minutes.
	 */
	private static final int TODAY_UPDATE_INTERVAL = 300000;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_analysis);
		
		try {
			// Any exception while reading the device parameter falls back to the phone's default
			// raw offset.
			rawTimeZoneOffset = DeviceManager.getConfigurableDevice().getConfiguration().getParameter("TZO").getValueAsInt();
			rawTimeZoneOffset = rawTimeZoneOffset * 60 * 1000;
		} catch (Exception e) {
			rawTimeZoneOffset = TimeZone.getDefault().getRawOffset();
		}
				
		textViewTitleDate = (TextView) findViewById(R.id.textViewDate);
		
		PageControl pageControl = (PageControl) findViewById(R.id.pageControl);
        // Set up the SwipeView by binding the page change listener to the Page Control overlay
		SwipeView swipeView = (SwipeView) findViewById(R.id.swipeView);
		swipeView.setPageControl(pageControl);
		swipeView.setOnPageChangedListener(new SwipeView.OnPageChangedListener() {
			@Override
			public void onPageChanged(int oldPage, int newPage) {
				switch(newPage) {
					case PAGE_POWER_CHART:
						currentPage = PAGE_POWER_CHART;
						setStatusBarTitle(getText(R.string.activity_analysis_chart_power_panel_title));
						break;
					case PAGE_ENERGY_CHART:
						currentPage = PAGE_ENERGY_CHART;
						setStatusBarTitle(getText(R.string.activity_analysis_chart_energy_panel_title));						
						break;
					case PAGE_PRODUCED_ENERGY_PIE:
						currentPage = PAGE_PRODUCED_ENERGY_PIE;
						setStatusBarTitle(getText(R.string.activity_analysis_produced_energy_pie_panel_title));						
						break;
					case PAGE_CONSUMED_ENERGY_PIE:
						currentPage = PAGE_CONSUMED_ENERGY_PIE;
						setStatusBarTitle(getText(R.string.activity_analysis_consumed_energy_pie_panel_title));						
						break;
					case PAGE_ENERGY_RESUME:
						currentPage = PAGE_ENERGY_RESUME;
						setStatusBarTitle(getText(R.string.activity_analysis_energy_table_panel_title));						
						break;
				}
			}
		});
		
		// Custom date dialog
		dialogCustomDate = new Dialog(ActivityAnalysis.this);
		dialogCustomDate.setContentView(R.layout.activity_analysis_dialog_custom_date);
		dialogCustomDate.setTitle(getResources().getString(R.string.activity_analysis_dialog_custom_date_title));
		dialogCustomDate.setCancelable(true);
		
		dialogDatePickerFrom = (DatePicker) dialogCustomDate.findViewById(R.id.datePickerFrom);
		dialogDatePickerTo = (DatePicker) dialogCustomDate.findViewById(R.id.datePickerTo);
		
		Button b = (Button) dialogCustomDate.findViewById(R.id.buttonACDDialogOK);
		b.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// From
				Calendar cal = Calendar.getInstance();				
				// Calendar.getInstance keeps the current time of day, so getDateWithTime resets
				// the start to midnight.
				cal.set(dialogDatePickerFrom.getYear(), dialogDatePickerFrom.getMonth(), dialogDatePickerFrom.getDayOfMonth());				
				Date dateFrom = DateUtiltities.getDateWithTime(cal.getTime(), 0, 0, 0, 0);							
				// To
				cal.set(dialogDatePickerTo.getYear(), dialogDatePickerTo.getMonth(), dialogDatePickerTo.getDayOfMonth());				
				// The end is moved to 23:59:59.999 so the whole last chosen day is included;
				// picking the same day twice is therefore a valid range.
				Date dateTo = DateUtiltities.getDateWithTime(cal.getTime(), 23, 59, 59, 999);				
				
				// The dialog stays open on an inverted range, so the user can correct the dates.
				if(dateFrom.after(dateTo)) {
					Toast.makeText(ActivityAnalysis.this, getResources().getString(R.string.activity_analysis_custom_dates_wrong_dates), Toast.LENGTH_LONG).show();
					return;
				}
				
				dialogCustomDate.dismiss();

				// Select the granularity depending by dates range
				long dateDifferenceDays = DateUtiltities.getDateDifferenceDays(dateFrom, dateTo);
				// Wider ranges get coarser steps: a difference of 3 days keeps QUARTER_OF_HOUR, 10
				// days gives HOUR and 45 days gives DAY.
				DataGranularity dg = DataGranularity.QUARTER_OF_HOUR;
				if(dateDifferenceDays > 5) { dg = DataGranularity.HOUR; }
				if(dateDifferenceDays > 30){ dg = DataGranularity.DAY; }

				// DFCUSTOM marks the filter as custom, which scrollCurrentFilter uses to compute the
				// shift from the dates.
				currentFilter = new DateFilter(DateFilter.DFCUSTOM, dg, dateFrom, dateTo);
				currentFilter.setDeviceRawOffset(rawTimeZoneOffset);
				// Keeps the filter bar in step with the new custom filter before loading.
				dateFilterBar.setDatePreset(currentFilter.getType());
				new AsyncDataCollectorTask().execute(currentFilter);
			}
		});
		
		b = (Button) dialogCustomDate.findViewById(R.id.buttonACDDialogCancel);
		b.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialogCustomDate.dismiss();
				// Cancel leaves currentFilter unchanged and sets the bar back to its type, so the
				// bar does not stay on the custom preset.
				dateFilterBar.setDatePreset(currentFilter.getType());
			}
		});
		
		setStatusBarTitle(getText(R.string.activity_analysis_chart_power_panel_title));

		// Get reference to navigation bar elements
		navigationBar = (NavigationBar) findViewById(R.id.navigationBar);
		navigationBar.selectAndDisableButton(NavigationBar.NavigationAction.ANALYSIS);

		// The default filter below covers today from midnight to end of day, at quarter-hour
		// granularity.
		firstView = true;
		
		// Default date filter (today)
		currentFilter = new DateFilter(	DateFilter.DF1DAY,
										DataGranularity.QUARTER_OF_HOUR, 
										DateUtiltities.getDateWithTime(new Date(), 0, 0, 0, 0), 
										DateUtiltities.getDateWithTime(new Date(), 23, 59, 59, 999));
		
		// Timer for automatic today update every 5 min
		todayUpdateTimer = new CountDownTimer(TODAY_UPDATE_INTERVAL, TODAY_UPDATE_INTERVAL) {
			// The interval equals the total time, so onTick does nothing and onFinish fires once
			// after five minutes.
			@Override
			public void onTick(long millisUntilFinished) {
			}
			@Override
			public void onFinish() {
				try {
					// The filter reloads only when its range contains now, so a scrolled-back or
					// past custom range is left untouched; exceptions are printed so the restart
					// below is still reached.
					if(currentFilter.contains(new Date())) {
						new AsyncDataCollectorTask().execute(currentFilter);
					}
				} catch(Exception e) {
					e.printStackTrace();
				}
				// Restarting from onFinish makes the timer periodic; onDestroy is the only place
				// that cancels it.
				todayUpdateTimer.start();
			}
		};
		
		OnDatePresetListener datePresetListener = new OnDatePresetListener() {			
			@Override
			public void onDatePreset(int datePreset) {
				// Each preset starts from today's full day and only moves the start backwards.
				Date dateFrom = DateUtiltities.getDateWithTime(new Date(), 0, 0, 0, 0);
				Date dateTo = DateUtiltities.getDateWithTime(new Date(), 23, 59, 59, 999);
				DataGranularity dg = DataGranularity.QUARTER_OF_HOUR;

				maxRange = false;
				
				switch(datePreset) {
					case DateFilter.DF1DAY: // today
						// do nothing
						break;
					case DateFilter.DF7DAYS: // last week
						// Going back 6 days from today's end and snapping to midnight gives 7
						// calendar days including today; likewise -29 gives 30 days and -364 gives
						// 365 days.
						dateFrom = DateUtiltities.getDateWithTime(DateUtiltities.addDays(dateTo, -6), 0, 0, 0, 0);
						dg = DataGranularity.HOUR;
						break;
					case DateFilter.DF30DAYS: // last month
						dateFrom = DateUtiltities.getDateWithTime(DateUtiltities.addDays(dateTo, -29), 0, 0, 0, 0);
						dg = DataGranularity.DAY;
						break;
					case DateFilter.DF1YEAR: // last year
						dateFrom = DateUtiltities.getDateWithTime(DateUtiltities.addDays(dateTo, -364), 0, 0, 0, 0);
						dg = DataGranularity.MONTH;
						break;
					case DateFilter.DFALL: // max range
						// With no stored data the date is null, and the range falls back to today
						// only.
						Date oldestAvailableDate = DataBase.getInstance().getOldestAvailableDate();
						if(oldestAvailableDate == null) {
							oldestAvailableDate = new Date();							
						}
						maxRange = true;						
						dateFrom = DateUtiltities.getDateWithTime(oldestAvailableDate, 0, 0, 0, 0);
						dg = DataGranularity.MONTH;
						break;						
					case DateFilter.DFCUSTOM: // custom
						// The custom preset only opens the dialog and returns; currentFilter
						// changes only when the dialog's OK is pressed.
						dialogCustomDate.show();
						return;						
				}
				// The existing filter object is changed in place, so its device raw offset is
				// kept.
				currentFilter.setType(datePreset);
				currentFilter.setGranularity(dg);
				currentFilter.setFrom(dateFrom);
				currentFilter.setTo(dateTo);
				new AsyncDataCollectorTask().execute(currentFilter);
			}
		};
        
		dateFilterBar = (DateFilterBar) findViewById(R.id.dateFilterBar);
		dateFilterBar.setDatePreset(currentFilter.getType());
		dateFilterBar.setOnDateFilterChangedListener(datePresetListener);

		ImageButton nextButton = (ImageButton) findViewById(R.id.buttonNext);
		SystemUtilities.setImageViewLayerType(nextButton);
		nextButton.setImageDrawable(SvgCache.getSvgPictureDrawable(getResources(), R.raw.icon_next, Color.BLACK, getResources().getColor(R.color.text_color)));
		nextButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				scrollCurrentFilter(ScrollDirection.NEXT);
			}
		});
		
		ImageButton previousButton = (ImageButton) findViewById(R.id.buttonPrevious);
		SystemUtilities.setImageViewLayerType(previousButton);
		previousButton.setImageDrawable(SvgCache.getSvgPictureDrawable(getResources(), R.raw.icon_previous, Color.BLACK, getResources().getColor(R.color.text_color)));		
		previousButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				scrollCurrentFilter(ScrollDirection.PREVIOUS);
			}
		});
		
		// Setup chart
		powerPanelManager = new ChartPowerPanelManager(this);
		energyPanelManager = new ChartEnergyPanelManager(this);
		producedEnergyPanelManager = new PieProducedEnergyPanelManager(this);
		consumedEnergyPanelManager = new PieConsumedEnergyPanelManager(this);
		energyTablePanelManager = new EnergyTableListPanelManager(this);

		todayUpdateTimer.start();
	}
	
	/**
	 * Shifts both ends of the filter by one whole span of the current preset, forwards or
	 * backwards, then reloads; a shift that would leave the available data is rejected entirely
	 * rather than clamped.
	 */
	private void scrollCurrentFilter(ScrollDirection direction) {

		int hours = 0;
		maxRange = false;
		
		switch(currentFilter.getType()) {
			case DateFilter.DF1DAY: // today
				hours = 24;
				break;
			case DateFilter.DF7DAYS: // last week
				hours = 24 * 7;
				break;
			case DateFilter.DF30DAYS: // last month
				hours = 24 * 30;
				break;
			case DateFilter.DF1YEAR: // last year
				hours = 24 * 365;
				break;
			case DateFilter.DFALL: // max range
				maxRange = true;
				// Exit immediately since the MAX RANGE filter don't support scroll
				return;
			case DateFilter.DFCUSTOM: // custom
				// Integer division truncates, so a three-day custom range from midnight to
				// 23:59:59.999 gives h = 71, offset = 1 and a shift of 72 hours.
				int h = (int) ((currentFilter.getTo().getTime() - currentFilter.getFrom().getTime()) / 1000 / 60 / 60);
				int offset = (24 - (h % 24));
				hours = h + offset;
				break;
		}

		if(direction == ScrollDirection.PREVIOUS) {
			hours = -hours;
		}
		
		Date dFrom = DateUtiltities.addHours(currentFilter.getFrom(), hours);
		Date dTo = DateUtiltities.addHours(currentFilter.getTo(), hours);
		
		// Maximum scrolling permitted
		if(oldestDate == null) {
			return;
		}
		// Limit range
		if(dTo.compareTo(DateUtiltities.getDateWithTime(new Date(), 23, 59, 59, 999)) > 0) {
			return;
		}
		// A backward move is refused if the new start would fall before the oldest stored date.
		if(dFrom.compareTo(oldestDate) < 0) {
			return;
		}
		
		// The same filter object is changed and handed to the task, just as the presets do.
		currentFilter.setFrom(dFrom);
		currentFilter.setTo(dTo);
		new AsyncDataCollectorTask().execute(currentFilter);
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		navigationBar.selectAndDisableButton(NavigationBar.NavigationAction.ANALYSIS);		
		
		// The data is reloaded only on the first display, or after updateViewRequest was raised,
		// so returning to the screen does not always query again.
		if((firstView == true) || (updateViewRequest == true)) {
			firstView = false;
			updateViewRequest = false;
			new AsyncDataCollectorTask().execute(currentFilter);
		}		
	}	
	
	@Override
	protected void onDestroy() {
		// Cancelling stops the self-restarting timer from starting loads after the activity is
		// gone.
		todayUpdateTimer.cancel();
		super.onDestroy();
	}
	
	// In demo mode drop the data items dated after now
	private RawDataItem[] refineDataFormDemoMode(RawDataItem[] rawDataItems) {
		// Outside demo mode the items pass through unchanged.
		if(Elios4youApplication.getInstance().getLocalSettings().getDemoModeEnabled() == false) {
			return rawDataItems;
		}
		try {
			Date now = new Date();
			// The array is trimmed only when its last item lies in the future. Items are then
			// copied from the start until the first one dated after now. Because that last item is
			// later than now, the loop always stops inside the array. An empty or null array
			// throws, the exception is caught, and the input is returned as it was.
			if (rawDataItems[rawDataItems.length-1].dateTimeLong > now.getTime()) {
				ArrayList<RawDataItem> list = new ArrayList<>();
				int i=0;
				while (rawDataItems[i].dateTimeLong <= now.getTime()) {
					list.add(rawDataItems[i]);
					i++;
				}
				return list.toArray(new RawDataItem[0]);
			}
		} catch (Exception e) {}
		return rawDataItems;
	}
	
	/**
	 * Open a DataSet and return an EnergyDataSet asynchronously
	 */
	private class AsyncDataCollectorTask extends AsyncTask<DateFilter, Void, EnergyDataSet> {

		/* (non-Javadoc)
		 * @see android.os.AsyncTask#onPreExecute()
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Disabling the bar blocks new preset choices while a load runs; onPostExecute enables
			// it again. Each panel is reset so no stale data stays visible.
			dateFilterBar.setEnabled(false);
			powerPanelManager.reset();
			energyPanelManager.reset();
			producedEnergyPanelManager.reset();
			consumedEnergyPanelManager.reset();
			energyTablePanelManager.reset();
		}
		
		/* (non-Javadoc)
		 * @see android.os.AsyncTask#doInBackground(Params[])
		 */
		@Override
		protected EnergyDataSet doInBackground(DateFilter... dateFilter) {
			// Only the first filter is used; every execute call in this activity passes
			// currentFilter.
			DateFilter df = dateFilter[0];
			int rawTZO;
			try {
				// The device offset is read again on each load, so a changed TZO setting applies
				// without recreating the activity.
				rawTZO = DeviceManager.getConfigurableDevice().getConfiguration().getParameter("TZO").getValueAsInt();
				rawTZO = rawTZO * 60 * 1000;
			} catch (Exception e) {
				rawTZO = TimeZone.getDefault().getRawOffset();
			}								
			currentFilter.setDeviceRawOffset(rawTZO);
			// The data set derives its own query bounds from the filter's dates, and these bounds
			// are used for the database query below.
			EnergyDataSet energyDataSet = new EnergyDataSet(df.getFrom(), df.getTo());
			RawDataItem[] rawDataItems;

			// Refreshed on every load so that scrolling limits follow newly stored data.
			oldestDate = DataBase.getInstance().getOldestAvailableDate();						

			// In demo mode use the local raw time zone offset
			if(Elios4youApplication.getInstance().getLocalSettings().getDemoModeEnabled() == true) {
				// In demo mode the phone's raw offset is used. Otherwise the shift is the phone's
				// current offset, including daylight time, minus the device raw offset: for
				// example 7,200,000 minus 3,600,000 gives 3,600,000.
				rawDataItems = DataBase.getInstance().getRawDataItemsForEnergyDataSet(energyDataSet.getQueryFrom(), 
						energyDataSet.getQueryTo(), Calendar.getInstance().getTimeZone().getRawOffset());
				rawDataItems = refineDataFormDemoMode(rawDataItems);
			} else {
				rawDataItems = DataBase.getInstance().getRawDataItemsForEnergyDataSet(energyDataSet.getQueryFrom(), 
						energyDataSet.getQueryTo(), Calendar.getInstance().getTimeZone().getOffset(new Date().getTime()) - df.getDeviceRawOffset());
			}

			// DFALL tells the data set it holds the max range.
			energyDataSet.setRawDataItems(rawDataItems, df.getType() == DateFilter.DFALL);
			return energyDataSet;
		}
		
		/* (non-Javadoc)
		 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
		 */
		@Override
		protected void onPostExecute(EnergyDataSet energyDataSet) {
			// In demo mode the demo configuration values are loaded again, based on the phone's
			// language.
			super.onPostExecute(energyDataSet);			
			
			// If the demo mode is enabled reload the demo configuration values
			if(Elios4youApplication.getInstance().getLocalSettings().getDemoModeEnabled()) {
				((Elios4youConfiguration)DeviceManager.getConfigurableDevice().getConfiguration()).loadDemoValues(Elios4youConfiguration.getCountryByAndroidLanguage());
			}
			
			// Prevent the label overlay except on the yearly chart
			powerPanelManager.preventLabelOverlay = (currentFilter.getType() != DateFilter.DF1YEAR);
			energyPanelManager.preventLabelOverlay = (currentFilter.getType() != DateFilter.DF1YEAR);

			// Populate date interval in the title TextView
			textViewTitleDate.setText(energyDataSet.getQueryDateRange(Locale.getDefault()));
			
			// The time taken to update all five panels is measured and logged below.
			long startTime = System.currentTimeMillis();
			powerPanelManager.update(energyDataSet, currentFilter.getGranularity());
			energyPanelManager.update(energyDataSet, currentFilter.getGranularity());
			consumedEnergyPanelManager.update(energyDataSet, currentFilter.getGranularity());
			producedEnergyPanelManager.update(energyDataSet, currentFilter.getGranularity());
			// maxRange must be set before update so that the table is built for the right range
			// mode.
			energyTablePanelManager.setMaxRange(maxRange);
			energyTablePanelManager.update(energyDataSet, currentFilter.getGranularity());
			
			LogBridge.i(TAG, "Update() elapsed time: " + String.valueOf(System.currentTimeMillis() - startTime) + " msec");
			// Re-enabled only after every panel is filled, which ends the lock taken in
			// onPreExecute.
			dateFilterBar.setEnabled(true);
		}		
	}	
	
	/**
	 * PREVIOUS makes scrollCurrentFilter negate the hour shift; NEXT keeps it positive.
	 */
	private enum ScrollDirection { PREVIOUS, NEXT };
}
