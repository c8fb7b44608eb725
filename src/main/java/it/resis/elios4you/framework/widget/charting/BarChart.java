/*
 * Draws each visible series as filled bars, placed side by side within each sample slot on an
 * XYChart. Status texts are read from the LineChart styleable, and onFinishInflate installs a
 * BarChartXAxis. drawSeries sizes the bars from the content rect and maps each point through
 * translatePoint.
 */
package it.resis.elios4you.framework.widget.charting;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;

import it.resis.elios4you.R;

public class BarChart extends XYChart {
    private final float groupSizeRatio = 0.8F;

    public float getGroupSizeRatio() {
        return groupSizeRatio;
    }

    public BarChart(Context context) {
        super(context);
    }

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.LineChart);
        parseAttributes(a);
    }

    /**
     * Reads the three status texts by index from the LineChart styleable and recycles the
     * TypedArray; the context-only constructor skips this step.
     */
    private void parseAttributes(TypedArray a){
        textWaitingData =  a.getString(2);
        textNoData =  a.getString(1);
        textIntervalTooLong =  a.getString(0);

        a.recycle();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        initialize();
    }

    private void initialize(){
        if (isInEditMode())
            return;
        xAxis = new BarChartXAxis(this);
    }


    @Override
    protected void drawSeries(Canvas canvas) {
        RectF drawingRect = chartArea.getContentRect();
        // Bar width, e.g. 240 px / 24 samples * 0.8 / 2 series = 4 px; hidden series still count
        // in the divisor, and at least one series is required because of get(0).
        float seriesSize = drawingRect.width() / expectedSampleCount * getGroupSizeRatio() / series.size();
        int i=0;
        float currentBarShift=0.0f;
        BarSeries oldSeries = (BarSeries)series.get(0);
        while (i < series.size()) {
            BarSeries s = (BarSeries) series.get(i);
            if (s.isVisible()) {
                Paint barPaint = s.getBarPaint();
                int j = 0;
                while (j < s.getPoints().size()){
                    // Points below the Y minimum are not drawn at all.
                    if (((PointF) s.getPoints().get(j)).y < getYAxis().getValueMin()) {
                        j++;
                        continue;
                    }
                    PointF pt = translatePoint(drawingRect, new PointF(((PointF) s.getPoints().get(j)).x, ((PointF) s.getPoints().get(j)).y));
                    RectF rect = new RectF();
                    // Each bar spans from the bottom of the content area up to the value, with its
                    // left edge at the sample x plus the running shift.
                    rect.set(pt.x + currentBarShift, drawingRect.bottom, pt.x + seriesSize+ currentBarShift, pt.y);
                    canvas.drawRect(rect, barPaint);
                    j++;
                }
                // Only visible series advance the shift, so the next visible series takes a hidden
                // one's slot and the gap falls at the end of the group.
                currentBarShift += seriesSize;
            }
            i++;
        }
    }

    /**
     * Linear mapping with Y inverted, e.g. range 0..100, height 200 and bottom 250 put y = 25 at
     * 200; equal minimum and maximum make the divisor zero.
     */
    private PointF translatePoint(RectF bounds, PointF point){
        final float x = bounds.left + bounds.width()*(float)(point.x - xAxis.getValueMin()) / (float)(xAxis.getValueMax() - xAxis.getValueMin());
        final float y = (float)(bounds.bottom - bounds.height()*(point.y - yAxis.getValueMin()) / (yAxis.getValueMax() - yAxis.getValueMin()));
        return new PointF(x, y);
    }
}
