/*
 * Wires three buttons in the scheduler pop-up dialog so each reports an off, boost or auto choice
 * through the base class's onNavigationAction. The base setupViews runs first, then each button
 * gets its listener.
 */
package it.resis.elios4you.activities.powerreducer;

import android.view.View;
import android.widget.TextView;

import it.resis.elios4you.R;
import it.resis.elios4you.activities.SchedulerPopUpDialogHelper;

public class PowerReducerSchedulerPopUpDialogHelper extends SchedulerPopUpDialogHelper {
    // selections
    public static final int SELECTION_OFF = 0;
    /**
     * These selection values match the action values used by the color helper: 0 is off, 1 is
     * boost, 2 is auto.
     */
    public static final int SELECTION_BOOST = 1;
    public static final int SELECTION_AUTO = 2;

    /**
     * Setup pop up dialog view
     */
    @Override
    public void setupViews() {
        // The base setup must run before the lookups below, which read views from the inherited
        // dialog field.
        super.setupViews();

        // setup visualization buttons
        // off
        TextView buttonOff = (TextView)dialog.findViewById(R.id.buttonAllOff);
        // Each listener passes only its fixed selection constant. The caller of onNavigationAction
        // decides what the choice means.
        buttonOff.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // alert listener
                onNavigationAction(SELECTION_OFF);
            }
        });

        // boost
        TextView buttonBoost = (TextView)dialog.findViewById(R.id.buttonAllBoost);
        buttonBoost.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // alert listener
                onNavigationAction(SELECTION_BOOST);
            }
        });

        // auto
        TextView buttonAuto = (TextView)dialog.findViewById(R.id.buttonAllAuto);
        buttonAuto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // alert listener
                onNavigationAction(SELECTION_AUTO);
            }
        });
    }
}
