/*
 * Computes summary figures for a series of device readings ordered in time. Most energy values are
 * the difference between the last and first readings. Results are stored in a map keyed by
 * property type, which calculate rebuilds on every run; subclasses can add or remove entries
 * afterwards. load must supply the installation's rated power before calculate, or the
 * equivalent-hours figure falls back to zero. Static helpers build display rows and map currency
 * codes and indexes to symbols.
 */
package it.resis.elios4you.data.analysis;

import android.content.Context;

import it.resis.elios4you.R;
import it.resis.elios4you.framework.data.RawDataItem;
import it.resis.elios4you.framework.remotedevice.elios4you.Elios4youConfiguration;

import java.util.HashMap;

/**
 * Abstract Base Analysis Manager
 */
public abstract class AnalysisManagerBase implements IAnalysisManager
{
	/**
	 * Stays 0 until load is called; a zero divisor then makes equivalent hours infinite or NaN,
	 * which calculate turns into 0.
	 */
	protected float solarInstallationRatedPower = 0;
	protected RawDataItem[] rawDataItems = null;
	/**
	 * Null until calculate or resetProperties runs, so contains, getProperty and removeProperty
	 * need a prior calculate.
	 */
	protected HashMap<PropertyType, Property> properties;
	/**
	 * When true, the accumulated energy values use the last reading's totals instead of the change
	 * across the series.
	 */
	private boolean maxRange;
	
	public RawDataItem[] getRawDataItems()
	{
		return rawDataItems;
	}

	public void setRawDataItems(RawDataItem[] items)
	{
		rawDataItems = items;
	}

	public boolean contains(PropertyType property)
	{
		return properties.containsKey(property);
	}
	
	/**
	 * Calculate base properties
	 */
	public void calculate() throws Exception
	{
		// A new map on every run lets calculate be called again without addProperty failing on
		// keys from the last run.
		resetProperties();
		
		//Energy consumed
		float consumedEnergy = (rawDataItems[rawDataItems.length - 1].consumedEnergyF1 - rawDataItems[0].consumedEnergyF1) +
							   (rawDataItems[rawDataItems.length - 1].consumedEnergyF2 - rawDataItems[0].consumedEnergyF2) +
							   (rawDataItems[rawDataItems.length - 1].consumedEnergyF3 - rawDataItems[0].consumedEnergyF3);
		addProperty(new Property(GenericProperty.CONSUMED_ENERGY, consumedEnergy));

		//Energy produced
		float producedEnergy = (rawDataItems[rawDataItems.length - 1].producedEnergy - rawDataItems[0].producedEnergy);
		addProperty(new Property(GenericProperty.PRODUCED_ENERGY, producedEnergy));
		
		//Energy intaken
		float intakedEnergy = (rawDataItems[rawDataItems.length - 1].soldEnergy - rawDataItems[0].soldEnergy);
		addProperty(new Property(GenericProperty.INTAKEN_ENERGY, intakedEnergy));
		
		//Energy withdrawn
		float withdrawnEnergy = (rawDataItems[rawDataItems.length - 1].withdrawnEnergyF1 - rawDataItems[0].withdrawnEnergyF1) +
				    		    (rawDataItems[rawDataItems.length - 1].withdrawnEnergyF2 - rawDataItems[0].withdrawnEnergyF2) +
				    		    (rawDataItems[rawDataItems.length - 1].withdrawnEnergyF3 - rawDataItems[0].withdrawnEnergyF3);
		addProperty(new Property(GenericProperty.WITHDRAWN_ENERGY, withdrawnEnergy));
		
		//Energy self-consumed
		float selfConsumedEnergy = producedEnergy - intakedEnergy;
		addProperty(new Property(GenericProperty.SELF_CONSUMED_ENERGY, selfConsumedEnergy));

		//Energy credit
		addProperty(new Property(GenericProperty.ENERGY_CREDIT, (intakedEnergy - withdrawnEnergy), "%.2f", null, " kWh"));
		
		//Autoconsumo
		float selfConsumedIndex = selfConsumedEnergy / consumedEnergy * 100.0f;
		if (Float.isNaN(selfConsumedIndex) || Float.isInfinite(selfConsumedIndex))
			selfConsumedIndex = 0.0f;
		addProperty(new Property(GenericProperty.SELF_CONSUMED_INDEX, selfConsumedIndex, "%.2f", null, " %"));
				
		//Produced power peak
		float producedPowerPeak = 0.0f;
		for (RawDataItem item : rawDataItems)
			producedPowerPeak = Math.max(producedPowerPeak, item.producedPower);
		addProperty(new Property(GenericProperty.PRODUCED_POWER_PEAK, producedPowerPeak, "%.2f", null, " kW"));

		//equivalent hours
		float equivalentHours = producedEnergy / solarInstallationRatedPower;
		if (Float.isNaN(equivalentHours) || Float.isInfinite(equivalentHours))
			equivalentHours = 0.0f;
		addProperty(new Property(GenericProperty.EQUIVALENT_HOUR_GENERATED_ENERGY, equivalentHours, "%.2f"));
		
		//Acc. energy
		float accEnergyPos, accEnergyNeg;
		// For example, totals of 100 at the first reading and 130 at the last give 130 with
		// maxRange set and 30 without it.
		if (maxRange)
		{
			accEnergyPos = rawDataItems[rawDataItems.length - 1].meteringEnergyPositive;
			accEnergyNeg = rawDataItems[rawDataItems.length - 1].meteringEnergyNegative;
		}
		else
		{
			accEnergyPos = rawDataItems[rawDataItems.length - 1].meteringEnergyPositive - rawDataItems[0].meteringEnergyPositive;
			accEnergyNeg = rawDataItems[rawDataItems.length - 1].meteringEnergyNegative - rawDataItems[0].meteringEnergyNegative;
		}
		addProperty(new Property(GenericProperty.ACC_POSITIVE_ENERGY, accEnergyPos, "%.2f", null, " kWh"));
		addProperty(new Property(GenericProperty.ACC_NEGATIVE_ENERGY, accEnergyNeg, "%.2f", null, " kWh"));
		
		//More to be added by each Analysis manager...
	}

	public void load(Elios4youConfiguration configuration)
	{
		solarInstallationRatedPower = configuration.getGenerationCapacity();		
	}
	
	protected void resetProperties()
	{
		properties = new HashMap<PropertyType, Property>(); 
	}
	
	protected void removeProperty(PropertyType key)
	{
		properties.remove(key);
	}

	/**
	 * Rejects duplicate keys so that a subclass cannot silently overwrite a base result; a
	 * subclass must call removeProperty before replacing one.
	 */
	protected void addProperty(Property property) throws Exception
	{
		if (properties.containsKey(property.getProperty()))
			throw new Exception("Key already exists");
		properties.put(property.getProperty(), property);
	}
	
	public Property getProperty(PropertyType key)
	{
		if (properties.containsKey(key))
			return properties.get(key);
		else
			return null;
	}

	/**
	 * Rows are typed "double" when a second value is given and "single" otherwise. highlight is
	 * stored as text, and a null Boolean becomes "null".
	 */
	public static HashMap<String, Object> getItem(PropertyType property, String title, String value, String value2, Boolean highlight)
	{
		HashMap<String, Object> item = new HashMap<String, Object>();
		item.put("key", property);
		item.put("text", title);
		item.put("value1", value);
		if (value2 != null)
		{
			item.put("value2", value2);
			item.put("type", "double");
		}
		else
			item.put("type", "single");
		item.put("highlight", String.valueOf(highlight));

		return item;
	}
	
	/**
	 * Unknown codes return an empty string; a null currency throws NullPointerException on equals.
	 */
	public static String getCurrencySymbol(Context context, String currency)
	{
		if (currency.equals("EUR"))
			return context.getString(R.string.CUR_EUR);
		else if (currency.equals("USD"))
			return context.getString(R.string.CUR_USD);
		else if (currency.equals("AUD"))
			return context.getString(R.string.CUR_AUD);
		else if (currency.equals("CAD"))
			return context.getString(R.string.CUR_CAD);
		else if (currency.equals("GBP"))
			return context.getString(R.string.CUR_GBP);
		else if (currency.equals("DKK"))
			return context.getString(R.string.CUR_DKK);
		else if (currency.equals("NOK"))
			return context.getString(R.string.CUR_NOK);
		else if (currency.equals("SEK"))
			return context.getString(R.string.CUR_SEK);
		else if (currency.equals("TRY"))
			return context.getString(R.string.CUR_TRY);
		else if (currency.equals("CZK"))
			return context.getString(R.string.CUR_CZK);
		else if (currency.equals("NZD"))
			return context.getString(R.string.CUR_NZD);
		else
			return "";
	}

	public void setMaxRange(boolean maxRange)
	{
		this.maxRange = maxRange;
	}
	
	/**
	 * Index 0 and any index outside 1 to 10 give EUR; for example, 4 gives GBP. The order matches
	 * the codes that getCurrencySymbol recognises.
	 */
	public static String getCurrencyByIndex(int currencyIndex)
	{
		switch (currencyIndex)
		{
		case 0:
		default:
			return "EUR";
		case 1:
			return "USD";
		case 2:
			return "AUD";
		case 3:
			return "CAD";
		case 4:
			return "GBP";
		case 5:
			return "DKK";
		case 6:
			return "NOK";
		case 7:
			return "SEK";
		case 8:
			return "TRY";
		case 9:
			return "CZK";
		case 10:
			return "NZD";
		}
	}
}
