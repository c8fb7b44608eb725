/*
 * Bundles a DeviceInfo and a HardwareInfo so a diagnostic step can pass them around as one object
 * and render them as text. Both fields can be set through the two-argument constructor or the
 * setters, while the no-argument constructor leaves them null. toString reads three values from
 * DeviceInfo and one from HardwareInfo.
 */
package it.resis.elios4you.activities.diagnostic;

import it.resis.elios4you.framework.remotedevice.elios4you.DeviceInfo;
import it.resis.elios4you.framework.remotedevice.elios4you.HardwareInfo;

public class FirmwareDiagnosticData
{
    private DeviceInfo deviceInfo;
    private HardwareInfo hardwareInfo;
    //------------------------------------------------------------------------------
    // CONSTRUCTOR
    //------------------------------------------------------------------------------
    public FirmwareDiagnosticData()
    {
    }

    public FirmwareDiagnosticData(DeviceInfo deviceInfo, HardwareInfo hardwareInfo)
    {
        this.deviceInfo = deviceInfo;
        this.hardwareInfo = hardwareInfo;
    }
    //------------------------------------------------------------------------------
    // PUBLIC METHODS
    //------------------------------------------------------------------------------
    public String toString()
    {
        // Precondition: both fields must be non-null, since each is dereferenced here. The output
        // is four newline-separated KEY=value lines, the first written with a space after the
        // equals sign.
        return "TOP= " + deviceInfo.getTopModuleFirmwareVersion() +
               "\nBOTTOM=" + deviceInfo.getBottomModuleFirmwareVersion() +
               "\nSERIAL_NUMBER=" + deviceInfo.getSerialNumber() +
               "\nHW_VERSION=" + hardwareInfo.getHardwareMark();
    }

    public DeviceInfo getDeviceInfo()
    {
        return deviceInfo;
    }

    public void setDeviceInfo(DeviceInfo deviceInfo)
    {
        this.deviceInfo = deviceInfo;
    }

    public HardwareInfo getHardwareInfo()
    {
        return hardwareInfo;
    }

    public void setHardwareInfo(HardwareInfo hardwareInfo)
    {
        this.hardwareInfo = hardwareInfo;
    }
}
