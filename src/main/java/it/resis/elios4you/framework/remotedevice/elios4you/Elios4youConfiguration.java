package it.resis.elios4you.framework.remotedevice.elios4you;

import android.annotation.SuppressLint;

import it.resis.elios4you.framework.devices.ConfigurationException;
import it.resis.elios4you.framework.devices.DynamicConfiguration;
import it.resis.elios4you.framework.devices.IDynamicConfiguration;
import it.resis.elios4you.framework.devices.Parameter;

import java.util.HashMap;
import java.util.Locale;
import java.util.Set;

/**
 * Dynamic configuration for the Elios4you devices
 */
@SuppressLint("DefaultLocale")
public class Elios4youConfiguration extends DynamicConfiguration {

	public static final String TAG = "E4UConfiguration";
	/**
	 * Volatile so a flag written by read() or invalidate() on one thread is seen by isUpdated() on
	 * another.
	 */
	private volatile boolean updated;

	public Elios4youConfiguration() {
		super();
		updated = false;
		// The table must exist before loadDefaults() fills it. Every key put there is readable
		// before the first read() from the device.
		parameters = new HashMap<String, Parameter>();
		loadDefaults();
	}

	public static enum ProductionBillingType {
		SINGLE, DOUBLE, NONE
	}

	/* Supported Languages and Countries Definitions */

	public static final int COUNTRY_ITALY = 0;
	public static final int COUNTRY_UK = 1;
	/**
	 * There is no country code 2. getCountryByAndroidLanguage() and loadDemoValues() use only 0, 1
	 * and 3.
	 */
	public static final int COUNTRY_FLAT = 3;
	public static String[] timeZones = { "Europe/Berlin", "Europe/Paris" };

	/**
	 * @return the languageId
	 */
	public int getLanguageId() {
		return parameters.get("LANG").getValueAsInt();
	}

	/**
	 * @param languageId
	 *            Numeric identifier for the user interface language of the
	 *            panel display:
	 *            <ul>
	 *            <li>0 for Italian</li>
	 *            <li>1 for English</li>
	 *            <li>2 for German</li>
	 *            <li>3 for French</li>
	 *            </ul>
	 */
	public void setLanguageId(int languageId) {
		parameters.get("LANG").setValue(languageId);
	}

	/**
	 * @return the currency
	 */
	public int getCurrency() {
		try {
			// Any failure yields 0 instead of an exception, including a missing "CUR" entry or a
			// non-numeric value.
			return Integer.valueOf(parameters.get("CUR").getValue());
		} catch (Exception ex) {
			return 0;
		}

	}

	/**
	 * @param currency
	 *            the currency to set
	 */
	public void setCurrency(int currency) {
		try {
			parameters.get("CUR").setValue(currency);
		} catch (Exception exception) {

		}

	}

	/**
	 * @return the country
	 */
	public int getCountry() {
		return parameters.get("HOL").getValueAsInt();
	}

	/**
	 * @param countryCode
	 *            The numeric code identifying the country, stored in the
	 *            "HOL" parameter.
	 */
	public void setCountry(int countryCode) {
		parameters.get("HOL").setValue(countryCode);
	}

	/**
	 * @return the timeZoneOffset
	 */
	public String getTimeZoneOffset() {
		return parameters.get("TZO").getValue();
	}

	/**
	 * @param offset
	 *            The offset from the UTC
	 */
	public void setTimeZoneOffset(int offset) {
		parameters.get("TZO").setValue(offset);
	}

	public String getTimeZoneId() {
		return parameters.get("ZONE").getValue();
	}

	/**
	 * @param name
	 *            The time-zone name
	 */
	public void setTimeZoneId(String name) {
		parameters.get("ZONE").setValue(name);
	}

	/**
	 * @return the generationCapacity
	 */
	public float getGenerationCapacity() {
		return parameters.get("NOM").getValueAsFloat();
	}

	/**
	 * @param generationCapacity
	 *            the generationCapacity to set
	 */
	public void setGenerationCapacity(float generationCapacity) {
		parameters.get("NOM").setValue(generationCapacity);
	}

	/**
	 * @return the exchangePower
	 */
	public float getExchangePower() {
		return parameters.get("SPWR").getValueAsFloat();
	}

	/**
	 * @param exchangePower
	 *            the exchangePower to set
	 */
	public void setExchangePower(float exchangePower) {
		parameters.get("SPWR").setValue(exchangePower);
	}

	/**
	 * @return the calculationSystem
	 */
	public ProductionBillingType getProductionBillingType() {
		// 0 maps to SINGLE, 1 to DOUBLE and every other value to NONE. The setter stores 2 for
		// NONE, so a set followed by a get returns the same type.
		switch (parameters.get("BIL").getValueAsInt()) {
		case 0:
			return Elios4youConfiguration.ProductionBillingType.SINGLE;
		case 1:
			return Elios4youConfiguration.ProductionBillingType.DOUBLE;
		default:
			return Elios4youConfiguration.ProductionBillingType.NONE;
		}
	}

	/**
	 * @param calculationSystem
	 *            the calculationSystem to set
	 */
	public void setProductionBillingType(ProductionBillingType calculationSystem) {
		// A null argument throws NullPointerException from the switch. Anything other than DOUBLE
		// or NONE stores 0, which reads back as SINGLE.
		switch (calculationSystem) {
		case DOUBLE:
			parameters.get("BIL").setValue(1);
			break;
		case NONE:
			parameters.get("BIL").setValue(2);
			break;
		default:
			parameters.get("BIL").setValue(0);
			break;
		}

	}

	/**
	 * @return the primaryTariff
	 */
	public float getProductionBillingFirstTariff() {
		return parameters.get("PRI").getValueAsFloat();
	}

	/**
	 * @param primaryTariff
	 *            the primaryTariff to set
	 */
	public void setProductionBillingFirstTariff(float primaryTariff) {
		parameters.get("PRI").setValue(primaryTariff);
	}

	/**
	 * @return the secondaryTariff
	 */
	public float getProductionBillingSecondTariff() {
		return parameters.get("PRA").getValueAsFloat();
	}

	/**
	 * @param secondaryTariff
	 *            the secondaryTariff to set
	 */
	public void setProductionBillingSecondTariff(float secondaryTariff) {
		parameters.get("PRA").setValue(secondaryTariff);
	}

	/**
	 * @return the tariffType
	 */
	public int getWithdrawnTariffType() {
		return parameters.get("VTT").getValueAsInt();
	}

	/**
	 * @param tariffType
	 *            the tariffType to set
	 */
	public void setWithdrawnTariffType(int tariffType) {
		parameters.get("VTT").setValue(tariffType);
	}

	/**
	 * @return the withdrawnTariffF1
	 */
	public float getWithdrawnTariffF1() {
		return parameters.get("PF1").getValueAsFloat();
	}

	/**
	 * @param withdrawnTariffF1
	 *            the withdrawnTariffF1 to set
	 */
	public void setWithdrawnTariffF1(float withdrawnTariffF1) {
		parameters.get("PF1").setValue(withdrawnTariffF1);
	}

	/**
	 * @return the withdrawnTariffF23
	 */
	public float getWithdrawnTariffF23() {
		return parameters.get("PF23").getValueAsFloat();
	}

	/**
	 * @param withdrawnTariffF23
	 *            the withdrawnTariffF23 to set
	 */
	public void setWithdrawnTariffF23(float withdrawnTariffF23) {
		parameters.get("PF23").setValue(withdrawnTariffF23);
	}

	/**
	 * @return the timeSlots
	 */
	public long getTimeSlots(int slot) {
		// The key is "TS" followed by the slot number, so slot 2 reads "TS2". Only TS1 to TS4 are
		// loaded by default; any other slot finds no entry and throws.
		return parameters.get("TS" + String.valueOf(slot)).getValueAsLong();
	}

	/**
	 * @param timeSlots
	 *            the timeSlots to set
	 */
	public void setTimeSlots(int slot, long timeSlots) {
		parameters.get("TS" + String.valueOf(slot)).setValue(timeSlots);
	}

	/**
	 * @return the timeSlots1
	 */
	public long getTimeSlots1() {
		return parameters.get("TS1").getValueAsLong();
	}

	/**
	 * @param timeSlots1
	 *            the timeSlots1 to set
	 */
	public void setTimeSlots1(long timeSlots1) {
		parameters.get("TS1").setValue(timeSlots1);
	}

	/**
	 * @return the timeSlots2
	 */
	public long getTimeSlots2() {
		return parameters.get("TS2").getValueAsLong();
	}

	/**
	 * @param timeSlots2
	 *            the timeSlots2 to set
	 */
	public void setTimeSlots2(long timeSlots2) {
		parameters.get("TS2").setValue(timeSlots2);
	}

	/**
	 * @return the timeSlots3
	 */
	public long getTimeSlots3() {
		return parameters.get("TS3").getValueAsLong();
	}

	/**
	 * @param timeSlots3
	 *            the timeSlots3 to set
	 */
	public void setTimeSlots3(long timeSlots3) {
		parameters.get("TS3").setValue(timeSlots3);
	}

	/**
	 * @return the timeSlots4
	 */
	public long getTimeSlots4() {
		return parameters.get("TS4").getValueAsLong();
	}

	/**
	 * @param timeSlots4
	 *            the timeSlots4 to set
	 */
	public void setTimeSlots4(long timeSlots4) {
		parameters.get("TS4").setValue(timeSlots4);
	}

	/**
	 * @return the alarm1Name
	 */
	public String getAlarm1Name() {
		return parameters.get("ALR1").getValue();
	}

	/**
	 * @param alarm1Name
	 *            the alarm1Name to set
	 */
	public void setAlarm1Name(String alarm1Name) {
		parameters.get("ALR1").setValue(alarm1Name);
	}

	/**
	 * @return the alarm2Name
	 */
	public String getAlarm2Name() {
		return parameters.get("ALR2").getValue();
	}

	/**
	 * @param alarm2Name
	 *            the alarm2Name to set
	 */
	public void setAlarm2Name(String alarm2Name) {
		parameters.get("ALR2").setValue(alarm2Name);
	}

	public String getRelayBalanceServerAddress() {
		return parameters.get("BAL").getValue();
	}

	public void setRelayBalanceServerAddress(String url) {
		parameters.get("BAL").setValue(url);
	}

	public String getRelayBalanceServerPort() {
		return parameters.get("BPORT").getValue();
	}

	public void setRelayBalanceServerPort(String port) {
		parameters.get("BPORT").setValue(port);
	}

	public int getPwmMode() {
		try {
			// Returns -1 when "PWM_MOD" is absent or cannot be read as an int. It is not among the
			// defaults, so it stays -1 until read() or copyFrom() adds it.
			return parameters.get("PWM_MOD").getValueAsInt();
		} catch (Exception ex) {
			return -1;
		}
	}

	/**
	 * Loads a fixed set of keys. Getters for keys not put here rely on read() or copyFrom() to add
	 * them.
	 */
	private void loadDefaults() {
		/* Load default configuration values into parameters */
		parameters.put("LANG", new Parameter("LANG", 0));
		parameters.put("HOL", new Parameter("HOL", 0));
		parameters.put("ZONE", new Parameter("ZONE", "Europe/Rome"));
		parameters.put("NOM", new Parameter("NOM", 3)); // rated power
		parameters.put("SPWR", new Parameter("SPWR", 3)); // exchange power
		parameters.put("BIL", new Parameter("BIL", 0));
		parameters.put("PRI", new Parameter("PRI", 0));
		parameters.put("PRA", new Parameter("PRA", 0));
		parameters.put("VTT", new Parameter("VTT", 0));
		parameters.put("PF1", new Parameter("PF1", 0));
		parameters.put("PF23", new Parameter("PF23", 0));
		parameters.put("TS1", new Parameter("TS1", 0)); // time slot boundaries
		parameters.put("TS2", new Parameter("TS2", 0));
		parameters.put("TS3", new Parameter("TS3", 0));
		parameters.put("TS4", new Parameter("TS4", 0));
		parameters.put("ALR1", new Parameter("ALR1", "Alarm1"));
		parameters.put("ALR2", new Parameter("ALR2", "Alarm2"));
		parameters.put("BAL", new Parameter("BAL", "relay-server.example")); // relay host
		parameters.put("BPORT", new Parameter("BPORT", 1433)); // relay port
	}

	/**
	 * Each entry is replaced with a new Parameter object, so a reference kept to an earlier
	 * Parameter no longer reflects the table.
	 */
	public void loadDemoValues(int countryCode) {
		/* Change some values depending on the country demo mode */
		switch (countryCode) {
		// COUNTRY_ITALY and COUNTRY_UK get their own values. Any other code falls
		// back to COUNTRY_FLAT with the English labels.
		case COUNTRY_ITALY:
			parameters.put("HOL", new Parameter("HOL", COUNTRY_ITALY));
			parameters.put("ZONE", new Parameter("ZONE", "Europe/Rome"));
			parameters.put("ALR1", new Parameter("ALR1", "Allarme esterno 1"));
			parameters.put("ALR2", new Parameter("ALR2", "Allarme esterno 2"));
			break;
		case COUNTRY_UK:
			parameters.put("HOL", new Parameter("HOL", COUNTRY_UK));
			parameters.put("ZONE", new Parameter("ZONE", "Europe/London"));
			parameters.put("ALR1", new Parameter("ALR1", "Ext. alarm 1"));
			parameters.put("ALR2", new Parameter("ALR2", "Ext. alarm 2"));
			break;
		default:
			parameters.put("HOL", new Parameter("HOL", COUNTRY_FLAT));
			parameters.put("ZONE", new Parameter("ZONE", "Europe/London"));
			parameters.put("ALR1", new Parameter("ALR1", "Ext. alarm 1"));
			parameters.put("ALR2", new Parameter("ALR2", "Ext. alarm 2"));
			break;
		}

		// The language follows the system locale, not the chosen country, so a country 0 demo can
		// still end up with language 1.
		parameters.put("LANG", new Parameter("LANG", getLanguageIdByAndroidLanguage()));

		parameters.put("NOM", new Parameter("NOM", 3)); // rated power
		parameters.put("SPWR", new Parameter("SPWR", 3)); // exchange power
		// Energy counters calculation
		parameters.put("BIL", new Parameter("BIL", 0));
		// Tariffs
		parameters.put("PRI", new Parameter("PRI", .208f));
		parameters.put("PRA", new Parameter("PRA", .126f));
		parameters.put("VTT", new Parameter("VTT", 0));
		parameters.put("PF1", new Parameter("PF1", .22f));
		parameters.put("PF23", new Parameter("PF23", .12f));
		// Time slots
		parameters.put("TS1", new Parameter("TS1", 37926));
		parameters.put("TS2", new Parameter("TS2", 13230));
		parameters.put("TS3", new Parameter("TS3", 0));
		parameters.put("TS4", new Parameter("TS4", 0));
		// Balancing
		parameters.put("BAL", new Parameter("BAL", "relay-server.example"));
		parameters.put("BPORT", new Parameter("BPORT", 1433));
	}

	@Override
	public void clearModificationFlag() {
		for (Parameter parameter : parameters.values()) {
			parameter.clearModificationFlag();
		}

	}

	@Override
	public void read(boolean force) throws ConfigurationException {
		// The flag is cleared first, so a read that throws leaves isUpdated() false.
		this.invalidate();
		read();
	}

	@Override
	public void read() throws ConfigurationException {
		if (reader != null) {
			/* Load the parameters from the device into the parameters table */
			Parameter[] array = reader.readAll();
			for (Parameter parameter : array) {
				parameters.put(parameter.getName(), parameter);
			}
			// Set only after every returned entry has been stored.
			updated = true;
		} else {
			throw new ConfigurationException("Configuration reader is null");
		}

	}

	@Override
	public int write(boolean onlyModified) throws ConfigurationException {
		if (writer != null) {
			/* Write parameters into the device */
			return writer.write(parameters.values().toArray(new Parameter[0]), onlyModified);
		} else {
			throw new ConfigurationException("Configuration writer is null");
		}
	}

	@Override
	public void write() throws ConfigurationException {
		// This sends every parameter, modified or not, and the writer's return value is discarded.
		write(false);
	}

	/**
	 * @return The language configured in the system [*]
	 *         <p>
	 *         [*] Language code is of 2 character it is: "it","en",...
	 */
	public static String getLanguageByAndroidLanguage() {
		// getDisplayLanguage() names the language in the locale's own language, so an Italian
		// locale gives "italiano". Any unmatched language falls back to English.
		String language = Locale.getDefault().getDisplayLanguage();
		if (language.toLowerCase().equals("italiano"))
			return "it";
		else if (language.toLowerCase().equals("english"))
			return "en";
		else if (language.toLowerCase().equals("deutsch"))
			return "de";
		else if (language.toLowerCase().equals("fran\u00e7ais"))
			return "fr";
		return "en";
	}

	/**
	 * @return The numeric language id matching the system language
	 *         (0 Italian, 1 English, 2 German, 3 French; English otherwise)
	 */
	public static int getLanguageIdByAndroidLanguage() {
		// Uses the same matching as getLanguageByAndroidLanguage() but returns the ids accepted by
		// setLanguageId(), so keep the two in step.
		String language = Locale.getDefault().getDisplayLanguage();
		if (language.toLowerCase().equals("italiano"))
			return 0;
		else if (language.toLowerCase().equals("english"))
			return 1;
		else if (language.toLowerCase().equals("deutsch"))
			return 2;
		else if (language.toLowerCase().equals("fran\u00e7ais"))
			return 3;
		return 1;
	}

	/**
	 * @return The country code matching the system language
	 *         (COUNTRY_ITALY, COUNTRY_UK, otherwise COUNTRY_FLAT)
	 */
	public static int getCountryByAndroidLanguage() {
		// Only Italian and English map to a specific country. Every other language, German and
		// French included, gives COUNTRY_FLAT.
		String language = Locale.getDefault().getDisplayLanguage();
		if (language.toLowerCase().equals("italiano"))
			return COUNTRY_ITALY;
		else if (language.toLowerCase().equals("english"))
			return COUNTRY_UK;
		else
			return COUNTRY_FLAT;
	}

	@Override
	public boolean isUpdated() {
		return updated;
	}

	@Override
	public void copyFrom(IDynamicConfiguration source) {
		// Entries missing from the source keep their current values, and the updated flag is not
		// changed.
		for (Parameter parameter : source.getAllParameters())
			parameters.put(parameter.getName(), parameter);

		// After this, read() and write() go through the source's reader and writer, and they throw
		// if those are null.
		setWriter(source.getWriter());
		setReader(source.getReader());
	}

	@Override
	public void invalidate() {
		updated = false;
	}

	@Override
	public String toString() {
		String result = "";
		if (parameters != null) {
			// Order follows the HashMap and is unspecified. Each entry becomes one "name=value"
			// line, and a null table gives an empty string.
			Set<String> keys = parameters.keySet();
			for (String key : keys) {
				Parameter parameter = parameters.get(key);
				result += parameter.getName() + "=" + parameter.getValue() + "\n";
			}
		}
		return result;

	}
}
