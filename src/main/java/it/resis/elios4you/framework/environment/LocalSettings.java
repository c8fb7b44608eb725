/*
 * Typed access to app state and user settings kept in one SharedPreferences object taken in the
 * constructor. Each public getter or setter binds a single KEY_ constant to one type and one
 * default. Most go through the private getBoolean/setBoolean, getInt/setInt and
 * getString/setString helpers; the withdrawn-alarm threshold calls the float methods directly.
 * Every read passes a default, so a missing key never fails, and every write commits at once.
 * Vendor.loadPreferences writes into the same store by key name and type, so a vendor file can
 * preset any of these keys, and a stored value wins over the default here.
 */
package it.resis.elios4you.framework.environment;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Impostazioni locali dell'applicazione, salvate nelle SharedPreferences di default (le stesse che
 * usano WiFiSettings, ConfigurationLoader e BackupAgent). Le chiavi KEY_* modificate dall'utente
 * sono quelle della schermata delle impostazioni dell'applicazione.
 */
public class LocalSettings
{
	// chiavi modificate dalla schermata delle impostazioni dell'applicazione
	public static final String KEY_EVO_VIEW_ENABLED = "evo_view_enabled";
	/**
	 * The string values are the names stored in the preferences file, so renaming one leaves any
	 * value saved under the old name unread and its getter falls back to the default.
	 */
	public static final String KEY_KEEP_SCREEN_ON = "keep_screen_on";
	public static final String KEY_MAXIMIZE_LUMINOSITY = "maximize_luminosity";
	public static final String KEY_CHECK_HW_COMPATIBILITY = "check_hw_compatibility";
	public static final String KEY_USB_LOG_ACTIVE = "usb_log_active";
	public static final String KEY_CONSUMPTION_BAR_PLUGS_VISIBLE = "consumption_bar_plugs_visible";
	public static final String KEY_CONSUMPTION_BAR_POWER_REDUCER_VISIBLE = "consumption_bar_power_reducer_visible";
	public static final String KEY_CONSUMPTION_BAR_RELAY_VISIBLE = "consumption_bar_relay_visible";
	public static final String KEY_DETAILED_POWER_REDUCER_VISIBLE = "detailed_power_reducer_visible";
	public static final String KEY_SHOW_PRODUCTION_AS_STORAGE = "show_production_as_storage";
	public static final String KEY_BATTERY_LOW_WARNING_ENABLED = "battery_low_warning_enabled";
	public static final String KEY_REDCAP_MENU_VISIBLE = "redcap_menu_visible";
	public static final String KEY_DEMO_MODE_ENABLED = "demo_mode_enabled";

	// chiavi di stato dell'applicazione
	public static final String KEY_DEVICE_CHECK_PASSED = "device_check_passed";
	public static final String KEY_INSTALLATION_WIZARD_COMPLETE = "installation_wizard_complete";
	public static final String KEY_CONNECTION_CONFIGURATION_NEED_IMPORT = "connection_configuration_need_import";
	public static final String KEY_DEMO_DATA_IMPORTED = "demo_data_imported";
	public static final String KEY_DEMO_DATA_VERSION = "demo_data_version";
	public static final String KEY_USER_REGISTRATION_COMPLETE = "user_registration_complete";
	public static final String KEY_USER_REGISTRATION_NAME = "user_registration_name";
	public static final String KEY_USER_REGISTRATION_MAIL = "user_registration_mail";
	public static final String KEY_USER_REGISTRATION_PHONE = "user_registration_phone";
	public static final String KEY_LAST_BACKUP_PASSWORD = "last_backup_password";
	public static final String KEY_HARDWARE_VENDOR_ID = "hardware_vendor_id";
	public static final String KEY_VENDOR_PREFERENCES_LOADED = "vendor_preferences_loaded";
	public static final String KEY_LAST_DISPLAYED_ADV_ID = "last_displayed_adv_id";
	public static final String KEY_ADV_DISPLAY_ACTIVE = "adv_display_active";
	public static final String KEY_AD_BANNER_ID_SHOWN = "ad_banner_id_shown";
	public static final String KEY_POWER_REDUCER_DESCRIPTION = "power_reducer_description";
	public static final String KEY_POWER_REDUCER_ICON = "power_reducer_icon";
	public static final String KEY_RELAY_DESCRIPTION = "relay_description";
	public static final String KEY_RELAY_ICON = "relay_icon";
	// seguita dall'id della presa, es. "redcap_plug_icon_3"
	public static final String KEY_REDCAP_PLUG_ICON = "redcap_plug_icon_";
	public static final String KEY_WITHDRAWN_ALARM_ENABLED = "withdrawn_alarm_enabled";
	public static final String KEY_WITHDRAWN_ALARM_THRESHOLD = "withdrawn_alarm_threshold";

	// icone predefinite: chiavi delle risorse raw "rc_item_<chiave>"
	private static final String DEFAULT_PLUG_ICON = "plug";
	private static final String DEFAULT_RELAY_ICON = "switch";

	/**
	 * Fetched once in the constructor and used by every accessor; Android returns the same default
	 * preferences object within a process, so separate LocalSettings instances see each other's
	 * writes.
	 */
	private SharedPreferences preferences;

	public LocalSettings(Context context)
	{
		preferences = PreferenceManager.getDefaultSharedPreferences(context);
	}

	// metodi di accesso ******************************************************************

	private boolean getBoolean(String key, boolean defaultValue)
	{
		// The default is returned only when the key is absent; a key stored with another type, for
		// example an Integer written by a vendor file, makes the read throw ClassCastException
		// instead.
		return preferences.getBoolean(key, defaultValue);
	}

	private void setBoolean(String key, boolean value)
	{
		// Each setter opens its own editor and commits one key synchronously, so the value is on
		// disk when the call returns, but two setters in a row are two separate writes, not one
		// atomic change.
		preferences.edit().putBoolean(key, value).commit();
	}

	private int getInt(String key, int defaultValue)
	{
		return preferences.getInt(key, defaultValue);
	}

	private void setInt(String key, int value)
	{
		preferences.edit().putInt(key, value).commit();
	}

	private String getString(String key, String defaultValue)
	{
		return preferences.getString(key, defaultValue);
	}

	private void setString(String key, String value)
	{
		// Passing null to putString removes the key, so a null value makes the matching getter
		// fall back to its default again: setRelayIcon(null) followed by getRelayIcon() gives
		// "switch".
		preferences.edit().putString(key, value).commit();
	}

	// stato dell'applicazione ************************************************************

	public boolean getDemoModeEnabled()
	{
		return getBoolean(KEY_DEMO_MODE_ENABLED, false);
	}

	public void setDemoModeEnabled(boolean value)
	{
		setBoolean(KEY_DEMO_MODE_ENABLED, value);
	}

	public boolean getDeviceCheckPassed()
	{
		return getBoolean(KEY_DEVICE_CHECK_PASSED, false);
	}

	public void setDeviceCheckPassed(boolean value)
	{
		setBoolean(KEY_DEVICE_CHECK_PASSED, value);
	}

	public boolean getInstallationWizardComplete()
	{
		return getBoolean(KEY_INSTALLATION_WIZARD_COMPLETE, false);
	}

	public void setInstallationWizardComplete(boolean value)
	{
		setBoolean(KEY_INSTALLATION_WIZARD_COMPLETE, value);
	}

	/**
	 * Vero finché la configurazione di connessione delle versioni precedenti (WiFiSettings) non è
	 * stata importata in ConnectionConfiguration; i wizard lo azzerano quando salvano la nuova.
	 */
	public boolean isConnectionConfigurationNeedImport()
	{
		return getBoolean(KEY_CONNECTION_CONFIGURATION_NEED_IMPORT, true);
	}

	public void setConnectionConfigurationNeedImport(boolean value)
	{
		setBoolean(KEY_CONNECTION_CONFIGURATION_NEED_IMPORT, value);
	}

	public boolean getDemoDataImported()
	{
		return getBoolean(KEY_DEMO_DATA_IMPORTED, false);
	}

	public void setDemoDataImported(boolean value)
	{
		setBoolean(KEY_DEMO_DATA_IMPORTED, value);
	}

	public int getDemoDataVersion()
	{
		return getInt(KEY_DEMO_DATA_VERSION, 0);
	}

	public void setDemoDataVersion(int value)
	{
		setInt(KEY_DEMO_DATA_VERSION, value);
	}

	public String getHardwareVendorId()
	{
		// Returns "00" while nothing has been stored under this key.
		return getString(KEY_HARDWARE_VENDOR_ID, "00");
	}

	public void setHardwareVendorId(String value)
	{
		setString(KEY_HARDWARE_VENDOR_ID, value);
	}

	/**
	 * Id del fornitore le cui preferenze sono già state caricate, "" se nessuno.
	 */
	public String getVendorPreferencesLoaded()
	{
		return getString(KEY_VENDOR_PREFERENCES_LOADED, "");
	}

	public void setVendorPreferencesLoaded(String value)
	{
		setString(KEY_VENDOR_PREFERENCES_LOADED, value);
	}

	// registrazione utente ***************************************************************

	public boolean getUserRegistrationComplete()
	{
		return getBoolean(KEY_USER_REGISTRATION_COMPLETE, false);
	}

	public void setUserRegistrationComplete(boolean value)
	{
		setBoolean(KEY_USER_REGISTRATION_COMPLETE, value);
	}

	public String getUserRegistrationName()
	{
		return getString(KEY_USER_REGISTRATION_NAME, "");
	}

	public void setUserRegistrationName(String value)
	{
		setString(KEY_USER_REGISTRATION_NAME, value);
	}

	public String getUserRegistrationMail()
	{
		return getString(KEY_USER_REGISTRATION_MAIL, "");
	}

	public void setUserRegistrationMail(String value)
	{
		setString(KEY_USER_REGISTRATION_MAIL, value);
	}

	public String getUserRegistrationPhone()
	{
		return getString(KEY_USER_REGISTRATION_PHONE, "");
	}

	public void setUserRegistrationPhone(String value)
	{
		setString(KEY_USER_REGISTRATION_PHONE, value);
	}

	public String getLastBackupPassword()
	{
		return getString(KEY_LAST_BACKUP_PASSWORD, "");
	}

	public void setLastBackupPassword(String value)
	{
		setString(KEY_LAST_BACKUP_PASSWORD, value);
	}

	// pubblicità ************************************************************************

	public int getLastDisplayedAdvId()
	{
		return getInt(KEY_LAST_DISPLAYED_ADV_ID, 0);
	}

	public void setLastDisplayedAdvId(int value)
	{
		setInt(KEY_LAST_DISPLAYED_ADV_ID, value);
	}

	public boolean isAdvDisplayActive()
	{
		return getBoolean(KEY_ADV_DISPLAY_ACTIVE, false);
	}

	public void setAdvDisplayActive(boolean value)
	{
		setBoolean(KEY_ADV_DISPLAY_ACTIVE, value);
	}

	public int getAdBannerIdShown()
	{
		return getInt(KEY_AD_BANNER_ID_SHOWN, 0);
	}

	public void setAdBannerIdShown(int value)
	{
		setInt(KEY_AD_BANNER_ID_SHOWN, value);
	}

	// impostazioni dell'applicazione ****************************************************

	public boolean getEvoViewEnabled()
	{
		// This is one of the keys a vendor file can preset; the Vendor example stores
		// evo_view_enabled as a Boolean, which matches the getBoolean read here.
		return getBoolean(KEY_EVO_VIEW_ENABLED, false);
	}

	public void setEvoViewEnabled(boolean value)
	{
		setBoolean(KEY_EVO_VIEW_ENABLED, value);
	}

	public boolean getKeepScreenOn()
	{
		// From here to isBatteryLowWarningEnabled the class offers only getters, so these keys
		// change only through other writers of the same preferences, such as
		// Vendor.loadPreferences.
		return getBoolean(KEY_KEEP_SCREEN_ON, false);
	}

	public boolean getMaximizeLuminosity()
	{
		return getBoolean(KEY_MAXIMIZE_LUMINOSITY, false);
	}

	public boolean getCheckHWCompatibility()
	{
		// Defaults to true, like the three consumption bar flags and the battery warning, so the
		// feature stays on until the key is stored as false.
		return getBoolean(KEY_CHECK_HW_COMPATIBILITY, true);
	}

	public boolean getUsbLogActive()
	{
		return getBoolean(KEY_USB_LOG_ACTIVE, false);
	}

	public boolean getConsumptionBarPlugsVisible()
	{
		return getBoolean(KEY_CONSUMPTION_BAR_PLUGS_VISIBLE, true);
	}

	public boolean getConsumptionBarPowerReducerVisible()
	{
		return getBoolean(KEY_CONSUMPTION_BAR_POWER_REDUCER_VISIBLE, true);
	}

	public boolean getConsumptionBarRelayVisible()
	{
		return getBoolean(KEY_CONSUMPTION_BAR_RELAY_VISIBLE, true);
	}

	public boolean getDetailedPowerReducerVisible()
	{
		return getBoolean(KEY_DETAILED_POWER_REDUCER_VISIBLE, false);
	}

	public boolean getShowProductionAsStorage()
	{
		return getBoolean(KEY_SHOW_PRODUCTION_AS_STORAGE, false);
	}

	public boolean isBatteryLowWarningEnabled()
	{
		return getBoolean(KEY_BATTERY_LOW_WARNING_ENABLED, true);
	}

	public boolean getRedCapMenuVisible()
	{
		return getBoolean(KEY_REDCAP_MENU_VISIBLE, false);
	}

	public void setRedCapMenuVisible(boolean value)
	{
		setBoolean(KEY_REDCAP_MENU_VISIBLE, value);
	}

	// carichi: descrizioni e icone (null = descrizione predefinita) **********************

	public String getPowerReducerDescription()
	{
		return getString(KEY_POWER_REDUCER_DESCRIPTION, null);
	}

	public void setPowerReducerDescription(String value)
	{
		setString(KEY_POWER_REDUCER_DESCRIPTION, value);
	}

	public String getPowerReducerIcon()
	{
		// Falls back to DEFAULT_PLUG_ICON, the same default every RedCap plug uses.
		return getString(KEY_POWER_REDUCER_ICON, DEFAULT_PLUG_ICON);
	}

	public void setPowerReducerIcon(String value)
	{
		setString(KEY_POWER_REDUCER_ICON, value);
	}

	public String getRelayDescription()
	{
		return getString(KEY_RELAY_DESCRIPTION, null);
	}

	public void setRelayDescription(String value)
	{
		setString(KEY_RELAY_DESCRIPTION, value);
	}

	public String getRelayIcon()
	{
		return getString(KEY_RELAY_ICON, DEFAULT_RELAY_ICON);
	}

	public void setRelayIcon(String value)
	{
		setString(KEY_RELAY_ICON, value);
	}

	public String getRedCapPlugIcon(int plugId)
	{
		// The key is the prefix followed by the decimal plugId, so plug 12 reads
		// "redcap_plug_icon_12"; each plug has its own entry, and an unset one falls back to
		// DEFAULT_PLUG_ICON.
		return getString(KEY_REDCAP_PLUG_ICON + plugId, DEFAULT_PLUG_ICON);
	}

	public void setRedCapPlugIcon(int plugId, String value)
	{
		// Writes under the same composed key the getter reads, so the plugId must match exactly; a
		// negative id simply yields a key such as "redcap_plug_icon_-1".
		setString(KEY_REDCAP_PLUG_ICON + plugId, value);
	}

	// allarme potenza prelevata **********************************************************

	public boolean isWithdrawnAlarmEnabled()
	{
		return getBoolean(KEY_WITHDRAWN_ALARM_ENABLED, false);
	}

	public void setWithdrawnAlarmEnabled(boolean value)
	{
		setBoolean(KEY_WITHDRAWN_ALARM_ENABLED, value);
	}

	/**
	 * Soglia in kW.
	 */
	public float getWithdrawnAlarmThreshold()
	{
		// Read directly from preferences because the private helpers cover only boolean, int and
		// String; 0f is returned while no threshold is stored.
		return preferences.getFloat(KEY_WITHDRAWN_ALARM_THRESHOLD, 0f);
	}

	public void setWithdrawnAlarmThreshold(float value)
	{
		// Commits like the other setters. The value must stay a float: an Integer stored under
		// this key would make getFloat throw, and Vendor.loadPreferences can only write String,
		// Integer or Boolean.
		preferences.edit().putFloat(KEY_WITHDRAWN_ALARM_THRESHOLD, value).commit();
	}
}
