/*
 * Plot area of an XYChart: a rectangle bounded by the Y axis's right edge and the X axis's top
 * edge, filled with translucent black. When the chart has no data, the chart's current text is
 * drawn centred in it. getContentRect instead combines the two axes' scale rects to give the area
 * where series are plotted.
 */
package it.resis.elios4you.framework.widget.charting;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;

import it.resis.elios4you.framework.widget.MultilineText;

public class ChartArea {
    XYChart chart;
    private int borderColor = Color.TRANSPARENT;
    private float borderWidth = 0;
    private  int backgroundColor = 0x55000000;
    Paint areaPaint;

    public ChartArea(XYChart aChart) {
        chart = aChart;
    }

    public int getBorderColor() {
        return borderColor;
    }



    public void setBorderColor(int borderColor) {
        this.borderColor = borderColor;
    }

    public float getBorderWidth() {
        return borderWidth;
    }

    public void setBorderWidth(float borderWidth) {
        this.borderWidth = borderWidth;
    }

    /**
     * The paint is rebuilt on every draw from the fixed background colour.
     */
    private void initialize(){
        areaPaint = new Paint();
        areaPaint.setAntiAlias(true);
        areaPaint.setStyle(Paint.Style.FILL);
        areaPaint.setColor(backgroundColor);
    }

    public void draw(Canvas canvas){
        // Any exception is swallowed, so a failure can leave the area drawn without its text.
        try {
            initialize();
            RectF drawingRect = getDrawingRect();
            canvas.drawRect(drawingRect, areaPaint);

            if (!chart.hasData()) {

                float xOrigin = drawingRect.centerX();
                float yOrigin = drawingRect.centerY();
                MultilineText text = new MultilineText(chart.getCurrentText());
                // Both text scales use the chart width, so the text size follows the width only.
                text.setXScale(chart.getWidth());
                text.setYScale(chart.getWidth());
                text.setAnchorPoint(new PointF(xOrigin, yOrigin));
                text.draw(canvas);

            }
        }catch (Exception e){}
    }

    public RectF getDrawingRect(){
        RectF ret = new RectF();
        RectF yDrawRect = chart.getYAxis().getDrawingRect();
        RectF xDrawRect = chart.getXAxis().getDrawingRect();
        // Left is the Y axis right edge, top is the Y axis top, right is the X axis right edge,
        // and bottom is the X axis top.
        ret.set(yDrawRect.right, yDrawRect.top, xDrawRect.right, xDrawRect.top);
        return ret;
    }

    public RectF getContentRect(){
        RectF ret = new RectF();
        RectF yDrawRect = chart.getYAxis().getScaleRect();
        RectF xDrawRect = chart.getXAxis().getScaleRect();
        // Horizontal bounds come from the X axis scale rect and vertical bounds from the Y axis
        // scale rect.
        ret.set(xDrawRect.left, yDrawRect.top, xDrawRect.right, yDrawRect.bottom);
        return ret;
    }
}
