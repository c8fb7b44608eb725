/*
 * Holds a device's reported server connection status: whether the connection initialized, when it
 * was last attempted, and three error counters. The constructor sets neutral values.
 * parseCommandResponseLine then overwrites whichever fields appear as KEY=value lines in a reply,
 * and fields not present keep their previous values.
 */
package it.resis.elios4you.framework.remotedevice.elios4you;

import java.util.Date;

public class ServerConnectionInfo
{
    public boolean connectionInitialized;
    public Date lastConnectionAttemp;
    public int checkPointErrorCount;
    public int dnsErrorCount;
    public int connectionErrorCount;

    public ServerConnectionInfo()
    {
        super();

        this.connectionInitialized = false;
        this.lastConnectionAttemp = null;
        this.checkPointErrorCount = 0;
        this.dnsErrorCount = 0;
        this.connectionErrorCount = 0;
    }

    public void parseCommandResponseLine(String[] response)
    {
        try
        {
            for (String line : response)
            {
                if(line.startsWith("INIT="))
                {
                    // Only the exact text OK counts as initialized; any other value sets false.
                    this.connectionInitialized = line.replace("INIT=", "").equals("OK");
                }
                else if(line.startsWith("LASTLOG="))
                {
                    String strTime = line.replace("LASTLOG=", "");

                    this.lastConnectionAttemp = new Date();
                    // The reply gives seconds since the epoch and Date expects milliseconds, so 60
                    // becomes 60000.
                    this.lastConnectionAttemp.setTime(Long.parseLong(strTime) * 1000);
                }
                else if(line.startsWith("CPERR="))
                {
                    this.checkPointErrorCount = Integer.parseInt(line.replace("CPERR=", ""));
                }
                else if(line.startsWith("DNSERR="))
                {
                    this.dnsErrorCount = Integer.parseInt(line.replace("DNSERR=", ""));
                }
                else if(line.startsWith("CONNERR="))
                {
                    this.connectionErrorCount = Integer.parseInt(line.replace("CONNERR=", ""));
                }
            }
        }
        catch (Exception ex) { }
    }
}
