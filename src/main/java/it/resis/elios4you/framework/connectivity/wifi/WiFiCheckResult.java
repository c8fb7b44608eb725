/*
 * Enumerates nine outcomes a Wi-Fi check can report, such as disabled, already connected,
 * connected or demo mode.
 */
package it.resis.elios4you.framework.connectivity.wifi;

public enum WiFiCheckResult {
    WIFI_ERROR,
    WIFI_DISABLED,
    WIFI_WIZARD_ACTIVATED,
    WIFI_ALREADY_CONNECTED,
    WIFI_CONNECTED,
    WIFI_NETWORK_NOT_VISIBLE,
    WIFI_NETWORK_NOT_CONFIGURED,
    WIFI_WRONG_ACTIVE,
    WIFI_DEMO_MODE
}
