/*
 * Callback that receives the StateButton that was clicked to change a date filter.
 */
package it.resis.elios4you.framework.widget;

public interface OnDateFilterButtonClickListener {
    void onDateFilterButtonClick(StateButton button);
}
