/*
 * X axis for bar charts: the scale area is inset by the axis paddings plus half the width of the
 * formatted minimum and maximum time labels, so the edge labels fit. recalcScale always reports
 * that nothing changed.
 */
package it.resis.elios4you.framework.widget.charting;

import android.graphics.RectF;
import android.text.format.DateFormat;

import it.resis.elios4you.framework.utilities.Utilities;

public class BarChartXAxis extends XAxis {

    private float additivePaddingLeft = 0;
    private float additivePaddingRight = 0;

    public BarChartXAxis(XYChart aChart) {
        super(aChart);
    }

    /**
     * The additive paddings start at 0 and nothing in this class changes them, so both getters
     * return 0.
     */
    public float getAdditiveScaledPaddingLeft(){
        return additivePaddingLeft * chart.getScaleMultiplier();
    }

    public float getAdditiveScaledPaddingRight(){
        return additivePaddingRight * chart.getScaleMultiplier();
    }

    @Override
    public RectF getScaleRect() {
        RectF result = getDrawingRect();
        RectF additivePaddingRect = new RectF();
        String maxTimeFormmated = (String) DateFormat.format(labelTimeFormat, getValueMax());
        String minTimeFormmated = (String) DateFormat.format(labelTimeFormat, getValueMin());
        float xFormattedMaxTimeLen = Utilities.getTextWidthByBounds(maxTimeFormmated, scalePaint, chart.getWidth());
        float xFormattedMinTimeLen = Utilities.getTextWidthByBounds(minTimeFormmated, scalePaint, chart.getWidth());

        additivePaddingRect.set(
                result.left + getPaddingLeft() + xFormattedMinTimeLen / 2.0f,
                result.top + getPaddingTop(),
                result.right - getPaddingRight() - xFormattedMaxTimeLen / 2.0f,
                result.bottom - getPaddingBottom());
        return additivePaddingRect;
    }

    @Override
    public boolean recalcScale() {
        return false;
    }
}
