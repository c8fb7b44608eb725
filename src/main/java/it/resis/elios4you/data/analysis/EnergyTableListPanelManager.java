package it.resis.elios4you.data.analysis;

import android.app.Activity;
import android.widget.ListView;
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

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class EnergyTableListPanelManager extends PanelManager {

	static final String TAG = "EnergyTableListPanelManager";    
	
	private ListView listView;
	private boolean maxRange;
	private TextView textViewTableHeaderCurrency;
	
	/**
	 * Construction already reads the device configuration through fillList(null), so a
	 * configurable device must be available when this panel is created.
	 */
	public EnergyTableListPanelManager (Activity activity) {
		super(activity);

		// Elementi della GUI.
		listView = (ListView) activity.findViewById(R.id.listViewEnergyData);
		textViewTableHeaderCurrency = (TextView) activity.findViewById(R.id.textViewTableHeaderCurrency);

		// Assicura che all'inizio la lista sia vuota, in caso usi il suo metodo per la creazione degli elementi.
		fillList(null);
	}

	@Override
	public void update(EnergyDataSet energyDataSet, DataGranularity granularity) {
		fillList(energyDataSet);
	}

	@Override
	public void reset() {
		fillList(null);
	}
	
	/**
	 * The list is rebuilt under lockObject, so update and reset calls on this panel run one at a
	 * time. The device configuration is read even for a null data set.
	 */
	private void fillList(EnergyDataSet energyDataSet) {
		
		synchronized (lockObject) {
			
			List<HashMap<String,Object>> items;
			String currencyCode;
			
			// Oggetto con la configurazione dell'e4g.
			Elios4youConfiguration conf = (Elios4youConfiguration)DeviceManager.getConfigurableDevice().getConfiguration();
			int country = conf.getCountry();
			
			if (energyDataSet != null) {
				
				IAnalysisManager analysisManager = null;
				
				// Stays empty for country codes other than 0, 1 and 3, and the table header then
				// falls back to EUR.
				String currency = "";
				// Codici nazione: 0 = Italia, 1 = Regno Unito, 3 = tariffa flat.
				switch (country) {
					case Elios4youConfiguration.COUNTRY_ITALY:
			    		analysisManager = new ItalyAnalysisManager();
			    		currency = "EUR";
						break;
						
					case Elios4youConfiguration.COUNTRY_UK:
			    		analysisManager = new UKAnalysisManager();
			    		currency = "GBP";
						break;
						
					case Elios4youConfiguration.COUNTRY_FLAT:
			    		analysisManager = new FlatAnalysisManager();
			    		currency = AnalysisManagerBase.getCurrencyByIndex(conf.getCurrency());
						break;
				}
	    		
	    		// Any exception from these steps is logged and leaves an empty list instead of the
	    		// previous rows. The currency header is still set below.
	    		try {
					// Carica la configurazione dell'e4g.
					analysisManager.load(conf);
					
					// Imposta i dati grezzi da analizzare.
					analysisManager.setRawDataItems(energyDataSet.getRawDataItems());
					// The flag from setMaxRange takes effect only here, on the next fill.
					analysisManager.setMaxRange(maxRange);
					
					// Esegui l'analisi.
					analysisManager.calculate();
					
					// Ottiene gli elementi per la composizione della lista dei dati.
					items = analysisManager.getListViewItems(activity.getApplicationContext());
	    		}
	    		catch (Exception ex) {
	            	LogBridge.d(TAG, ex.getMessage());
	            	items = new ArrayList<HashMap<String,Object>>();
	    		}

	    		// Ottiene il simbolo della valuta in cui esprime i costi in base alla nazione.
				currencyCode = (currency.equals("")) ? "EUR" : currency;

	    		// Imposta il simbolo della valuta nella testata della tabella.
	    		textViewTableHeaderCurrency.setText(FlatAnalysisManager.getCurrencySymbol(activity, currencyCode));

			} else {
				// With no data, the header currency text keeps its previous value.
				items = new ArrayList<HashMap<String,Object>>();
			}

	    	EnergyTableListAdapter adapter = new EnergyTableListAdapter(listView.getContext(), items,
	                 R.layout.activity_analysis_energy_table_list_item,
	                 new String[] {"text"}, 
	                 new int[] {R.id.textViewText});

	    	listView.setAdapter(adapter);
		}
	}
	
	/**
	 * Does not refresh the list. The value is used from the next update or reset onward.
	 */
	public void setMaxRange(boolean maxRange){
		this.maxRange = maxRange;
	}

	@Override
	public void displayProgress(float percentage) {
		// non fa nulla
	}
}
