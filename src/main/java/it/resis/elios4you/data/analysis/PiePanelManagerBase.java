package it.resis.elios4you.data.analysis;

import android.app.Activity;
import android.widget.TextView;

import it.resis.elios4you.R;
import it.resis.elios4you.framework.data.DataGranularity;
import it.resis.elios4you.framework.data.EnergyDataSet;
import it.resis.elios4you.framework.widget.charting.PieChart;
import it.resis.elios4you.widgets.datefilterbar.DateFilterBar;

/**
 * Subclasses must assign pie and textViewTitleTotal in their constructors, because reset and
 * displayProgress use them directly.
 */
public abstract class PiePanelManagerBase extends PanelManager {

	protected DateFilterBar dateFilterBar;
	
	protected PieChart pie;	
	protected TextView textViewTitleTotal;
	protected String textTotal;  	// Testo con la scritta "Totale."
	 
	public PiePanelManagerBase(Activity activity) {
		super(activity);
		
		// Valori di default per le stringhe dei testi.
		textTotal = (String) activity.getText(R.string.activity_analysis_text_total);
	}
	
	@Override
	public void reset() {
		// Cancella il grafico.
		pie.setData(null);
		
		// Failures while resetting the title or redrawing are ignored. The chart data has already
		// been cleared above.
		try {
			// Resetta il testo.
			textViewTitleTotal.setText("-- kWh");
			
			// Aggiorna il grafico.
			pie.updatePie();

		} catch (Exception ex) {
		}
	}
	
	@Override
	public void update(EnergyDataSet energyDataSet, DataGranularity granularity){
		// Crea il grafico circolare.
		updatePie(energyDataSet, granularity);
	}
	
	protected abstract void updatePie(EnergyDataSet energyDataSet, DataGranularity granularity);
	
	/**
	 * The part as a percentage of the whole; 0 when the whole is 0, so a slice never reads NaN%.
	 */
	protected static float percent(float part, float whole) {
		return (whole != 0 ? part / whole : 0) * 100;
	}

	@Override
	public void displayProgress(float percentage) {
		pie.displayProgress(percentage);
	}
}
