/*
 * Sends a command string and returns its text response, or throws CommandException.
 */
package it.resis.elios4you.framework.remotedevice.elios4you;

import it.resis.elios4you.framework.remotedevice.CommandException;

public interface ICommandExecutor 
{
	public abstract String executeCommand(String command) throws CommandException;
}
