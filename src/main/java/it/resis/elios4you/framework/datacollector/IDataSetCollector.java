/*
 * Registers data set updaters, triggers them, and exposes the collected DataSet.
 */
package it.resis.elios4you.framework.datacollector;

import it.resis.elios4you.framework.data.DataSet;

public interface IDataSetCollector {
	void addDataSetUpdater(IDataSetUpdater updater);
	void updateDataSetUpdaters();
	DataSet getDataSet();
}
