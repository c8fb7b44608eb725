/*
 * Loads raw data items for a date range on a background thread and hands the filled EnergyDataSet
 * to a listener. Each collectDataAsync call starts a new thread and replaces the stored thread
 * reference. The shared lock serialises the database query and dataset filling across runs, while
 * the listener is called after the lock is released, on the worker thread.
 */
package it.resis.elios4you.framework.data;

public class AsyncDataCollector {
    /**
     * Shared by every runnable of this collector, so only one database read and fill runs at a
     * time.
     */
    private Object lock = new Object();
    private Thread collectDataItems;

    /*** EVENTS MANAGEMENT ***/
    private OnNewDataAvailableListener onNewDataAvailableListener = null;

    /**
     * Does nothing when no listener is set, so the result of a collection started without one is
     * dropped.
     */
    private void onNewDataAvailable(EnergyDataSet newDataSet) {
        if(this.onNewDataAvailableListener != null) {
            this.onNewDataAvailableListener.onNewDataAvailable(newDataSet);
        }
    }

    public void setOnNewDataAvailableListener(OnNewDataAvailableListener listener) {
        this.onNewDataAvailableListener = listener;
    }

    /*** COLLECT DATA ***/
    public void collectDataAsync(DateFilter dateFilter, IDataBase database) {
        this.collectDataItems = new Thread(null, new DataCollectorRunnable(dateFilter, database), "DataCollectorRunnable");
        this.collectDataItems.start();
    }

    /*** THREAD CLASS ***/
    private class DataCollectorRunnable implements Runnable {
        private boolean aggregateEnergyFromZero = false;
        private EnergyDataSet energyDataset;
        private IDataBase database;

        public DataCollectorRunnable(DateFilter dateFilter, IDataBase database) {
            this.energyDataset = new EnergyDataSet(dateFilter.getFrom(),dateFilter.getTo());
            // Energy is aggregated from zero only for the DFALL filter type; every other type
            // passes false.
            this.aggregateEnergyFromZero = dateFilter.getType() == DateFilter.DFALL;
            this.database = database;
        }

        @Override
        public void run() {
            synchronized (lock) {
                this.energyDataset.setRawDataItems(
                        database.getRawDataItemsForEnergyDataSet(
                                this.energyDataset.getQueryFrom(),
                                this.energyDataset.getQueryTo()
                        ), this.aggregateEnergyFromZero);
            }
            // Called after the lock is released, so a slow listener does not hold up another
            // collection; it runs on the worker thread, not the caller's.
            onNewDataAvailable(this.energyDataset);
        }
    }


}
