/*
 * Draws the consumed-energy pie: builds the analyser for the configured country, runs it on the
 * data set, titles the chart with total consumed kWh and splits that total into slices laid out by
 * country. Italy shows F1 and F23 withdrawals plus self-consumption. The UK shows peak and
 * off-peak withdrawals when both Economy7 properties exist, and otherwise a single withdrawal; the
 * flat tariff also shows a single withdrawal. In demo mode, read from the global data set, the
 * Italian, non-Economy7 and flat layouts add a hot-water slice taken from self-consumption. Each
 * slice label carries kWh and its share of consumed energy.
 */
package it.resis.elios4you.data.analysis;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.widget.TextView;

import it.resis.elios4you.R;
import it.resis.elios4you.data.economy.flat.FlatAnalysisManager;
import it.resis.elios4you.data.economy.it.ItalyAnalisysProperty;
import it.resis.elios4you.data.economy.it.ItalyAnalysisManager;
import it.resis.elios4you.data.economy.uk.Economy7Property;
import it.resis.elios4you.data.economy.uk.UKAnalysisManager;
import it.resis.elios4you.framework.data.DataGranularity;
import it.resis.elios4you.framework.data.EnergyDataSet;
import it.resis.elios4you.framework.data.GlobalDataSet;
import it.resis.elios4you.framework.remotedevice.DeviceManager;
import it.resis.elios4you.framework.remotedevice.elios4you.Elios4youConfiguration;
import it.resis.elios4you.framework.widget.charting.PieChart;
import it.resis.elios4you.framework.widget.charting.PieChartItem;

public class PieConsumedEnergyPanelManager extends PiePanelManagerBase {

	/**
	 * The subclass must assign pie and textViewTitleTotal here, since the base reset and
	 * displayProgress use them without null checks.
	 */
	public PieConsumedEnergyPanelManager(Activity activity) {
		super(activity);

		// Elementi della GUI.
		pie = (PieChart) activity.findViewById(R.id.pieChartConsumedEnergy);
		textViewTitleTotal = (TextView) activity.findViewById(R.id.textViewPieConsumedEnergyTotal);
	}
	
	/**
	 * String.format is called without a Locale, so decimals use the device's default separator;
	 * the annotation silences the lint warning about that.
	 */
	@SuppressLint("DefaultLocale")
	@Override
	protected void updatePie(EnergyDataSet energyDataSet, DataGranularity granularity) {
		// Holds this panel's lock for the whole rebuild, so two updates on the same instance
		// cannot interleave their chart writes.
		synchronized (lockObject) {
			// A null data set returns with chart and title unchanged, and clearing is left to
			// reset.
			if (energyDataSet != null) {
				try {
					// Oggetto con la configurazione dell'e4g.
					Elios4youConfiguration conf = (Elios4youConfiguration)DeviceManager.getConfigurableDevice().getConfiguration();

		            // Classe specializzata per l'analisi dei dati (0 = Italia, 1 = Regno Unito, 3 = flat).
					int country = conf.getCountry();
		    		// Stays null for a country code other than 0, 1 or 3; the load call below then
		    		// throws, and the catch at the end swallows it, leaving the chart as it was.
		    		IAnalysisManager energyDataAnalysisCore = null;
					switch (country) {
						case 0:
				    		energyDataAnalysisCore = new ItalyAnalysisManager();
							break;
							
						case 1:
				    		energyDataAnalysisCore = new UKAnalysisManager();
							break;
							
						case 3:
				    		energyDataAnalysisCore = new FlatAnalysisManager();
							break;
					}
		            
					// Carica la configurazione dell'E4G.
		            energyDataAnalysisCore.load(conf);
		            
					// Imposta i dati grezzi da analizzare.
					energyDataAnalysisCore.setRawDataItems(energyDataSet.getRawDataItems());
		            
		            // Esegui l'analisi.
		    		energyDataAnalysisCore.calculate();
		
		    		// Energia consumata.
		    		float consumedEnergy = (Float) energyDataAnalysisCore.getProperty(GenericProperty.CONSUMED_ENERGY).getValue();
		
		            // Aggiorna il titolo del grafico.
		    		textViewTitleTotal.setText(textTotal  + " " + String.format("%.2f", consumedEnergy) + " kWh");
		    		
		    		// Energia consumata dal pannello.
		    		float selfConsumedEnergy = (Float) energyDataAnalysisCore.getProperty(GenericProperty.SELF_CONSUMED_ENERGY).getValue();

		    		// Accede alla modalità demo.
		    		boolean demoMode = GlobalDataSet.getInstance().getDataSet().getBoolean("demoMode");

		    		// Costruisce le serie del grafico circolare.
		    		PieChartItem items[] = null;
					// Italian layout, e.g. consumed 10 kWh, F1 4 kWh and F23 3 kWh give
					// self-consumption 3 kWh. Outside demo mode the slices read 40%, 30% and 30%;
					// in demo mode the self slice becomes 2.1 kWh (21%) plus a 0.9 kWh (9%)
					// hot-water slice, still totalling 10.
					if (country == 0) {
						
						// Energia prelevata in fascia F1, F23 e autoconsumata.
			    		float withdrawnF1Energy = (Float) energyDataAnalysisCore.getProperty(ItalyAnalisysProperty.WITHDRAWN_F1_ENERGY).getValue();
			    		// The (Float) cast unboxes the property value, and a value of another type
			    		// throws ClassCastException, which the catch below handles.
			    		float withdrawnF23Energy = (Float) energyDataAnalysisCore.getProperty(ItalyAnalisysProperty.WITHDRAWN_F23_ENERGY).getValue();
		
		    			// Inizializza la lista di elementi con una dimensione diversa a seconda della modalità.
						items = (demoMode) ? new PieChartItem[4] : new PieChartItem[3];
	
						// Prelevato fascia 1.
						float index = percent(withdrawnF1Energy, consumedEnergy);
						// Concatenation turns the CharSequence from getText into a plain string,
						// and "%.0f" rounds the share to a whole percent.
						String title = activity.getText(R.string.activity_analysis_energy_pie_withdraw_f1) + "\n" + String.format("%.1f", withdrawnF1Energy) + " kWh (" + String.format("%.0f", index) + "%)";
						int color = activity.getResources().getColor(R.color.pie_series_withdrawn_f1);
						items[0] = new PieChartItem(withdrawnF1Energy, title, color);
	
						// Prelevato fascia 2 e 3.
						index = percent(withdrawnF23Energy, consumedEnergy);
						title = activity.getText(R.string.activity_analysis_energy_pie_withdraw_f23) + "\n" + String.format("%.1f", withdrawnF23Energy) + " kWh (" + String.format("%.0f", index) + "%)";
						color = activity.getResources().getColor(R.color.pie_series_withdrawn_f23);
						items[1] = new PieChartItem(withdrawnF23Energy, title, color);
		    			
						// Ricalcola l'autoconsumo.
						selfConsumedEnergy = consumedEnergy - withdrawnF1Energy - withdrawnF23Energy;
						
						// Corregge l'autoconsumo in modalità demo (lo reduce sottraendo il 30%).
						float selfConsumedEnergyCorrected = selfConsumedEnergy * ((demoMode) ? 0.7f : 1);
						// Self-consumption was recomputed just above as consumed minus both
						// withdrawals rather than read from SELF_CONSUMED_ENERGY, so the base
						// slices sum exactly to the title total.
						index = percent(selfConsumedEnergyCorrected, consumedEnergy);
						title = activity.getText(R.string.activity_analysis_energy_pie_selfconsumed) + "\n" + String.format("%.1f", selfConsumedEnergyCorrected) + " kWh (" + String.format("%.0f", index) + "%)";
						color = activity.getResources().getColor(R.color.pie_series_produced);
						items[2] = new PieChartItem(selfConsumedEnergyCorrected, title, color);

						// Autoconsumo di acqua calda (solo nella modalità demo).
						if (demoMode) {
							// Hot water takes the 30% that the 0.7 factor removed, so the self and
							// hot-water slices together equal the uncorrected self-consumption.
							float warmWaterConsumedEnergy = selfConsumedEnergy * 0.3f;
							index = percent(warmWaterConsumedEnergy, consumedEnergy);
							// In the format string, %% prints a literal percent sign after the
							// rounded share.
							title = activity.getText(R.string.activity_analysis_energy_pie_self_consumed_hot_water) + String.format("\n%.1f kWh (%.0f%%)", warmWaterConsumedEnergy, index);
							color = activity.getResources().getColor(R.color.pie_series_self_consumed_hot_water);
							// items[3] exists only because the array was sized 4 in demo mode; the
							// same condition guards both.
							items[3] = new PieChartItem(warmWaterConsumedEnergy, title, color);
						}
						
					}
	
					// Fascia o.peak e fascia peak.
					if (country == 1) {
						// Se contiene WITHDRAWN_PEAK_ENERGY e WITHDRAWN_OFF_PEAK_ENERGY, vuol dire che è abilitato l'Economy7.
						if (energyDataAnalysisCore.contains(Economy7Property.WITHDRAWN_PEAK_ENERGY) &&
		    				energyDataAnalysisCore.contains(Economy7Property.WITHDRAWN_OFF_PEAK_ENERGY)){
		    				// The Economy7 layout needs both peak properties; demo mode is ignored
		    				// here, and self-consumption is the analyser's SELF_CONSUMED_ENERGY
		    				// value read above.
		    				float peakWihdrawnEnergy = (Float) energyDataAnalysisCore.getProperty(Economy7Property.WITHDRAWN_PEAK_ENERGY).getValue();
		    				float offPeakWihdrawnEnergy = (Float) energyDataAnalysisCore.getProperty(Economy7Property.WITHDRAWN_OFF_PEAK_ENERGY).getValue();

		    				// Inizializza la lista di elementi.
		    				items = new PieChartItem[3];
	
		    				// Prelevato in fascia peak.
		    				float index = percent(peakWihdrawnEnergy, consumedEnergy);
		    				String title = activity.getText(R.string.activity_analysis_energy_table_panel_uk_withdrawal_peak) + "\n" + String.format("%.1f", peakWihdrawnEnergy) + " kWh (" + String.format("%.0f", index) + "%)";
		    				int color = activity.getResources().getColor(R.color.pie_series_withdrawn_f1);
		    				// Peak and off-peak reuse the F1 and F23 slice colours.
		    				items[0] = new PieChartItem(peakWihdrawnEnergy, title, color);

		    				// Prelevato in fascia off-peak.
				    		index = percent(offPeakWihdrawnEnergy, consumedEnergy);
				    		title = activity.getText(R.string.activity_analysis_energy_table_panel_uk_withdrawal_off_peak) + "\n" + String.format("%.1f", offPeakWihdrawnEnergy) + " kWh (" + String.format("%.0f", index) + "%)";
				    		color = activity.getResources().getColor(R.color.pie_series_withdrawn_f23);
				    		items[1] = new PieChartItem(offPeakWihdrawnEnergy, title, color);
		
				    		// Autoconsumato.
				    		index = percent(selfConsumedEnergy, consumedEnergy);
				    		title = activity.getText(R.string.activity_analysis_energy_pie_selfconsumed) + "\n" + String.format("%.1f", selfConsumedEnergy) + " kWh (" + String.format("%.0f", index) + "%)";
				    		color = activity.getResources().getColor(R.color.pie_series_produced);
				    		items[2] = new PieChartItem(selfConsumedEnergy, title, color);
		
		    			} else {
		    				// Prelevato.
				    		float withdrawnEnergy = (Float) energyDataAnalysisCore.getProperty(GenericProperty.WITHDRAWN_ENERGY).getValue();
				    		
				    		// Inizializza la lista di elementi con una dimensione diversa a seconda della modalità.
		    				items = (demoMode) ? new PieChartItem[3] : new PieChartItem[2];
	
				    		// Prelevato.
		    				float index = percent(withdrawnEnergy, consumedEnergy);
		    				// Single-withdrawal UK layout: the value comes from WITHDRAWN_ENERGY,
		    				// and the F23 colour is reused for it.
		    				String title = activity.getText(R.string.activity_analysis_energy_table_panel_uk_withdrawal) + "\n" + String.format("%.1f", withdrawnEnergy) + " kWh (" +
		    						 		String.format("%.0f", index) + "%)";
		    				int color = activity.getResources().getColor(R.color.pie_series_withdrawn_f23);
		    				items[0] = new PieChartItem(withdrawnEnergy, title, color);
				    		
							// Autoconsumato: in modalità demo la percentuale è ridotta del 30%.
							index = percent(selfConsumedEnergy, consumedEnergy) * ((demoMode) ? 0.7f : 1);
							// In demo mode only the printed share is scaled by 0.7, while the
							// slice value and kWh text keep the full self-consumption, e.g. 4 of
							// 10 kWh reads 4.0 kWh (28%).
							title = activity.getText(R.string.activity_analysis_energy_pie_selfconsumed) + "\n" + String.format("%.1f", selfConsumedEnergy) + " kWh (" + String.format("%.0f", index) + "%)";
							color = activity.getResources().getColor(R.color.pie_series_produced);
							items[1] = new PieChartItem(selfConsumedEnergy, title, color);
							
							// Autoconsumo di acqua calda (solo in modalità demo).
							if (demoMode) {
								// The hot-water slice is added on top of the full self slice, e.g.
								// 1.2 kWh (12%) for 4 kWh self-consumed out of 10.
								float warmWaterConsumedEnergy = selfConsumedEnergy * 0.3f;
								index = percent(warmWaterConsumedEnergy, consumedEnergy);
								title = activity.getText(R.string.activity_analysis_energy_pie_self_consumed_hot_water) + String.format("\n%.1f kWh (%.0f%%)", warmWaterConsumedEnergy, index);
								color = activity.getResources().getColor(R.color.pie_series_self_consumed_hot_water);
								items[2] = new PieChartItem(warmWaterConsumedEnergy, title, color);
							}
	
		    			}
					}
	
					// Fascia flat.
					if (country == 3) {
			    		// Inizializza la lista di elementi con una dimensione diversa a seconda della modalità.
	    				items = (demoMode) ? new PieChartItem[3] : new PieChartItem[2];
	
			    		// Prelevato.
	    				float withdrawnEnergy = (Float) energyDataAnalysisCore.getProperty(GenericProperty.WITHDRAWN_ENERGY).getValue();
	    				// The flat layout mirrors the UK single-withdrawal one, with its own
	    				// withdrawn label and the selfgenerated colour for self-consumption.
	    				float index = percent(withdrawnEnergy, consumedEnergy);
	    				String title = activity.getText(R.string.activity_analysis_energy_table_panel_withdrawn) + "\n" + String.format("%.1f", withdrawnEnergy) + " kWh (" +
	    						 		String.format("%.0f", index) + "%)";
	    				int color = activity.getResources().getColor(R.color.pie_series_withdrawn_f23);
	    				items[0] = new PieChartItem(withdrawnEnergy, title, color);
			    		
						// Autoconsumato: in modalità demo la percentuale è ridotta del 30%.
						index = percent(selfConsumedEnergy, consumedEnergy) * ((demoMode) ? 0.7f : 1);
						title = activity.getText(R.string.activity_analysis_energy_pie_selfconsumed) + String.format("\n%.1f kWh (%.0f%%)", selfConsumedEnergy, index);
						color = activity.getResources().getColor(R.color.pie_series_selfgenerated);
						items[1] = new PieChartItem(selfConsumedEnergy, title, color);
						
						// Autoconsumo di acqua calda (solo in modalità demo).
						if (demoMode) {
							float warmWaterConsumedEnergy = selfConsumedEnergy * 0.3f;
							index = percent(warmWaterConsumedEnergy, consumedEnergy);
							title = activity.getText(R.string.activity_analysis_energy_pie_self_consumed_hot_water) + String.format("\n%.1f kWh (%.0f%%)", warmWaterConsumedEnergy, index);
							color = activity.getResources().getColor(R.color.pie_series_self_consumed_hot_water);
							items[2] = new PieChartItem(warmWaterConsumedEnergy, title, color);
						}
					}
					
					// setData hands the new slices to the chart before updatePie redraws it.
					pie.setData(items);
					pie.updatePie();
		
		    	} catch (Exception ex) {
		    		// Any failure is only printed; if it happens after the title was set, the new
		    		// total shows above the previous slices.
		    		ex.printStackTrace();
		    	}
			}
		}
	}
}
