/*
 * Declares one no-argument method, updateGlobalDataSet, for implementers to provide.
 */
package it.resis.elios4you.framework.data;

public interface IGlobalDataSetUpdater 
{
	public void updateGlobalDataSet();
}
