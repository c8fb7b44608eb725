/*
 * Shows a low-battery warning dialog while the monitor is open. The constructor registers a
 * receiver for battery-change broadcasts, and unregister must be called with the same context to
 * stop it. On each broadcast the receiver checks the local setting, computes the charge ratio and,
 * if low and not charging, shows one dialog at a time, at most once every two minutes.
 */
package it.resis.elios4you.activities.monitor;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import it.resis.elios4you.Elios4youApplication;
import it.resis.elios4you.R;

public class BatteryLevelHelper {
    private static final float BATTERY_WARNING_THRESHOLD = 0.15F;
    /**
     * Two minutes, 120000 ms, between warnings.
     */
    private static final long MESSAGE_DISPLAY_INTERVAL = 2 * 60 * 1000; // ms
    private Intent batteryStatus;
    private long lastMessageDisplayedTick = 0;
    private AlertDialog.Builder dialogBuilder;
    /**
     * Set while a dialog is on screen and cleared by its dismiss listener, so repeated broadcasts
     * cannot stack dialogs.
     */
    private boolean displayingMessage = false;

    private BroadcastReceiver batteryInfoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (!Elios4youApplication.getInstance().getLocalSettings().isBatteryLowWarningEnabled()) {
                    return;
                }

                // Charging info
                int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
                // Full counts as charging, so a full battery on the charger never warns.
                final boolean isCharging = (status == BatteryManager.BATTERY_STATUS_CHARGING) || (status == BatteryManager.BATTERY_STATUS_FULL);

                // Battery level
                int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

                // For example level 12 of scale 100 gives 0.12, below 0.15, and warns if not
                // charging; when both extras are missing, -1/-1 gives 1.0 and no warning.
                final boolean warningConditions = (float) level / (float) scale < BATTERY_WARNING_THRESHOLD && !isCharging;

                // Both the elapsed-time check and the open-dialog check must pass; the time is
                // taken when the dialog is shown, not when it is dismissed.
                if (warningConditions && (((System.currentTimeMillis() - lastMessageDisplayedTick) > MESSAGE_DISPLAY_INTERVAL) && !displayingMessage)) {
                    lastMessageDisplayedTick = System.currentTimeMillis();
                    displayingMessage = true;

                    dialogBuilder = new AlertDialog.Builder(context);
                    dialogBuilder.setCancelable(true);
                    dialogBuilder.setMessage(context.getText(R.string.low_battery_warning));
                    dialogBuilder.setPositiveButton(context.getText(R.string.activity_dialog_ok), null);

                    final AlertDialog alertDialog = dialogBuilder.create();
                    alertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            displayingMessage = false;
                        }
                    });
                    alertDialog.show();
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    };

    /**
     * The return value of registerReceiver is kept in batteryStatus; warnings come only through
     * the receiver.
     */
    public BatteryLevelHelper(Context context) {
        IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        batteryStatus = context.registerReceiver(batteryInfoReceiver, filter);
    }

    /**
     * Exceptions are caught and logged, so calling this twice or without a prior registration does
     * not crash the caller.
     */
    public void unregister(Context context) {
        try {
            context.unregisterReceiver(batteryInfoReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
