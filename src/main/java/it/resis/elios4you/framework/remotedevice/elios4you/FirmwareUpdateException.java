/*
 * Checked exception without message or cause, thrown on firmware asset failures.
 */
package it.resis.elios4you.framework.remotedevice.elios4you;

public class FirmwareUpdateException extends Exception
{
	
	private static final long serialVersionUID = 4459445685636320069L;

}
