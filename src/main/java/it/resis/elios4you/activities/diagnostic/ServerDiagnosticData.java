/*
 * Collects connection state and error counters for a server diagnostic as public mutable fields,
 * which the constructor resets to false, null and zero.
 */
package it.resis.elios4you.activities.diagnostic;

import java.util.Date;

public class ServerDiagnosticData
{
    public boolean connectionInitialized;
    public Date lastConnectionAttemp;
    /**
     * The three counters start at zero, and nothing here increments or bounds them.
     */
    public int checkPointErrorCount;
    public int dnsErrorCount;
    public int connectionErrorCount;
    //------------------------------------------------------------------------------
    // CONSTRUCTOR
    //------------------------------------------------------------------------------
    public ServerDiagnosticData()
    {
        connectionInitialized = false;
        lastConnectionAttemp = null;
        checkPointErrorCount = 0;
        dnsErrorCount = 0;
        connectionErrorCount = 0;
    }
}
