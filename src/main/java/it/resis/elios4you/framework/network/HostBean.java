package it.resis.elios4you.framework.network;

/**
 * A host found on the local network.
 */
public class HostBean {

    public String ipAddress = null;
    public String hardwareAddress = HardwareAddress.NOMAC;
}
