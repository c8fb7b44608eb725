/*
 * Draws the produced-energy pie: picks the analyser for the configured country, runs it on the
 * data set, titles the chart with produced kWh and splits that total into intaken and
 * self-consumed slices. Each slice is labelled with its kWh and its share of production. A null
 * data set leaves the chart untouched. Any failure, including an unknown country code that leaves
 * the analyser null, is logged, and the previous chart is kept.
 */
package it.resis.elios4you.data.analysis;

import android.app.Activity;
import android.widget.TextView;

import it.resis.elios4you.R;
import it.resis.elios4you.data.economy.flat.FlatAnalysisManager;
import it.resis.elios4you.data.economy.it.ItalyAnalysisManager;
import it.resis.elios4you.data.economy.uk.UKAnalysisManager;
import it.resis.elios4you.framework.data.DataGranularity;
import it.resis.elios4you.framework.data.EnergyDataSet;
import it.resis.elios4you.framework.remotedevice.DeviceManager;
import it.resis.elios4you.framework.remotedevice.elios4you.Elios4youConfiguration;
import it.resis.elios4you.framework.utilities.LogBridge;
import it.resis.elios4you.framework.widget.charting.PieChart;
import it.resis.elios4you.framework.widget.charting.PieChartItem;

public class PieProducedEnergyPanelManager extends PiePanelManagerBase {

	private static final String TAG = "PieProducedEnergyPanelManager";
	
	/**
	 * Slice captions are read once in the constructor and reused on every redraw.
	 */
	private String labelIntaked;
	private String labelSelfconsumed;
	
	public PieProducedEnergyPanelManager(Activity activity) {
		super(activity);

		// Elementi della GUI.
		pie = (PieChart) activity.findViewById(R.id.pieChartProducedEnergy);
		textViewTitleTotal = (TextView) activity.findViewById(R.id.textViewPieProducedEnergyTotal);
		
		// Valori di default per le stringhe dei testi.
		labelIntaked = (String) activity.getText(R.string.activity_analysis_energy_pie_intaked);
		labelSelfconsumed = (String) activity.getText(R.string.activity_analysis_energy_pie_selfconsumed);
	}

	@Override
	public void updatePie(EnergyDataSet energyDataSet, DataGranularity granularity) {
		synchronized (lockObject) {
			IAnalysisManager energyDataAnalysisCore;
			
			// The try also covers the configuration lookup, so a failure there ends in the log
			// like any analysis error.
			try {
				// Oggetto con la configurazione dell'e4g.
				Elios4youConfiguration conf = (Elios4youConfiguration)DeviceManager.getConfigurableDevice().getConfiguration();
				
				// Classe specializzata per l'analisi dei dati (0 = Italia, 1 = Regno Unito, 3 = flat).
				int country = conf.getCountry();

				if (energyDataSet != null) {
		            // The switch has no default case, so a country code outside the three
		            // constants leaves this null and load throws a NullPointerException.
		            energyDataAnalysisCore = null;
					
					switch (country) {
						case Elios4youConfiguration.COUNTRY_ITALY:						
							// Crea l'oggetto specializzato per l'Italia.
				    		energyDataAnalysisCore = new ItalyAnalysisManager();
							break;
							
						case Elios4youConfiguration.COUNTRY_UK:
							// Crea l'oggetto specializzato per l'UK.
							energyDataAnalysisCore = new UKAnalysisManager();
							break;

						case Elios4youConfiguration.COUNTRY_FLAT:
							// Crea l'oggetto per la tariffa flat.
				    		energyDataAnalysisCore = new FlatAnalysisManager();
							break;
					}
					
					// Carica la configurazione dell'E4G.
		            energyDataAnalysisCore.load(conf);
		            
					// Imposta i dati grezzi da analizzare.
		            energyDataAnalysisCore.setRawDataItems(energyDataSet.getRawDataItems());
		            
		            // Esegui l'analisi.
		            energyDataAnalysisCore.calculate();
		
		    		// Energia prodotta.
		    		Property property = energyDataAnalysisCore.getProperty(GenericProperty.PRODUCED_ENERGY);
		    		// The (Float) cast unboxes the property value, and another type throws
		    		// ClassCastException, caught below.
		    		float producedEnergy = (Float)property.getValue();
		    		
		            // Aggiorna il titolo del grafico.
		    		textViewTitleTotal.setText(textTotal + " " + String.format("%.2f", producedEnergy) + " kWh");
		
		    		// Costruisce le serie del grafico circolare.
	    			PieChartItem items[] = new PieChartItem[2];
		    		
	    			// Energia immessa.
		    		float intakenEnergy = (Float)energyDataAnalysisCore.getProperty(GenericProperty.INTAKEN_ENERGY).getValue();
		    		// Share of production, or 0 when nothing was produced; e.g. 3 kWh intaken of
		    		// 12 kWh produced gives 25%.
		    		float index = percent(intakenEnergy, producedEnergy);
		    		// Unlike the consumed pie, kWh here shows two decimals, while the share is
		    		// still rounded to a whole percent.
		    		String title = labelIntaked + "\n" + String.format("%.2f", intakenEnergy) + " kWh (" + String.format("%.0f", index) + "%)";
		    		int color = activity.getResources().getColor(R.color.pie_series_intaked);
		    		items[0] = new PieChartItem(intakenEnergy, title, color);
		            
		    		// Energia autoconsumata.
		    		float selfConsumedEnergy = (Float)energyDataAnalysisCore.getProperty(GenericProperty.SELF_CONSUMED_ENERGY).getValue();
		    		// Computed against producedEnergy like the intaken share, so both percentages
		    		// relate to the same total.
		    		index = percent(selfConsumedEnergy, producedEnergy);
		    		title = labelSelfconsumed + "\n" + String.format("%.2f", selfConsumedEnergy) + " kWh (" + String.format("%.0f", index) + "%)";
		    		color = activity.getResources().getColor(R.color.pie_series_selfgenerated);
		    		items[1] = new PieChartItem(selfConsumedEnergy, title, color);
		    		
		    		// Both slices are set before updatePie redraws; the title was already updated
		    		// above, even if a later step fails before this point.
		    		pie.setData(items);
		    		pie.updatePie();
				}
		
			} catch (Exception ex) {
    			// Only the message is logged, and chart and title keep whatever the steps before
    			// the failure left.
    			LogBridge.d(TAG, ex.getMessage());
			}
		}
	}
	
}
