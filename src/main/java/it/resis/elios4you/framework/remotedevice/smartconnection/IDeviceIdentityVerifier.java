/*
 * One check on whether a remote device's reported identity is acceptable.
 */
package it.resis.elios4you.framework.remotedevice.smartconnection;

public interface IDeviceIdentityVerifier {

    boolean verifyIdentity(String remoteIdentity);

}
