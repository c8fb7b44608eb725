/*
 * A series drawn as bars in a single colour.
 */
package it.resis.elios4you.framework.widget.charting;

import android.graphics.Paint;

import java.util.ArrayList;

public class BarSeries extends Series {
    private int barColor = 0xff00ff00;

    public BarSeries(int aBarColor) {
        super();
        points = new ArrayList<>();
        barColor = aBarColor;
    }

    public int getBarColor() {
        return barColor;
    }

    public void setBarColor(int barColor) {
        this.barColor = barColor;
    }

    /**
     * Builds a new anti-aliased fill paint on every call, so a colour change shows on the next
     * draw.
     */
    public Paint getBarPaint(){
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(barColor);
        return paint;

    }
}
