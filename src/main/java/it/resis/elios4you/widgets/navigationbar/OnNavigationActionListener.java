/*
 * Receives the action of each navigation button tapped on the bar.
 */
package it.resis.elios4you.widgets.navigationbar;

public interface OnNavigationActionListener 
{
	public abstract void onNavigationActionChanged(NavigationBar.NavigationAction action);
}
