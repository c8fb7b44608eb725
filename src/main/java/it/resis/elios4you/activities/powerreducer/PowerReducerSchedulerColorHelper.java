/*
 * Maps a power reducer schedule action to a background color and a matching "inverse" color,
 * chosen by the action's integer value: 0 is off, 1 is boost, 2 is auto. The list adapter uses the
 * pair together, with the first color as a row's background and the inverse color as its text. The
 * array methods return the same colors in that value order.
 */
package it.resis.elios4you.activities.powerreducer;

import android.content.Context;

import it.resis.elios4you.R;
import it.resis.elios4you.framework.powerreducer.scheduling.PowerReducerScheduleAction;

public class PowerReducerSchedulerColorHelper {
    /**
     * Get color given the selected action
     * @param context
     * @param action
     * @return
     */
    public static int getColor(Context context, PowerReducerScheduleAction action) {
        switch (action.getValue()) {
            case 0:
                return context.getResources().getColor(R.color.power_reducer_state_off);
            case 1:
                return context.getResources().getColor(R.color.power_reducer_state_boost);
            case 2:
            // Any value other than 0 or 1, including one outside 0..2, falls through to the auto
            // color, so this method never fails on an unknown value.
            default:
                return context.getResources().getColor(R.color.power_reducer_state_auto);
        }
    }

    /**
     * Get inverse color given the selected action
     * @param context
     * @param action
     * @return
     */
    public static int getInverseColor(Context context, PowerReducerScheduleAction action) {
        // This uses the same value mapping as getColor, so a state's background color and text
        // color always come from the same state.
        switch (action.getValue()) {
            case 0:
                return context.getResources().getColor(R.color.power_reducer_state_inverse_off);
            case 1:
                return context.getResources().getColor(R.color.power_reducer_state_inverse_boost);
            case 2:
            // Unknown values fall back to the auto inverse color, matching the fallback in
            // getColor.
            default:
                return context.getResources().getColor(R.color.power_reducer_state_inverse_auto);
        }
    }

    /**
     * Get colors array
     * @param context
     * @return
     */
    public static int[] getColors(Context context) {
        // The index equals the action value: off at 0, boost at 1, auto at 2. For values 0 to 2,
        // getColors(context)[action.getValue()] gives the same color as getColor.
        int[] colorArray = new int[]{
                context.getResources().getColor(R.color.power_reducer_state_off),
                context.getResources().getColor(R.color.power_reducer_state_boost),
                context.getResources().getColor(R.color.power_reducer_state_auto),
        };

        return colorArray;
    }

    /**
     * Get inverse colors array
     * @param context
     * @return
     */
    public static int[] getContrastColors(Context context) {
        // This keeps the same index order as getColors, so entry i of both arrays forms one
        // background and text pair.
        int[] inverseColorArray = new int[]{
                context.getResources().getColor(R.color.power_reducer_state_inverse_off),
                context.getResources().getColor(R.color.power_reducer_state_inverse_boost),
                context.getResources().getColor(R.color.power_reducer_state_inverse_auto),
        };

        return inverseColorArray;
    }
}
