package it.resis.elios4you.widgets.energy;

import android.view.View;

/**
 * Popup menu request listener.
 * 
 */
public interface OnPopupMenuRequestListener {
	
	/**
	 * Called when a popup menu is requested.
	 * 
	 * @param v
	 * 		View requesting the popup menu.
	 */
	void onPopupMenuRequest(View v);
}
