/*
 * Background of an XYChart in normalised coordinates, where the width is 1 and the height is
 * height divided by width. With data it fills the full rect; without data it fills a rect inset by
 * 0.05. Paddings are stored unscaled and returned multiplied by the chart's scale multiplier.
 * initialize must run before draw, because it creates both paints.
 */
package it.resis.elios4you.framework.widget.charting;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

public class ChartCanvas {
    XYChart chart;
    /**
     * Both background colours default to 0, which is fully transparent.
     */
    private  int backgroundColorNoData = 0;
    private  int backgroundColor = 0;
    private int borderColor = Color.TRANSPARENT;
    private float borderWidth = 0;
    private float paddingLeft = 10;
    private float paddingRight = 10;
    private float paddingTop = 10;
    private float paddingBottom = 10;
    Paint canvasPaint;
    Paint canvasPaintNoData;

    public ChartCanvas(XYChart aChart) {
        chart = aChart;
    }

    /**
     * Each padding getter returns the stored value times getScaleMultiplier, so the setters take
     * unscaled values.
     */
    public float getPaddingLeft() {
        return paddingLeft * chart.getScaleMultiplier();
    }

    public void setPaddingLeft(float paddingLeft) {
        this.paddingLeft = paddingLeft;
    }

    public float getPaddingRight() {
        return paddingRight * chart.getScaleMultiplier();
    }

    public void setPaddingRight(float paddingRight) {
        this.paddingRight = paddingRight;
    }

    public float getPaddingTop() {
        return paddingTop * chart.getScaleMultiplier();
    }

    public void setPaddingTop(float paddingTop) {
        this.paddingTop = paddingTop;
    }

    public float getPaddingBottom() {
        return paddingBottom * chart.getScaleMultiplier();
    }

    public void setPaddingBottom(float paddingBottom) {
        this.paddingBottom = paddingBottom;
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
     * Until this runs, both paints are null; it also picks up the current background colours.
     */
    public void initialize(){
        canvasPaint = new Paint();
        canvasPaint.setAntiAlias(true);
        canvasPaint.setStyle(Paint.Style.FILL);
        canvasPaint.setColor(backgroundColor);

        canvasPaintNoData = new Paint();
        canvasPaintNoData.setAntiAlias(true);
        canvasPaintNoData.setStyle(Paint.Style.FILL);
        canvasPaintNoData.setColor(backgroundColorNoData);
    }

    public void draw(Canvas canvas){
        if (chart.hasData())
            canvas.drawRect(getDrawingRect(), canvasPaint);
        else
            canvas.drawRect(getDrawingRectNoData(), canvasPaintNoData);
    }

    public RectF getDrawingRect(){
        RectF ret = new RectF();
        // A 400x200 chart gives bottom = 1 / (400 / 200) = 0.5, so the rect keeps the view's
        // aspect ratio.
        ret.set(0, 0, 1f, 1f / ((float)chart.getWidth()/ chart.getHeight()));
        return ret;
    }

    public RectF getDrawingRectNoData(){
        RectF ret = new RectF();
        // Insets by 0.05 on the left, top and right, and scales the bottom by the aspect ratio,
        // e.g. 0.95 / 2 = 0.475 for 400x200.
        ret.set(0.05f, 0.05f, 0.95f, 0.95f / ((float)chart.getWidth()/ chart.getHeight()));
        return ret;
    }


    /**
     * Shrinks getDrawingRect by the scaled padding on each side.
     */
    public RectF getContentRect(){
        RectF ret = getDrawingRect();
        RectF result = ret;
        RectF paddingRect = new RectF();
        paddingRect.set(result.left + getPaddingLeft(),
                result.top + getPaddingTop(),
                result.right - getPaddingRight(),
                result.bottom - getPaddingBottom());
        return paddingRect;
    }
}
