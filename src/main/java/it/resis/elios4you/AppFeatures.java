package it.resis.elios4you;

/**
 * Compile-time feature switches. They are static final constants, so changing one means a rebuild,
 * and every use sees the value fixed at build time.
 */
public class AppFeatures
{

    // Usa il wizard WiFi alternativo
    public static final boolean USE_ALTERNATIVE_WIFI_WIZARD = true;

    // Forza la riattivazione del WiFi in modalità diretta
    public static final boolean FORCE_WIFI_REACTIVATION_IN_DIRECT_MODE = true;

    // Forza il relé dello splash screen ad essere invisibile
    public static final boolean FORCE_RELAY_INVISIBLE = false;

    public static final boolean SIMULATE_VENDOR = false;
    public static final String SIMULATED_VENDOR_ID = "10";

    // Abilita l'esportazione del database
    public static final boolean CAN_EXPORT_DATABASE = true;

    // Abilita le evoluzioni sinottiche
    public static final boolean CAN_USE_SYNOPTIC_EVO = true;

    // Abilita il log su logcat
    public static final boolean LOG_CAT_ENABLED = false;

    // Abilita il navigatore del database
    public static final boolean CAN_EXPLORE_DB = false;
}
