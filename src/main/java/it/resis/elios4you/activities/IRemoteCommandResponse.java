/*
 * Outcome of a remote command: failure flag plus response object.
 */
package it.resis.elios4you.activities;

public interface IRemoteCommandResponse 
{
	public boolean hasFailed();
	public Object getResponseObject();
}
