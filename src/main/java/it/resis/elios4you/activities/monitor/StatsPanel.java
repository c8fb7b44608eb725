/*
 * Compound view showing today's produced, intaked, self-consumed, withdrawn and consumed energy on
 * the counters page. update takes the five values from the status DataSet, or shows "..." with
 * progress spinners while dailyStatsValid is false. In demo mode update ignores the DataSet and,
 * at most once a minute, starts UpdateDemoTask. That task reads today's raw records from the local
 * DataBase on a background thread, takes each figure as the last cumulative counter minus the
 * first, and writes the results to the views in onPostExecute. lastDemoDataCalculationTick is the
 * only state kept between calls to update.
 */
package it.resis.elios4you.activities.monitor;

import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.resis.elios4you.Elios4youApplication;
import it.resis.elios4you.R;
import it.resis.elios4you.data.DataBase;
import it.resis.elios4you.framework.data.DataSet;
import it.resis.elios4you.framework.data.RawDataItem;
import it.resis.elios4you.framework.remotedevice.elios4you.StatusDataSetHelper;
import it.resis.elios4you.framework.svg.SvgCache;
import it.resis.elios4you.framework.utilities.DateUtiltities;
import it.resis.elios4you.framework.utilities.SystemUtilities;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class StatsPanel extends LinearLayout {
	
	private TextView textViewProducedEnergy;
	private TextView textViewIntakedEnergy;
	private TextView textViewSelfConsumedEnergy;
	private TextView textViewWithdrawnEnergy;
	private TextView textViewConsumedEnergy;
	/**
	 * Time in ms of the last demo task launch. 0 means no launch yet, so the first demo-mode
	 * update starts a task at once.
	 */
	private long lastDemoDataCalculationTick = 0;
	
	
	/**
	 * Inflates the counters layout into this panel, so the children exist before onFinishInflate
	 * runs.
	 */
	public StatsPanel(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		//Load the layout
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    inflater.inflate(R.layout.ui_energy_counters_today, this, true);
		
	}
 
	@Override
	public void onFinishInflate() {
		
		super.onFinishInflate();

		//Get the UI references
		this.textViewProducedEnergy    = (TextView) findViewById(R.id.textViewProducedEnergyValue);
		this.textViewIntakedEnergy     = (TextView) findViewById(R.id.textViewIntakedEnergyValue);
		this.textViewSelfConsumedEnergy = (TextView) findViewById(R.id.textViewSelfconsumedEnergyValue);
		this.textViewWithdrawnEnergy   = (TextView) findViewById(R.id.textViewWithdrawnEnergyValue);
		this.textViewConsumedEnergy    = (TextView) findViewById(R.id.textViewConsumedEnergyValue);

		// The icons are drawn once here; later updates only change texts and spinner visibility.
		ImageView produced           = (ImageView) findViewById(R.id.imageViewERPProducedEnergy);
		
		//Set the layer type in order to allow Android to manage the shadows of the picture
		SystemUtilities.setImageViewLayerType(produced);

		produced.setImageDrawable(SvgCache.getSvgPictureDrawable(this.getResources(),R.raw.erp_produced,Color.BLACK,-2039584));

		ImageView selfconsumed           = (ImageView) findViewById(R.id.imageViewERPSelfconsumedEnergy);
		
		//Set the layer type in order to allow Android to manage the shadows of the picture
		SystemUtilities.setImageViewLayerType(selfconsumed);
		
		selfconsumed.setImageDrawable(SvgCache.getSvgPictureDrawable(this.getResources(),R.raw.erp_selfconsumed, Color.BLACK,-2039584));
		
		ImageView intaked           = (ImageView) findViewById(R.id.imageViewERPIntakedEnergy);
		
		//Set the layer type in order to allow Android to manage the shadows of the picture
		SystemUtilities.setImageViewLayerType(intaked);

		intaked.setImageDrawable(SvgCache.getSvgPictureDrawable(this.getResources(),R.raw.erp_intaked, Color.BLACK,-2039584));
		
		ImageView withdrawn           = (ImageView) findViewById(R.id.imageViewERPWithdrawnEnergy);
		
		//Set the layer type in order to allow Android to manage the shadows of the picture
		SystemUtilities.setImageViewLayerType(withdrawn);

		withdrawn.setImageDrawable(SvgCache.getSvgPictureDrawable(this.getResources(),R.raw.erp_withdrawn,Color.BLACK,-2039584));
		
		ImageView consumed           = (ImageView) findViewById(R.id.imageViewERPConsumedEnergy);
		
		//Set the layer type in order to allow Android to manage the shadows of the picture
		SystemUtilities.setImageViewLayerType(consumed);

		consumed.setImageDrawable(SvgCache.getSvgPictureDrawable(this.getResources(),R.raw.erp_consumed,Color.BLACK,-2039584));
		
		
	}
	
	public void update(final DataSet statusDataSet) {
	
		if(Elios4youApplication.getInstance().getLocalSettings().getDemoModeEnabled() == true) {
						
			// Throttles the demo task to once per 60,000 ms. With a launch at t=100,000, an update
			// at t=150,000 (difference 50,000) does nothing, and one at t=160,001 starts a new
			// task. The tick is stored right after launch, so the interval counts from launch, not
			// from completion.
			if (System.currentTimeMillis() - lastDemoDataCalculationTick > (1000 * 60)) {
				
					new UpdateDemoTask().execute();
					
					lastDemoDataCalculationTick = System.currentTimeMillis();
			}
			
		} else {
			
			// Resetting to 0 makes the first update after demo mode is switched back on start a
			// task immediately.
			lastDemoDataCalculationTick = 0;
				
			// While dailyStatsValid is false, the labels show "..." and the spinners are visible.
			// Once it is true, the values are formatted to 2 decimals and the spinners are hidden
			// again.
			if(statusDataSet.getBoolean("dailyStatsValid")) {
		    	this.textViewProducedEnergy.setText(StatusDataSetHelper.formatEnergyValue(statusDataSet.getFloat("producedEnergyToday"), 2));
		    	this.textViewIntakedEnergy.setText(StatusDataSetHelper.formatEnergyValue(statusDataSet.getFloat("intakenEnergyToday"), 2));
		    	this.textViewSelfConsumedEnergy.setText(StatusDataSetHelper.formatEnergyValue(statusDataSet.getFloat("selfConsumedEnergyToday"), 2));
		    	this.textViewWithdrawnEnergy.setText(StatusDataSetHelper.formatEnergyValue(statusDataSet.getFloat("withdrawnEnergyToday"), 2));
		    	this.textViewConsumedEnergy.setText(StatusDataSetHelper.formatEnergyValue(statusDataSet.getFloat("consumedEnergyToday"), 2));
	    	
		    	findViewById(R.id.progressProduced).setVisibility(View.INVISIBLE);
		    	findViewById(R.id.progressIntaked).setVisibility(View.INVISIBLE);
		    	findViewById(R.id.progressConsumed).setVisibility(View.INVISIBLE);
		    	findViewById(R.id.progressSelfConsumed).setVisibility(View.INVISIBLE);
		    	findViewById(R.id.progressWithdrawn).setVisibility(View.INVISIBLE);
	    	
			}else {
		    		
		    	this.textViewProducedEnergy.setText("...");
		    	this.textViewIntakedEnergy.setText("...");
		    	this.textViewSelfConsumedEnergy.setText("...");
		    	this.textViewWithdrawnEnergy.setText("...");
		    	this.textViewConsumedEnergy.setText("...");
	    	
		    	findViewById(R.id.progressProduced).setVisibility(View.VISIBLE);
		    	findViewById(R.id.progressIntaked).setVisibility(View.VISIBLE);
		    	findViewById(R.id.progressConsumed).setVisibility(View.VISIBLE);
		    	findViewById(R.id.progressSelfConsumed).setVisibility(View.VISIBLE);
		    	findViewById(R.id.progressWithdrawn).setVisibility(View.VISIBLE);
	    	}
        }
	}

	/**
	 * Drops records timestamped after now, assuming they are in ascending order. With records at
	 * 08:00, 12:00 and 18:00 and now at 14:00, the last record is in the future, so the leading
	 * run 08:00 and 12:00 is kept. If the last record is not in the future, the input is returned
	 * unchanged.
	 */
	private static RawDataItem[] refineDataFormDemoMode(RawDataItem[] dataItems) {
		
			RawDataItem[] newDataItems = dataItems;
			
			try {
		
				Date now = new Date();
				
				if(dataItems[dataItems.length - 1].dateTimeLong > now.getTime() ) {
					
					List<RawDataItem> outDataItems = new ArrayList<>();
					
					int bottonIndex = 0;
					
					// The loop stays in bounds because the last record is known to be later than
					// now, so it stops at that index at the latest.
					while(dataItems[bottonIndex].dateTimeLong <= now.getTime()) {
						
						outDataItems.add(dataItems[bottonIndex]);
						
						bottonIndex++;
					}
					
					newDataItems = outDataItems.toArray(new RawDataItem[0]);
				}
			} catch(Exception ex) {
				
			}
						
			// An empty array makes the length minus 1 index throw. The catch then returns the
			// input as given, and doInBackground fails on it in turn and reports false.
			return newDataItems;
			
	}
	
	/**
	 * These fields start at zero in each task instance and carry the results from doInBackground
	 * to onPostExecute. update creates a new instance for each run, so the += sums below never
	 * carry over from earlier runs.
	 */
	private class UpdateDemoTask extends AsyncTask<Void,Void,Boolean> {

    	float consumedEnergyToday       = 0f;
    	float producedEnergyToday       = 0f;
    	float intakedEnergyToday        = 0f;
    	float withdrawnEnergyToday      = 0f;
    	float selfConsumedEnergyToday   = 0f;
    
    	@Override
    	protected Boolean doInBackground(Void... params) {

    		Thread.currentThread().setName("UpdateDemoTask");
    		
    		boolean updated = true;
    		
    	 	Date refDate = null; 
    		
    		try {
    	  				
    		 refDate = new Date();
         		    		
    		// The query window covers the whole current day, from 00:00:00.000 to 23:59:59.999.
    		Date fromDate = DateUtiltities.getDateWithTime(refDate,0,0,0,0);
    		Date toDate   = DateUtiltities.getDateWithTime(refDate,23,59,59,999);
    		
            RawDataItem[] unrefinedDataItems = DataBase.getInstance().getRawDataItemsForEnergyDataSet(fromDate, toDate);
            
            RawDataItem[] dataItems = refineDataFormDemoMode(unrefinedDataItems);
            
            // Records are treated as cumulative counters, so today's energy is the last value
            // minus the first. Consumed and withdrawn energy add the F1, F2 and F3 differences.
            // Example: F1 going from 10.0 to 12.0, F2 from 5.0 to 5.5 and F3 unchanged gives 2.5.
            this.consumedEnergyToday += (dataItems[dataItems.length - 1].consumedEnergyF1 - dataItems[0].consumedEnergyF1);
            this.consumedEnergyToday += (dataItems[dataItems.length - 1].consumedEnergyF2 - dataItems[0].consumedEnergyF2);
            this.consumedEnergyToday += (dataItems[dataItems.length - 1].consumedEnergyF3 - dataItems[0].consumedEnergyF3);

            this.producedEnergyToday = (dataItems[dataItems.length - 1].producedEnergy - dataItems[0].producedEnergy);
            
            this.intakedEnergyToday = (dataItems[dataItems.length - 1].soldEnergy - dataItems[0].soldEnergy);
            
            this.withdrawnEnergyToday += (dataItems[dataItems.length - 1].withdrawnEnergyF1  - dataItems[0].withdrawnEnergyF1);
            this.withdrawnEnergyToday += (dataItems[dataItems.length - 1].withdrawnEnergyF2  - dataItems[0].withdrawnEnergyF2);
            this.withdrawnEnergyToday += (dataItems[dataItems.length - 1].withdrawnEnergyF3  - dataItems[0].withdrawnEnergyF3);
            
            // Self-consumed is produced minus intaked. Produced going from 1000.0 to 1012.5 (12.5)
            // and soldEnergy from 500.0 to 504.0 (4.0) give 8.5.
            this.selfConsumedEnergyToday = (this.producedEnergyToday - this.intakedEnergyToday);
            
    		} catch(Exception ex) {
    			// Any failure, such as no records for today, makes onPostExecute leave the views
    			// untouched.
    			updated = false;
    		}
    		
			return updated;
			
    	}
    	
    	@Override
    	protected void onPostExecute(Boolean updateSucceeded) {
    		super.onPostExecute(updateSucceeded);
    		
    		
    		// onPostExecute runs on the UI thread, so the views are written only here. On failure,
    		// the previous texts and spinner states stay as they were.
    		if(updateSucceeded == true) {
    	    	
    		    StatsPanel.this.textViewProducedEnergy.setText(StatusDataSetHelper.formatEnergyValue(this.producedEnergyToday, 2));
    		    StatsPanel.this.textViewIntakedEnergy.setText(StatusDataSetHelper.formatEnergyValue(this.intakedEnergyToday, 2));
    		    StatsPanel.this.textViewSelfConsumedEnergy.setText(StatusDataSetHelper.formatEnergyValue(this.selfConsumedEnergyToday, 2));
    		    StatsPanel.this.textViewWithdrawnEnergy.setText(StatusDataSetHelper.formatEnergyValue(this.withdrawnEnergyToday, 2));
    		    StatsPanel.this.textViewConsumedEnergy.setText(StatusDataSetHelper.formatEnergyValue(this.consumedEnergyToday, 2));
    		    
    	    	StatsPanel.this.findViewById(R.id.progressProduced).setVisibility(View.INVISIBLE);
    	    	StatsPanel.this.findViewById(R.id.progressIntaked).setVisibility(View.INVISIBLE);
    	    	StatsPanel.this.findViewById(R.id.progressConsumed).setVisibility(View.INVISIBLE);
    	    	StatsPanel.this.findViewById(R.id.progressSelfConsumed).setVisibility(View.INVISIBLE);
    	    	StatsPanel.this.findViewById(R.id.progressWithdrawn).setVisibility(View.INVISIBLE);
    		}
    		
    	}
	}
}
