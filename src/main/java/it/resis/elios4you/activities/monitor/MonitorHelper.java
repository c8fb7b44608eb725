/*
 * Runs the energy monitor screen: it wires a four-page SwipeView (synoptic, barrel, counters,
 * installation info) and refreshes only the widget on the visible page from the remote device's
 * status DataSet. initialize must be called first; it finds the widgets, builds the bar helpers,
 * and makes each page change set the title, record the page and call update. The synoptic page
 * also refreshes the production icon, the consumption bar and the alarms bar. Tapping the alarms
 * bar scrolls to the info page.
 */
package it.resis.elios4you.activities.monitor;

import android.annotation.SuppressLint;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import it.resis.elios4you.Elios4youApplication;
import it.resis.elios4you.R;
import it.resis.elios4you.activities.BaseActivity;
import it.resis.elios4you.framework.data.DataSet;
import it.resis.elios4you.framework.datacollector.IDataSetCollector;
import it.resis.elios4you.framework.remotedevice.DeviceManager;
import it.resis.elios4you.framework.svg.SvgCache;
import it.resis.elios4you.framework.utilities.LogBridge;
import it.resis.elios4you.framework.widget.PageControl;
import it.resis.elios4you.framework.widget.SwipeView;
import it.resis.elios4you.widgets.energy.EnergyBarrel;
import it.resis.elios4you.widgets.synoptic.EnergyMeterElement;
import it.resis.elios4you.widgets.synoptic.Synoptic;

public class MonitorHelper implements MonitorHelperInterface {
	public static final String TAG = "MonitorUiUpdateHelper";

	/**
	 * Page indexes as used by the SwipeView and the page-change switch; they must match the order
	 * of pages in the layout.
	 */
	private static final int PAGE_SYNOPTIC = 0;
	private static final int PAGE_BARREL = 1;
	private static final int PAGE_COUNTERS = 2;
    private static final int PAGE_INFO = 3;

	private BaseActivity activity;

	//widgets
	private Synoptic synoptic;
	private EnergyBarrel energyBarrel;
	private StatsPanel energyStatsPanel;
	private PanelInstallationInfo panelInstallationInfo;
	private SwipeView swipeView;
    private AppliancesBarHelper consumptionBarHelper;
    private EnergyMeterElement productionElement;
    private AlarmsBarHelper alarmsBarHelper;

	//state
	private int currentPage = PAGE_SYNOPTIC;
    /**
     * Null means the production icon has not been applied yet; afterwards it holds the setting
     * last applied, so updateProductionIcon redraws only when it changes.
     */
    private Boolean showProductionAsStorage = null;

	/**
	 * The status collector's data set is handed to the synoptic before the first update so it has
	 * data when first drawn.
	 */
	@SuppressLint("ClickableViewAccessibility")
	@Override
	public void initialize(ActivityEnergyMonitor activity) {
		this.activity = activity;

		DataSet dataSet = ((IDataSetCollector) DeviceManager.getRemoteDevice().getDataCollector("status")).getDataSet();

		synoptic = (Synoptic) this.activity.findViewById(R.id.synoptic);
        synoptic.setDataSet(dataSet);
		energyBarrel = (EnergyBarrel) this.activity.findViewById(R.id.energyBarrel);
		energyStatsPanel = (StatsPanel) this.activity.findViewById(R.id.energyResumePanel);
		panelInstallationInfo = (PanelInstallationInfo) this.activity.findViewById(R.id.panelInstallationInfo);
		consumptionBarHelper = new AppliancesBarHelper(activity);
        alarmsBarHelper = new AlarmsBarHelper(activity);

		PageControl pageControl = (PageControl) this.activity.findViewById(R.id.pageControl);

		swipeView = (SwipeView)this.activity.findViewById(R.id.swipeView);
		swipeView.setPageControl(pageControl);
		// Each page change sets the title and currentPage, then refreshes at once so the new page
		// does not wait for the next update.
		swipeView.setOnPageChangedListener(new SwipeView.OnPageChangedListener() {
			@Override
			public void onPageChanged(int previousPage, int newPage) {
				switch (newPage) {
				case PAGE_SYNOPTIC:
					MonitorHelper.this.activity.setStatusBarTitle(MonitorHelper.this.activity.getText(R.string.activity_monitor_panel_synoptic_title));
                    currentPage = PAGE_SYNOPTIC;
					break;
				case PAGE_BARREL:
					MonitorHelper.this.activity.setStatusBarTitle(MonitorHelper.this.activity.getText(R.string.activity_monitor_panel_barrel_title));
					currentPage = PAGE_BARREL;
					break;
				case PAGE_COUNTERS:
					MonitorHelper.this.activity.setStatusBarTitle(MonitorHelper.this.activity.getText(R.string.activity_monitor_panel_counters_title));
                    currentPage = PAGE_COUNTERS;
					break;
                case PAGE_INFO:
                    MonitorHelper.this.activity.setStatusBarTitle(MonitorHelper.this.activity.getText(R.string.activity_monitor_panel_info_title));
                    currentPage = PAGE_INFO;
                    break;
				}
				update();
			}
		});

        // Bar allarmi
        LinearLayout alarmsBar = (LinearLayout) activity.findViewById(R.id.alarmsBar);
        alarmsBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
            // Non-UP events are consumed so the gesture continues to its UP event, which alone
            // triggers the jump to the info page.
            if (event.getAction() != MotionEvent.ACTION_UP) return true;

                // Porto alla pagina delle info
                swipeView.scrollToPage(PAGE_INFO);
                return false;
            }
        });

        // Icona produzione
        updateProductionIcon();
	}
		
	/**
	 * Any exception, such as a missing remote device or collector, is caught and logged, so a
	 * failed refresh leaves the widgets as they were.
	 */
	@Override
	public void update() {
        try {
            DataSet dataSet = ((IDataSetCollector) DeviceManager.getRemoteDevice().getDataCollector("status")).getDataSet();
            // aggiornamento in base alla pagina visualizzata
            switch(currentPage) {
                case PAGE_SYNOPTIC:
                    synoptic.setDataSet(dataSet);
                    synoptic.update(dataSet);
                    updateProductionIcon();
                    updateConsumptionBar(dataSet);
                    alarmsBarHelper.update(dataSet);
                    break;

                case PAGE_BARREL:
                    energyBarrel.update(dataSet);
                    break;

                case PAGE_COUNTERS:
                    energyStatsPanel.update(dataSet);
                    break;

                case PAGE_INFO:
                    panelInstallationInfo.update(dataSet);
                    break;
            }

        } catch(Exception e) {
            LogBridge.d(this, e.getMessage());
        }
	}

    /**
     * Delegates to the SwipeView; the listener above then updates the title and current page.
     */
    @Override
    public void scrollToPage(int pageToScroll) {
        swipeView.scrollToPage(pageToScroll);
    }

    @Override
    public int getScrollIndex() {
        // Returns the SwipeView's current page minus one.
        return swipeView.getCurrentPage()-1;
    }

    /**
     * Visibility is changed only when it differs, and each change asks the synoptic for a new
     * layout because the bar takes space from it; the bar's contents are refreshed only while it
     * is shown.
     */
    private void updateConsumptionBar(DataSet dataSet) {
        if (consumptionBarHelper.isSomethingVisible()) {
            if (consumptionBarHelper.getContainer().getVisibility() != View.VISIBLE) {
                consumptionBarHelper.getContainer().setVisibility(View.VISIBLE);
                synoptic.requestLayout();
            }

            consumptionBarHelper.update(dataSet);
        }
        else {
            if (consumptionBarHelper.getContainer().getVisibility() != View.GONE) {
                consumptionBarHelper.getContainer().setVisibility(View.GONE);
                synoptic.requestLayout();
            }
        }
    }

    private void updateProductionIcon() {
        boolean newShowProductionAsStorage = Elios4youApplication.getInstance().getLocalSettings().getShowProductionAsStorage();

        // Aggiorno l'icona solo se non la ho gia inizializzata prima, o se mi e' stato cambiato il parametro "showProductionAsStorage"
        if (showProductionAsStorage != null) {
            // Skips the redraw when the setting is unchanged; otherwise stores the new value
            // before drawing.
            if (showProductionAsStorage==newShowProductionAsStorage) return;
            else showProductionAsStorage = newShowProductionAsStorage;
        }
        else showProductionAsStorage = newShowProductionAsStorage;

        // The production element is fetched once from the synoptic and reused; if the synoptic
        // returns null the icon is not changed on this call.
        if (productionElement==null) {
            productionElement = synoptic.getProduction();
        }

        if (productionElement!=null) {
            if (showProductionAsStorage) {
                productionElement.setIcon(SvgCache.getSvgPictureDrawable(activity.getResources(), R.raw.solar_panel_storage));
                productionElement.setText(activity.getResources().getString(R.string.activity_monitor_synoptic_element_production_storage));
            } else {
                productionElement.setIcon(SvgCache.getSvgPictureDrawable(activity.getResources(), R.raw.solar_panel));
                productionElement.setText(activity.getResources().getString(R.string.activity_monitor_synoptic_element_production));
            }
        }
    }
}
