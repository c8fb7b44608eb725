/*
 * Wires six buttons of an already inflated popup dialog to selection codes, passing the code of
 * the pressed button to onNavigationAction from PopUpDialogHelper. The dialog's layout must
 * contain all six ids, since each lookup result is used at once.
 */
package it.resis.elios4you.activities.powerreducer;

import android.view.View;
import android.widget.TextView;

import it.resis.elios4you.R;
import it.resis.elios4you.activities.PopUpDialogHelper;

public class PowerReducerContextPopUpDialogHelper extends PopUpDialogHelper {

    /**
     * Selection codes handed to onNavigationAction. The values are not consecutive, so callers
     * must compare against these constants rather than count positions.
     */
    public static final int SELECTION_OFF = 0;
    public static final int SELECTION_BOOST = 2;
    public static final int SELECTION_TIMER = 3;
    public static final int SELECTION_TIMER_SETTINGS = 4;
    public static final int SELECTION_SETTINGS = 6;
    public static final int SELECTION_CHANGE_ICON = 7;

    @Override
    public void setupViews() {
        TextView buttonOff = (TextView) dialog.findViewById(R.id.buttonOff);
        buttonOff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onNavigationAction(SELECTION_OFF);
            }
        });

        TextView buttonBoost = (TextView) dialog.findViewById(R.id.buttonBoost);
        buttonBoost.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onNavigationAction(SELECTION_BOOST);
            }
        });

        TextView buttonTimer = (TextView) dialog.findViewById(R.id.buttonTimer);
        buttonTimer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onNavigationAction(SELECTION_TIMER);
            }
        });

        TextView buttonSettings = (TextView) dialog.findViewById(R.id.buttonSettings);
        buttonSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onNavigationAction(SELECTION_SETTINGS);
            }
        });

        TextView buttonChangeIcon = (TextView) dialog.findViewById(R.id.buttonChangeIcon);
        buttonChangeIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onNavigationAction(SELECTION_CHANGE_ICON);
            }
        });

        // The timer settings entry reports SELECTION_TIMER_SETTINGS, separate from the plain timer
        // button's SELECTION_TIMER.
        TextView timerSettings = (TextView) dialog.findViewById(R.id.timerSettings);
        timerSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onNavigationAction(SELECTION_TIMER_SETTINGS);
            }
        });
    }
}
