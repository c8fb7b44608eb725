package it.resis.elios4you.widgets.energy;

import android.view.View;

/**
 * Item selection listener.
 * 
 */
public interface OnItemSelectionListener {
	
	/**
	 * Called when an item is selected.
	 * 
	 * @param v
	 * 		View containing selected item.
	 */
	void onItemSelection(View v);
}
