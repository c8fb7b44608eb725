/*
 * Adds three relay-state buttons to the scheduler pop-up helper. After the base setupViews has
 * wired its own views, buttonAllOff, buttonAllOn and buttonAllAuto call the inherited
 * onNavigationAction with 0, 1 and 2.
 */
package it.resis.elios4you.activities.redcap;

import android.view.View;
import android.widget.TextView;

import it.resis.elios4you.R;
import it.resis.elios4you.activities.SchedulerPopUpDialogHelper;

public class PlugSchedulerPopUpDialogHelper extends SchedulerPopUpDialogHelper {

    /**
     * These codes follow the same numbering that PlugSchedulerColorHelper uses for relay states: 0
     * is off, 1 is on and 2 is auto.
     */
    public final static int SELECTION_OFF = 0;
    public final static int SELECTION_ON = 1;
    public final static int SELECTION_AUTO = 2;

    @Override
    public void setupViews() {
        // Runs first so the base class views are set up before these three buttons get their
        // listeners.
        super.setupViews();

        TextView t1 = (TextView) dialog.findViewById(R.id.buttonAllOff);
        t1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onNavigationAction(SELECTION_OFF);
            }
        });

        TextView t2 = (TextView) dialog.findViewById(R.id.buttonAllOn);
        t2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onNavigationAction(SELECTION_ON);
            }
        });

        TextView t3 = (TextView) dialog.findViewById(R.id.buttonAllAuto);
        t3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onNavigationAction(SELECTION_AUTO);
            }
        });
    }
}
