package it.resis.elios4you.framework.network;

import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.net.InetAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * This implementation progressively scans the net.
 *  1) First scan it uses the ARP information to find the possible IP
 *  2) Then execute an ecoping
 *  3) Then in last place it queries the ARP info again.
 */
public class SmartDiscoveryTask extends AsyncTask<Void, HostBean, Void> {

    private static final String TAG = "DefaultDiscovery";
    /**
     * Milliseconds, passed to isReachable as the ping timeout for each host.
     */
    private static final int DEFAULT_TIMEOUT_DISCOVER = 500;
    private static final int THREADS = 10;

    /** wait before forcing exit */
    private static final int TIMEOUT_SCAN = 60 * 60;
    /**
     * Seconds to wait after shutdownNow before giving up; TIMEOUT_SCAN above is also in seconds
     * (60 * 60 = 3600).
     */
    private static final int TIMEOUT_SHUTDOWN = 10;

    private ExecutorService mPool;

    private long ip;
    private long start = 0l;
    private long end = 0l;
    private long size = 0l;
    private int pt_move = 2;

    /**
     * Set the network range to check
     *
     * @param ip    the ip address to priority check
     * @param start first address of the range
     * @param end   last address of the range
     */
    public void setNetwork(long ip, long start, long end) {
        this.ip = ip;
        this.start = start;
        this.end = end;
        // Both ends count, e.g. start 10 and end 20 give size 11.
        this.size = (int) (this.end - this.start + 1);
    }

    /**
     * Background task to scan the network
     */
    @Override
    protected Void doInBackground(Void... voids) {

        Log.v(TAG, "start=" + NetInfo.getIpFromLongUnsigned(start) + " (" + start + "), end=" + NetInfo.getIpFromLongUnsigned(end) + " (" + end + "), length=" + size);
        // A new pool is made on every run, so the one from an earlier run is never reused.
        mPool = Executors.newFixedThreadPool(THREADS);

        // prioritary scan / back & forth scanning
        if (this.ip <= this.end && this.ip >= this.start) {
            Log.i(TAG, "Back and forth scanning");

            // start of the range first, the loop below never reaches it
            checkHost(this.start);

            // back and forth
            long trynum_1 = this.ip;
            long trynum_2 = this.ip + 1;
            // One loop step per address except start, which is checked above. E.g. start 1, end 5,
            // ip 3: the order is 1, 4, 3, 5, 2, because pt_move starts at 2 and the first loop
            // check is ip + 1.
            long trynum_i = size - 1;
            for (int x = 0; x < trynum_i; x++) {

                /**
                 once the lower pointer reaches the start, scan forward
                 once the upper pointer is beyond the end, scan back
                 otherwise just keep the current 'move' back/forward
                 */
                if (trynum_1 <= this.start) {
                    this.pt_move = 2;
                } else if (trynum_2 > this.end) {
                    this.pt_move = 1;
                }

                if (this.pt_move == 1) {
                    checkHost(trynum_1);
                    trynum_1--;

                    // next time go the other way (forward)
                    this.pt_move = 2;
                } else if (this.pt_move == 2) {
                    checkHost(trynum_2);
                    trynum_2++;

                    // next time go the other way (back)
                    this.pt_move = 1;
                }
            }
        }

        //sequential scanning
        else {
            Log.i(TAG, "Sequencial scanning");
            // Inclusive of end, so size checks in all.
            for (long tryNum = this.start; tryNum <= this.end; tryNum++) {
                checkHost(tryNum);
            }
        }
        /** wait until their all scan finished **/
        mPool.shutdown();
        try {
            // Queued checks get up to an hour to finish, then running ones are interrupted and
            // given 10 more seconds.
            if (!mPool.awaitTermination(TIMEOUT_SCAN, TimeUnit.SECONDS)) {
                mPool.shutdownNow();
                Log.e(TAG, "Shutting down pool");
                if (!mPool.awaitTermination(TIMEOUT_SHUTDOWN, TimeUnit.SECONDS)) {
                    Log.e(TAG, "Pool did not terminate");
                }
            }
        } catch (InterruptedException e) {
            Log.e(TAG, e.getMessage());
            // (Re-)Cancel if current thread also interrupted
            mPool.shutdownNow();
            // Preserve interrupt status
            Thread.currentThread().interrupt();
        }
        Log.v(TAG, "******* END");
        return null;
    }

    /**
     * mPool stays null if the task is cancelled before doInBackground runs.
     */
    @Override
    protected void onCancelled() {
        // stop the pending checks
        if (mPool != null) {
            synchronized (mPool) {
                mPool.shutdownNow();
            }
        }
        super.onCancelled();
    }

    /**
     * Thread call to check a host
     */
    private class CheckRunnable implements Runnable {

        private long host;

        public CheckRunnable(long host) {
            this.host = host;
        }

        @Override
        public void run() {
            // skip the check if the task is canceled
            if (isCancelled()) {
                publish(null);
                return;
            }

            publish(SmartDiscoveryTask.checkHostSync(this.host));
        }

        private void publish(HostBean host) {
            // a host found is handed to onProgressUpdate; none (null) is not
            if (host != null)
                publishProgress(host);
        }
    }

    private void checkHost(long host) {
        // Once the pool is shut down, execute would throw RejectedExecutionException, so late
        // checks are dropped instead.
        if (!mPool.isShutdown())
            mPool.execute(new CheckRunnable(host));
    }

    /**
     * Check a host synchronously
     *
     * @param host the address to check
     * @return Host bean, null if host not exists
     */
    public static HostBean checkHostSync(long host) {
        String ipString = NetInfo.getIpFromLongUnsigned(host);
        //creating a host object
        HostBean hostBean = new HostBean();
        hostBean.ipAddress = ipString;
        try {
            // The argument is a numeric address string, so no DNS lookup happens here.
            InetAddress address = InetAddress.getByName(ipString);
            // scan the ARP info, if host is already present
            hostBean.hardwareAddress = HardwareAddress.getHardwareAddress(ipString);
            if (!HardwareAddress.NOMAC.equals(hostBean.hardwareAddress)) {
                //if present return the host
                Log.e(TAG, "found using arp #1 " + ipString);
                return hostBean;
            }

            // Ping
            if (address.isReachable(DEFAULT_TIMEOUT_DISCOVER)) {
                Log.e(TAG, "found using InetAddress ping " + ipString);
                return hostBean;
            }

            // arpping #2
            hostBean.hardwareAddress = HardwareAddress.getHardwareAddress(ipString);
            if (!HardwareAddress.NOMAC.equals(hostBean.hardwareAddress)) {
                //if present return the host
                Log.e(TAG, "found using arp #2 " + ipString);
                return hostBean;
            }

            // arpping #3
            hostBean.hardwareAddress = HardwareAddress.getHardwareAddress(ipString);
            if (!HardwareAddress.NOMAC.equals(hostBean.hardwareAddress)) {
                //if present return the host
                Log.e(TAG, "found using arp #3 " + ipString);
                return hostBean;
            }

        } catch (IOException e) {
        }
        // Also reached on any IOException, which is swallowed, so failure and absence look the
        // same.
        return null;
    }
}
