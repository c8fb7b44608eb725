/*
 * Draws the chart's unit label ("kW" by default) in the top-left corner of the chart area as a
 * bold filled pass followed by a thin outline pass of the same text. Text size and paddings are
 * stored as reference values and multiplied by the chart's scale multiplier when read, so they
 * follow the chart's width-scaled canvas. draw rebuilds both paints on every call, so setter
 * changes take effect on the next draw.
 */
package it.resis.elios4you.framework.widget.charting;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;

import it.resis.elios4you.framework.utilities.Utilities;

public class Unit {
	

	private String unitText="kW";
	private float unitTextSize=50;
	private int textColor=0x66FFFFFF;
	private Paint textPaint;
	private Paint textBorderPaint;
	private int borderColor=0x22000000;
	private float borderWidth= 0.005f;
	private float paddingLeft=10;
	private float paddingTop=10;

	XYChart chart;

	public Unit(XYChart chart){
		this.chart = chart;
	}
	public float getPaddingLeft() {
		// With the chart's multiplier of 1/600 on a canvas scaled to the view width, the default
		// 10 becomes about 0.0167 of the width.
		return paddingLeft*chart.getScaleMultiplier();
	}
	
	public void setPaddingLeft(float paddingImage) {
		this.paddingLeft = paddingImage;
	}
	public float getPaddingTop() {
		return paddingTop*chart.getScaleMultiplier();
	}
	
	public void setPaddingTop(float paddingTop) {
		this.paddingTop = paddingTop;
	}
	public String getUnitText() {
		return unitText;
	}
	public void setUnitText(String textUnit) {
		this.unitText = textUnit;
	}
	public float getUnitTextSize() {
		return unitTextSize;
	}
	public void setUnitTextSize(float textUnitSize) {
		this.unitTextSize = textUnitSize;
	}
	public int getUnitTextColor() {
		return textColor;
	}
	public void setUnitTextColor(int textUnitColor) {
		this.textColor = textUnitColor;
	}
	
	


	public void initialize()
	{
		textPaint = new Paint();
		textPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
		textPaint.setColor(textColor);
		textPaint.setAntiAlias(true);
		textPaint.setTextAlign(Paint.Align.LEFT);
		textPaint.setStyle(Paint.Style.FILL);
		textPaint.setTextSize(unitTextSize*chart.getScaleMultiplier());
		textPaint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
		
		textBorderPaint = new Paint();
		textBorderPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
		textBorderPaint.setColor(borderColor);
		// Stroke width is in width-scaled canvas units, so 0.005 is half a percent of the view
		// width.
		textBorderPaint.setStrokeWidth(borderWidth);
		textBorderPaint.setAntiAlias(true);
		textBorderPaint.setTextAlign(Paint.Align.LEFT);
		textBorderPaint.setStyle(Paint.Style.STROKE);
		textBorderPaint.setTextSize(unitTextSize*chart.getScaleMultiplier());
		textBorderPaint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
	}
	
	public void draw(Canvas canvas) 
	{
		if(!chart.hasData())
			return;
		
		initialize();
		
		RectF drawingRect = chart.getChartArea().getDrawingRect();
		
		// The measured text height is added to the top offset below because text is drawn from its
		// baseline; without it the label would rise above the chart area.
		float textSize = Utilities.getTextHeightByBounds(unitText, textBorderPaint, chart.getWidth());
		
		Utilities.drawTextOnCanvasWithMagnifier(canvas, unitText, drawingRect.left + getPaddingLeft(), drawingRect.top + getPaddingTop() + textSize, textPaint);
		Utilities.drawTextOnCanvasWithMagnifier(canvas, unitText, drawingRect.left + getPaddingLeft(), drawingRect.top + getPaddingTop() + textSize, textBorderPaint);
	}


}
