/*
 * Drives a three-page swipeable monitor screen. initialize finds three views inside the given
 * activity: a synoptic view, an energy counters panel and an installation info panel. It also
 * hooks a page-change listener onto the swipe view. Each page change sets the activity's status
 * bar title, records the new page in currentPage and calls update. update fetches the latest
 * status DataSet and refreshes only the panel of the current page. initialize must run before
 * update, because it fills the panel fields that update uses.
 */
package it.resis.elios4you.activities.monitor;

import it.resis.elios4you.R;
import it.resis.elios4you.framework.data.DataSet;
import it.resis.elios4you.framework.datacollector.IDataSetCollector;
import it.resis.elios4you.framework.remotedevice.DeviceManager;
import it.resis.elios4you.framework.utilities.LogBridge;
import it.resis.elios4you.framework.widget.PageControl;
import it.resis.elios4you.framework.widget.SwipeView;
import it.resis.elios4you.widgets.synoptic.SynopticEvolution;

public class MonitorHelperEvo implements MonitorHelperInterface{  

    /**
     * These values are compared with the page positions SwipeView reports to onPageChanged, so
     * each one picks both the title and the panel that update refreshes.
     */
    public static final int PAGE_SYNOPTIC         = 0;
    public static final int PAGE_COUNTERS         = 1;
    public static final int PAGE_INFO             = 2;
	
    
    public static final String TAG = "MonitorUiUpdateHelperEvo";
	
	/**
	 * Holds the last page reported by the swipe view. It starts on the synoptic page, so update
	 * refreshes the synoptic before any swipe happens.
	 */
	private int currentPage = PAGE_SYNOPTIC; 
	
	private SynopticEvolution   synoptic; 
	private StatsPanel          energyStatsPanel;    //Energy counters
	private PanelInstallationInfo panelInstallationInfo;
	
    @Override
    public void initialize(final ActivityEnergyMonitor activity) {
    	
    	//Get the status DataSet
		DataSet statusDataSet = ((IDataSetCollector)DeviceManager.getRemoteDevice().getDataCollector("status")).getDataSet();
    	
    	//Get the UI refs. and set the data source
		
		//Synoptic
		synoptic = (SynopticEvolution)activity.findViewById(R.id.synoptic);
		// Only the synoptic gets the DataSet as its data source here; the other two panels receive
		// it solely through their update calls.
		synoptic.setDataSet(statusDataSet);
		
        //Energy counters
        energyStatsPanel  = (StatsPanel)activity.findViewById(R.id.energyResumePanel);
        
        //Other info
        panelInstallationInfo = (PanelInstallationInfo)activity.findViewById(R.id.panelInstallationInfo);
        
        //Initialize the paging infrastructure
        PageControl myPageControl = (PageControl) activity.findViewById(R.id.pageControl);
        SwipeView mySwipeView  = (SwipeView) activity.findViewById(R.id.swipeView);
        
        mySwipeView.setPageControl(myPageControl);
    	
        mySwipeView.setOnPageChangedListener(new SwipeView.OnPageChangedListener() {
            @Override
            public void onPageChanged(int oldPage, int newPage) {
				
                // A page position outside the three constants leaves currentPage unchanged, so the
                // update below refreshes the previously shown panel again.
                switch(newPage) {

	                case PAGE_SYNOPTIC:
	            			//update status bar
	            		 	activity.setStatusBarTitle(activity.getText(R.string.activity_monitor_panel_synoptic_title));
	                		currentPage = PAGE_SYNOPTIC;
	                		break;
	                		
	                case PAGE_COUNTERS:
	                  		//update status bar
	                		activity.setStatusBarTitle(activity.getText(R.string.activity_monitor_panel_counters_title));
	                		currentPage = PAGE_COUNTERS;
	                		break;
	                		
	                case PAGE_INFO:
	                		//update status bar
	                		activity.setStatusBarTitle(activity.getText(R.string.activity_monitor_panel_info_title));
	                		currentPage = PAGE_INFO;
	                		break;
                }
                
				//Refresh the view
                MonitorHelperEvo.this.update();
				
            }
        });
               
    }
    
    @Override
    public void update() {

    	try {
			
			// The DataSet is fetched anew on every call rather than kept from initialize.
			DataSet statusDataSet   = ((IDataSetCollector)DeviceManager.getRemoteDevice().getDataCollector("status")).getDataSet();
    	
			switch(currentPage) {
			
				case PAGE_SYNOPTIC:
						synoptic.update(statusDataSet);
						break;
						
				case PAGE_COUNTERS:
						energyStatsPanel.update(statusDataSet);
						break;
						
				case PAGE_INFO:
						panelInstallationInfo.update(statusDataSet);
						break;
				}
			
		} catch (Exception e) {
			// Any exception is only logged, including a null panel when update runs before
			// initialize, so the screen keeps its previous content.
			LogBridge.d(this,e.getMessage());
		}

    }
    
    @Override
    public int getScrollIndex() {
    	
    	// Returns the page last reported by the swipe view, or PAGE_SYNOPTIC until the first
    	// swipe.
    	return currentPage;
    	
    }
    
	@Override
	public void scrollToPage(int index) {

		//Not implemented
	}

}
