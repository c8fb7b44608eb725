/*
 * Wires copy and paste buttons in the popup dialog, each reporting a reserved selection code
 * through onNavigationAction.
 */
package it.resis.elios4you.activities;

import android.view.View;
import android.widget.TextView;

import it.resis.elios4you.R;

public abstract class SchedulerPopUpDialogHelper extends PopUpDialogHelper {

	
	/**
	 * Derived from Integer.MAX_VALUE: SELECTION_COPY is 2147483646 and SELECTION_PASTE is
	 * 2147483645.
	 */
	public static final int SELECTION_COPY = Integer.MAX_VALUE - 1;
	public static final int SELECTION_PASTE = Integer.MAX_VALUE - 2;
	
	@Override
	public void setupViews()
	{
		((TextView)dialog.findViewById(R.id.buttonCopy)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view)
			{
				onNavigationAction(SELECTION_COPY);
			}
		});

		((TextView)dialog.findViewById(R.id.buttonPaste)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view)
			{
				onNavigationAction(SELECTION_PASTE);
			}
		});					
	}

}
