/*
 * One-method contract returning a string called the help context.
 */
package it.resis.elios4you.activities;

public interface IContextHelpActivity
{
	public String getHelpContext();
}
