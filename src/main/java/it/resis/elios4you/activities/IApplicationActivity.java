/*
 * Lets callers set a screen's status bar title from text.
 */
package it.resis.elios4you.activities;

public interface IApplicationActivity
{
	public void setStatusBarTitle(CharSequence title);
	public void setStatusBarTitle(String title);
}
