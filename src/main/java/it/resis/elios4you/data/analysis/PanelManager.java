/*
 * Base for the analysis panels: update redraws a panel from an EnergyDataSet, reset clears it and
 * displayProgress shows loading, while subclasses synchronize their redraws on lockObject.
 */
package it.resis.elios4you.data.analysis;

import android.app.Activity;

import it.resis.elios4you.framework.data.DataGranularity;
import it.resis.elios4you.framework.data.EnergyDataSet;

public abstract class PanelManager {

	protected final Object lockObject = new Object();
	
	protected Activity activity;

	public PanelManager(Activity activity) {
		this.activity = activity;
	}
	
	public abstract void update(EnergyDataSet energyDataSet, DataGranularity granularity);
	public abstract void reset();
	public abstract void displayProgress(float percentage);
}
