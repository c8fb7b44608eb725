package it.resis.elios4you.widgets.datefilterbar;

/**
 * Preset indices match the tags set on DateFilterBar buttons, 0 through 5.
 */
public interface OnDatePresetListener {
	/**
	 * Called when date preset changed.
	 * 
	 * @param datePreset
	 * 		Index of the selected preset (0 = 1 day ... 5 = custom).
	 */
	void onDatePreset(int datePreset);
}
