/*
 * Receives legend changes, either as one changed-series byte or as a list of visible series
 * numbers.
 */
package it.resis.elios4you.widgets.energychartlegend;

import java.util.ArrayList;

public interface OnSeriesVisibilityChangedListener
{
    public abstract void onSeriesVisibilityChanged(byte changedSerie);
    /**
     * The legend's click handler calls this overload with the numbers 1 to 7 of the rows still on.
     */
    public abstract void onSeriesVisibilityChanged(ArrayList<Integer> visibleSeries);
}
