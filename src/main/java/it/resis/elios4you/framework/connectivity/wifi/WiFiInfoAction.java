/*
 * Wi-Fi notification actions, each tied to a fixed numeric code from 1 to 6 that getCode exposes
 * and getActionName turns back into the constant's name as text.
 */
package it.resis.elios4you.framework.connectivity.wifi;

public enum WiFiInfoAction {
    WIFI_CHANGING(1),
    WIFI_ACTIVATION_OK(2),
    WIFI_ACTIVATION_ERROR(3),
    WIFI_WRONG_ACTIVE_NETWORK(4),
    WIFI_DISABLED(5),
    WIFI_NETWORK_NOT_CONFIGURED(6);

    private int code = 0;

    WiFiInfoAction(int code) {
        this.code = code;
    }

    public int getCode() {
        return this.code;
    }

    /**
     * Maps the code back to text through a switch, so for each constant the result matches its
     * declared name; any code outside 1 to 6 gives an empty string.
     */
    public String getActionName() {
        switch (this.code) {
            case 1:
                return "WIFI_CHANGING";
            case 2:
                return "WIFI_ACTIVATION_OK";
            case 3:
                return "WIFI_ACTIVATION_ERROR";
            case 4:
                return "WIFI_WRONG_ACTIVE_NETWORK";
            case 5:
                return "WIFI_DISABLED";
            case 6:
                return "WIFI_NETWORK_NOT_CONFIGURED";
            default:
                return "";
        }
    }
}
