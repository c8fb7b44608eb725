/*
 * Enumerates the outcomes a diagnostic check can report, pairing an OK and an ERROR constant for
 * each of four areas, each constant carrying a fixed integer code.
 */
package it.resis.elios4you.activities.diagnostic;

public enum DiagnosticUpdate
{
    WIFI_DATA_OK (0),
    WIFI_DATA_ERROR (1),

    SERVER_DATA_OK (2),
    SERVER_DATA_ERROR (3),

    FIRMWARE_DATA_OK (4),
    FIRMWARE_DATA_ERROR (5),

    ELIOS_DATA_OK (6),
    ELIOS_DATA_ERROR (7),
    ;

    /**
     * Codes run 0 to 7 in declaration order, and within each pair the OK code is even and the
     * ERROR code is the next odd number, e.g. SERVER_DATA_OK is 2 and SERVER_DATA_ERROR is 3.
     */
    private int code;
    //------------------------------------------------------------------------------
    // CONSTRUCTOR
    //------------------------------------------------------------------------------
    DiagnosticUpdate(int code)
    {
        this.code = code;
    }
    //------------------------------------------------------------------------------
    // PUBLIC METHODS
    //------------------------------------------------------------------------------
    public int getCode()
    {
        return code;
    }
}
