/*
 * Adds cash values to the base energy analysis using two flat tariffs, one for withdrawn energy
 * and one for produced energy. load reads both tariffs from the device configuration after the
 * base load. calculate runs the base calculation, reads the withdrawn and produced energy
 * properties and adds three FlatProperty results, and getListViewItems turns the base and flat
 * properties into display rows. The order of use is load or the setters, then calculate, then
 * getListViewItems.
 */
package it.resis.elios4you.data.economy.flat;

import android.content.Context;

import it.resis.elios4you.R;
import it.resis.elios4you.data.analysis.AnalysisManagerBase;
import it.resis.elios4you.data.analysis.GenericProperty;
import it.resis.elios4you.data.analysis.Property;
import it.resis.elios4you.framework.remotedevice.elios4you.Elios4youConfiguration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class FlatAnalysisManager extends AnalysisManagerBase {
	/**
	 * Both tariffs stay 0 until load or the setters set them.
	 */
	private float withdrawnFlatTariff;
	private float productionFlatTariff;
	
	public float getWithdrawnFlatTariff() {
		return withdrawnFlatTariff;
	}


	public void setWithdrawnFlatTariff( float withdrawnFlatTariff) {
		this.withdrawnFlatTariff = withdrawnFlatTariff;
	}


	public float getProductionFlatTariff() {
		return productionFlatTariff;
	}

	public void setProductionFlatTariff( float productionFlatTariff) {
		this.productionFlatTariff = productionFlatTariff;
	}

	@Override
	public void calculate() throws Exception {
		// The base calculation runs before the energy properties are read and the flat results are
		// added.
		super.calculate();
		// Each cash value is energy times its tariff, so 100 withdrawn at 0.2 gives 20.
		float withdrawnFlatValue = getProperty( GenericProperty.WITHDRAWN_ENERGY).getFloat() * withdrawnFlatTariff;
		float producedFlatValue = getProperty( GenericProperty.PRODUCED_ENERGY).getFloat() * productionFlatTariff;
		addProperty( new Property( FlatProperty.WITHDRAWN_CASH, withdrawnFlatValue));
		addProperty( new Property( FlatProperty.PRODUCED_CASH, producedFlatValue));
		// Gain is produced cash minus withdrawn cash: 300 produced at 0.1 gives 30, and with the
		// 20 above the gain is 10. It goes negative when withdrawal costs more.
		addProperty( new Property( FlatProperty.CASH_GAIN, producedFlatValue - withdrawnFlatValue));
	}

	@Override
	public void load( Elios4youConfiguration e4yc) {
		// Tariffs as ActivitySIPFlat stores them: withdrawn in F1, production in the first tariff.
		super.load( e4yc);
		// Both fields are overwritten on every load, replacing any values set through the setters.
		withdrawnFlatTariff = e4yc.getWithdrawnTariffF1();
		productionFlatTariff = e4yc.getProductionBillingFirstTariff();
	}

	@Override
	public List<HashMap<String, Object>> getListViewItems( Context context) {
		// Nine rows in a fixed order; only the produced and withdrawn rows carry a cash value.
		List<HashMap<String, Object>> list = new ArrayList<HashMap<String, Object>>();
		list.add( getItem(
				GenericProperty.PRODUCED, 
				(String)context.getText( R.string.activity_analysis_energy_table_panel_produced),
				getProperty( GenericProperty.PRODUCED_ENERGY).getFormattedValue(),
				getProperty( FlatProperty.PRODUCED_CASH).getFormattedValue(),
				true));
		// Energy-only rows pass an empty cash text, while the summary rows from ENERGY_CREDIT
		// onward pass null.
		list.add( getItem(
				GenericProperty.INTAKEN, 
				(String)context.getText( R.string.activity_analysis_energy_table_panel_intaked),
				getProperty( GenericProperty.INTAKEN_ENERGY).getFormattedValue(),
				"",
				true));
		list.add( getItem(
				GenericProperty.SELF_CONSUMED, 
				(String)context.getText( R.string.activity_analysis_energy_table_panel_selfconsumed),
				getProperty( GenericProperty.SELF_CONSUMED_ENERGY).getFormattedValue(),
				"",
				true));
		list.add( getItem(
				GenericProperty.WITHDRAWN, 
				(String)context.getText( R.string.activity_analysis_energy_table_panel_withdrawn),
				getProperty( GenericProperty.WITHDRAWN_ENERGY).getFormattedValue(),
				getProperty( FlatProperty.WITHDRAWN_CASH).getFormattedValue(),
				true));
		list.add( getItem(
				GenericProperty.CONSUMED_ENERGY, 
				(String)context.getText( R.string.activity_analysis_energy_table_panel_consumed),
				getProperty( GenericProperty.CONSUMED_ENERGY).getFormattedValue(),
				"",
				true));
		list.add( getItem(
				GenericProperty.ENERGY_CREDIT, 
				(String)context.getText( R.string.activity_analysis_energy_table_panel_energy_credit),
				getProperty( GenericProperty.ENERGY_CREDIT).getFormattedValue(),
				null,
				true));
		// Reads CASH_GAIN, which only calculate adds, so calculate has to run before this list is
		// built.
		list.add( getItem(
				FlatProperty.CASH_GAIN, 
				(String)context.getText( R.string.activity_analysis_energy_table_panel_money_gain),
				getProperty( FlatProperty.CASH_GAIN).getFormattedValue(),
				null,
				true));
		list.add( getItem(
				GenericProperty.SELF_CONSUMED_INDEX, 
				(String)context.getText( R.string.activity_analysis_energy_table_index3),
				getProperty( GenericProperty.SELF_CONSUMED_INDEX).getFormattedValue(),
				null,
				true));
		list.add( getItem(
				GenericProperty.EQUIVALENT_HOUR_GENERATED_ENERGY, 
				(String)context.getText( R.string.activity_analysis_energy_table_index4),
				getProperty( GenericProperty.EQUIVALENT_HOUR_GENERATED_ENERGY).getFormattedValue(),
				null,
				true));
		return list;
	}
	
}
