/*
 * A horizontal gauge made of up to two coloured value segments followed by an "off" segment. Their
 * widths come from LinearLayout weights: each value times 10, and the remainder is max times 10
 * minus both. The child views are found in onFinishInflate. The first attach to a window hides the
 * second segment for SINGLE gauges and applies the metrics. The setters store their value and call
 * updateMetrics, or recolour the bars directly, so they need the views to have been found first.
 */
package it.resis.elios4you.widgets.energy;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import it.resis.elios4you.R;

public class EnergyLevelGauge extends LinearLayout {

    // ////////////////////////////////////////////////////////////////////////////
    // Statics
    // ////////////////////////////////////////////////////////////////////////////
    public enum GaugeType {
        /**
         * SINGLE shows only the first value segment; DOUBLE also shows the second.
         */
        SINGLE, DOUBLE
    };

    // ////////////////////////////////////////////////////////////////////////////
    // Members
    // ////////////////////////////////////////////////////////////////////////////
    // View
    private View viewBarValue1;
    private View viewBarValue2;
    /**
     * Fills whatever part of max the values do not use.
     */
    private View viewBarOff;

    // Metrics
    private GaugeType type = GaugeType.SINGLE;
    private float min = 0;
    /**
     * Full-scale value; together with the values it sets the weight of the off segment.
     */
    private float max = 3;
    /**
     * Two segment values; a SINGLE gauge still keeps two entries, with the second normally 0.
     */
    private float[] values = new float[] {0, 0};
    /**
     * ARGB defaults: opaque green for the first segment and opaque red for the second.
     */
    private int[] colors = new int[] {0xFF52CC52, 0xFFFF0000};
    /**
     * Ensures the attach-time setup runs once even if the view is detached and attached again.
     */
    private boolean firstRun = true;

    // ////////////////////////////////////////////////////////////////////////////
    // Constructors
    // ////////////////////////////////////////////////////////////////////////////
    /**
     * Class constructor.
     * 
     * @param context
     * @param attrs
     */
    public EnergyLevelGauge(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Inflate layout
        LayoutInflater li = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        li.inflate(R.layout.ui_horizontal_gauge, this, true);
    }

    // ////////////////////////////////////////////////////////////////////////////
    // Accessors
    // ////////////////////////////////////////////////////////////////////////////
    public float getMin() {
        return min;
    }

    public void setMin(float min) {

        // Check if already setted
        if (this.min == min)
            return;

        // Set and update
        this.min = min;
        // Skipped when the value is unchanged, to avoid rebuilding the layout params.
        updateMetrics();
    }

    public float getMax() {
        return max;
    }

    public void setMax(float max) {

        // Check if already setted
        if (this.max == max)
            return;

        // Set and update
        this.max = max;
        updateMetrics();
    }

    public GaugeType getType() {
        return type;
    }

    /**
     * Unlike the other setters, this one always updates, even when the type is the same.
     */
    public void setType(GaugeType type) {

        // Set type
        this.type = type;

        // Hide second bar for single gauge
        if (this.type == GaugeType.SINGLE)
            viewBarValue2.setVisibility(View.GONE);
        else
            viewBarValue2.setVisibility(View.VISIBLE);

        // Update
        updateMetrics();
    }

    /**
     * Total of both segments, so a DOUBLE gauge reports their combined value.
     */
    public float getValue() {
        return values[0] + values[1];
    }

    /**
     * Clears the second segment, so a DOUBLE gauge shows only the first.
     */
    public boolean setValue(float value) {
        return setValues(value, 0);
    }

    /**
     * Reads indexes 0 and 1, so the array needs at least two elements.
     */
    public boolean setValues(float[] newValues) {
        return setValues(newValues[0], newValues[1]);
    }

    /**
     * Returns false and leaves the layout untouched when both values equal the stored ones (exact
     * float comparison); returns true after relayout.
     */
    public boolean setValues(float value1, float value2) {

        // Check if modified
        if (values[0] == value1 && values[1] == value2)
            return false;

        // Update
        values[0] = value1;
        values[1] = value2;

        // Update
        updateMetrics();
        return true;
    }

    /**
     * Only recolours the first bar; the layout weights do not depend on colour, so updateMetrics
     * is not needed.
     */
    public void setColor(int color) {

        // Check if modified
        if (colors[0] == color)
            return;

        // set
        colors[0] = color;

        // Do update
        viewBarValue1.setBackgroundColor(colors[0]);
    }

    /**
     * Reads indexes 0 and 1 and recolours both bars at once.
     */
    public void setColors(int[] newColors) {

        // Set
        colors[0] = newColors[0];
        colors[1] = newColors[1];

        // Do update
        viewBarValue1.setBackgroundColor(colors[0]);
        viewBarValue2.setBackgroundColor(colors[1]);
    }

    // ////////////////////////////////////////////////////////////////////////////
    // Overrides
    // ////////////////////////////////////////////////////////////////////////////
    @Override
    protected void onAttachedToWindow() {

        // Call base
        super.onAttachedToWindow();

        // Stop in edit mode
        if (isInEditMode())
            return;

        // Do first run
        if (firstRun) {

            // Cleared first so that later attaches skip this block.
            firstRun = false;

            // Hide second bar for single gauge
            if (type == GaugeType.SINGLE)
                viewBarValue2.setVisibility(View.GONE);

            updateMetrics();
        }
    }

    /**
     * Finds the three bars inflated by the constructor; all later updates depend on these
     * references.
     */
    @Override
    public void onFinishInflate() {

        // Call base
        super.onFinishInflate();

        // Get controls
        viewBarValue1 = (View) findViewById(R.id.viewBarValue1);
        viewBarValue2 = (View) findViewById(R.id.viewBarValue2);
        viewBarOff = (View) findViewById(R.id.viewBarOff);
    }

    // ////////////////////////////////////////////////////////////////////////////
    // Update layout
    // ////////////////////////////////////////////////////////////////////////////
    /**
     * Update layout metrics
     */
    public void updateMetrics() {

        // Set colors
        viewBarValue1.setBackgroundColor(colors[0]);
        viewBarValue2.setBackgroundColor(colors[1]);

        // Calculate weights and update
        viewBarValue1.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.FILL_PARENT, (int) (values[0] * 10)));
        // Weights are value times 10 cut to an int, so the resolution is 0.1: 0.05 gives weight 0.
        // Example: max 3 and values 1.2 and 0.5 on a DOUBLE gauge give weights 12, 5 and 13 out of
        // 30.
        if (getType() == GaugeType.DOUBLE)
            viewBarValue2
                    .setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.FILL_PARENT, (int) (values[1] * 10)));
        viewBarOff.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.FILL_PARENT, (int) (max * 10 - values[0]
                * 10 - values[1] * 10)));
    }
}
