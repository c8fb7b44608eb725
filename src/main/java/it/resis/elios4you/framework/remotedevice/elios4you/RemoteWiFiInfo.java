/*
 * Sets rssi and channel from RSSI= and CH= lines of a device reply; lines are not trimmed, other
 * lines are skipped, and a non-numeric value throws NumberFormatException to the caller.
 */
package it.resis.elios4you.framework.remotedevice.elios4you;

public class RemoteWiFiInfo
{
    public int rssi;
    public int channel;

    public void parseCommandResponseLine(String[] response)
    {
        for(String line : response)
        {
            if(line.startsWith("RSSI="))
            {
                this.rssi = Integer.parseInt(line.replace("RSSI=", ""));
            }
            else if(line.startsWith("CH="))
            {
                this.channel = Integer.parseInt(line.replace("CH=", ""));
            }
        }
    }
}
