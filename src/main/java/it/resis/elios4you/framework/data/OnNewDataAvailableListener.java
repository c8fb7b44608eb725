/*
 * Callback handed an EnergyDataSet when new energy data becomes available.
 */
package it.resis.elios4you.framework.data;

public interface OnNewDataAvailableListener
{
    void onNewDataAvailable(EnergyDataSet newEnergyData);
}
