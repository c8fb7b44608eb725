/*
 * Reports whether data collection is currently in progress.
 */
package it.resis.elios4you.framework.datacollector;

public interface ICollectionState {
	boolean isCollecting();
}
