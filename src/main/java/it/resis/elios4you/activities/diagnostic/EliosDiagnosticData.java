/*
 * Holds two public, mutable sample dates for a diagnostic report; both start as null and stay so
 * until a caller assigns them.
 */
package it.resis.elios4you.activities.diagnostic;

import java.util.Date;

public class EliosDiagnosticData
{
    public Date olderSampleDate;
    public Date newerSampleDate;
    //------------------------------------------------------------------------------
    // CONSTRUCTOR
    //------------------------------------------------------------------------------
    public EliosDiagnosticData()
    {
        olderSampleDate = null;
        newerSampleDate = null;
    }
}
