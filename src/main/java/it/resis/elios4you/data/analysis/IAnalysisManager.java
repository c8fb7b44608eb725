/*
 * Contract for a tariff-specific energy analyser: it is fed a device configuration and raw data
 * items, and from them it computes typed properties and list-view rows.
 */
package it.resis.elios4you.data.analysis;

import android.content.Context;

import it.resis.elios4you.framework.data.RawDataItem;
import it.resis.elios4you.framework.remotedevice.elios4you.Elios4youConfiguration;

import java.util.HashMap;
import java.util.List;

/**
 * Callers use it in this order: load, setRawDataItems, optionally setMaxRange, calculate, then
 * getProperty, contains or getListViewItems.
 */
public interface IAnalysisManager {
	
	public void load(Elios4youConfiguration configuration);

	public RawDataItem[] getRawDataItems();
	public void setRawDataItems(RawDataItem[] rawDataItems);
	
	public void setMaxRange(boolean maxRange);
	
	/**
	 * Declared to throw Exception, and every caller here wraps the whole load-to-read sequence in
	 * a single catch.
	 */
	public void calculate() throws Exception;
	
	public Property getProperty(PropertyType propertyType);
	public boolean contains(PropertyType propertyType);
	
	public List<HashMap<String, Object>> getListViewItems(Context applicationContext);

}
