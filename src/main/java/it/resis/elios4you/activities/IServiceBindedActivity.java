/*
 * One-method contract for releasing a held service connection.
 */
package it.resis.elios4you.activities;

public interface IServiceBindedActivity
{
	void disposeServiceConnection();
}
