/*
 * A pop-up dialog helper that binds seven action views to the SELECTION constants and reports the
 * user's choice. show records the caller's item id and then delegates to the base show. setupViews
 * wires the views. onNavigationAction dismisses the dialog and forwards the id, viewIndex and the
 * chosen action code to the registered listener.
 */
package it.resis.elios4you.activities.redcap;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import it.resis.elios4you.R;
import it.resis.elios4you.activities.PopUpDialogHelper;

public class PlugContextPopUpDialogHelper extends PopUpDialogHelper {

    /**
     * These action codes arrive as the third argument of OnPlugDialogClick. Each one is bound to
     * exactly one view in setupViews.
     */
    public final static int SELECTION_ALWAYS_OFF = 0;
    public final static int SELECTION_ALWAYS_ON = 1;
    public final static int SELECTION_AUTO = 2;
    public final static int SELECTION_TIMER = 3;
    public final static int SELECTION_AUTO_SETTINGS = 4;
    public final static int SELECTION_TIMER_SETTINGS = 5;
    public final static int SELECTION_RENAME= 6;

    /**
     * Stays null until setOnDialogClickListener is called; while it is null, a choice only
     * dismisses the dialog.
     */
    private OnPlugDialogClickListener onPlugDialogClickListener = null;
    public interface OnPlugDialogClickListener {
        void OnPlugDialogClick(int id, int number,int action);
    }
    /**
     * id is set by show. viewIndex is public and is never assigned in this class, so it stays 0
     * unless a caller sets it before a click.
     */
    public int id,viewIndex;


    @Override
    protected void onNavigationAction(int id) {
        dialog.dismiss();
        if (onPlugDialogClickListener != null) {
            onPlugDialogClickListener.OnPlugDialogClick(this.id, this.viewIndex, id);
        }
    }


    public void setOnDialogClickListener(OnPlugDialogClickListener onPlugDialogClickListener) {
        this.onPlugDialogClickListener = onPlugDialogClickListener;
    }

    /**
     * Stores i before super.show, so the id is already in place when a later click reaches
     * onNavigationAction.
     */
    public void show(int i, Activity activity, int viewId) {
        id=i;
        super.show(activity, viewId);
    }

    @Override
    public void setupViews() {

        // Each view found in the dialog calls onNavigationAction with its own constant. The timer
        // and auto settings views report codes 5 and 4.
        TextView t1 = dialog.findViewById(R.id.buttonAlwaysOff);
        t1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onNavigationAction(SELECTION_ALWAYS_OFF);
            }
        });

        TextView t2 = dialog.findViewById(R.id.buttonAlwaysOn);
        t2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onNavigationAction(SELECTION_ALWAYS_ON);
            }
        });

        TextView t3 = dialog.findViewById(R.id.buttonAuto);
        t3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onNavigationAction(SELECTION_AUTO);
            }
        });

        TextView t4 = dialog.findViewById(R.id.buttonTimer);
        t4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               onNavigationAction(SELECTION_TIMER);
            }
        });

        TextView t5 = dialog.findViewById(R.id.textViewTimerSettings);
        t5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onNavigationAction(SELECTION_TIMER_SETTINGS);
            }
        });

        TextView t6 = dialog.findViewById(R.id.textViewAutoSettings);
        t6.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onNavigationAction(SELECTION_AUTO_SETTINGS);
            }
        });

        TextView t7 = dialog.findViewById(R.id.buttonRename);
        t7.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onNavigationAction(SELECTION_RENAME);
            }
        });

    }


}
