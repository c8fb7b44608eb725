/*
 * Adds three bulk buttons to the generic scheduler pop-up, reporting 0, 1 or 2 through
 * onNavigationAction. setupViews calls the base version first and then wires these buttons on its
 * dialog.
 */
package it.resis.elios4you.activities.relay;

import android.view.View;
import android.widget.TextView;

import it.resis.elios4you.R;
import it.resis.elios4you.activities.SchedulerPopUpDialogHelper;

public class RelaySchedulerPopUpDialogHelper extends SchedulerPopUpDialogHelper{

	/**
	 * These values match the relay action values that the color helper maps to off, on and auto.
	 */
	public static final int SELECTION_OFF = 0;
	public static final int SELECTION_ON = 1;
	public static final int SELECTION_AUTO = 2;

	@Override
	public void setupViews(){
		
		super.setupViews();
		
		((TextView)dialog.findViewById(R.id.buttonAllOff)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onNavigationAction(SELECTION_OFF);
			}
		});
		((TextView)dialog.findViewById(R.id.buttonAllOn)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onNavigationAction(SELECTION_ON);
			}
		});
		((TextView)dialog.findViewById(R.id.buttonAllAuto)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onNavigationAction(SELECTION_AUTO);
			}
		});
	}
}
