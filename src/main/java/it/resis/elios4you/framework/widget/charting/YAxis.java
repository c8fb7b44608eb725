/*
 * Lays out and draws the value labels of an XYChart's vertical scale and supplies the matching
 * tick positions. getDrawingRect places the axis strip using the chart canvas rectangle, its
 * paddings and the X axis height. getScaleRect then insets that strip by this axis's paddings and
 * by half label heights. draw and getScaleNickPositions both split the scale rectangle into the
 * same n equal steps, so labels line up with ticks. Paddings are stored unscaled and multiplied by
 * the chart's scale multiplier on every read.
 */
package it.resis.elios4you.framework.widget.charting;

import android.annotation.SuppressLint;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.RectF;
import android.graphics.Typeface;

import it.resis.elios4you.framework.utilities.Utilities;

public class YAxis {
	XYChart chart;
	
	/**
	 * Range spread over the scale; when the two are equal, draw shows no labels and
	 * getScaleNickPositions returns an empty array.
	 */
	private double valueMin = 0;
	private double valueMax = 3;		
	/**
	 * Requested step between labels: the division count is (valueMax - valueMin) / mainUnit
	 * truncated, raised to at least 1 and capped at maxDivisions.
	 */
	private double mainUnit = 0.5;
	private int maxDivisions = 10; 
	private boolean scaleLabelsAuto = false;
	private boolean showRoundedIntegerValues = true;
	/**
	 * When false and valueMin is 0, the bottom label is skipped, though its tick position is still
	 * returned.
	 */
	private boolean showZero = false;

	/**
	 * Used both to print labels and to measure them; the layout measures only the valueMin and
	 * valueMax labels.
	 */
	private String scaleValueFormat = "%.1f";
	private float scaleTextSize = 20;
	private int scaleTextColor = 0XFFE0E0E0;
	
	private float paddingLeft = 0;		
	private float paddingRight = 10;		
	private float paddingTop = 10;
	private float paddingBottom = 0;
	
	private Paint scalePaint;
	private Paint areaPaint;

	public YAxis(XYChart chart) {
		this.chart = chart;
		
		areaPaint = new Paint();
		areaPaint.setAntiAlias(true);
		areaPaint.setStyle(Style.FILL);
		areaPaint.setColor(Color.RED);
		

		scalePaint = new Paint();
		scalePaint.setFlags(Paint.ANTI_ALIAS_FLAG);
		scalePaint.setColor(this.scaleTextColor);
		scalePaint.setAntiAlias(true);
		// Labels are right-aligned, so draw anchors them at the scale rectangle's right edge.
		scalePaint.setTextAlign(Align.RIGHT);
		scalePaint.setStyle(Style.FILL);
		// Text size is fixed here from the chart's scale multiplier at construction.
		scalePaint.setTextSize(scaleTextSize * chart.getScaleMultiplier());
		scalePaint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
	}
	
	public boolean isScaleLabelsAuto() {
		return scaleLabelsAuto;
	}

	public void setScaleLabelsAuto(boolean scaleLabelsAuto) {
		this.scaleLabelsAuto = scaleLabelsAuto;
	}
	
	public boolean getDebugMode()
	{
		return chart.getDebugMode();
	}

	public double getValueMin() {
		return valueMin;
	}
	
	public void setValueMin(double valueMin) {
		this.valueMin = valueMin;
	}
	
	public double getValueMax() {
		return valueMax;
	}
	
	public void setValueMax(double valueMax) {
		this.valueMax = valueMax;
	}
	
	public double getMainUnit() {
		return mainUnit;
	}	

	public void setMainUnit(float mainUnit) {
		this.mainUnit = mainUnit;
	}
	
	/**
	 * Each padding getter returns the stored value times the chart's scale multiplier; each setter
	 * stores the unscaled value.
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
	
	@SuppressLint("DefaultLocale")
	public void draw(Canvas canvas)
	{
		if(!chart.hasData())
			return;
		
		RectF drawingRect = getDrawingRect();
		RectF scaleRect = getScaleRect();
		
		if(getDebugMode())
		{
			areaPaint.setColor(Color.RED);
			canvas.drawRect(drawingRect, areaPaint);
			areaPaint.setColor(0XFFAA0000);
			canvas.drawRect(scaleRect, areaPaint);
		}
			
		// With an empty range every label would show the same value, so only the debug rectangles
		// are drawn.
		if(valueMax == valueMin)
			return;
		
	    String sVal = "";	    
		
		float h;
		double val;
		// Half the label height, added to the baseline so each label's text is centered on its
		// tick.
		float textHeight = Utilities.getTextHeight(scalePaint) / 2;
		
	    int n;
	    
	    // Example: a range of 0 to 3 with mainUnit 0.5 gives 6 divisions, and mainUnit 0.2 gives
	    // 15, capped to 10. A zero mainUnit makes the double division infinite, which casts to
	    // Integer.MAX_VALUE and is then capped.
	    if(!this.scaleLabelsAuto)
	    	n = Math.max(1, (int)((valueMax - valueMin) / mainUnit));
	    else
	    	n = 10;
	    
	    if(n > this.maxDivisions)
	    	n = this.maxDivisions;
		 	
	    for(int i = 0; i <= n; i++)
	    {
	    	if(!this.showZero && i == 0 && this.getValueMin() == 0)
	    		continue;
	    	
	    	// Labels are spaced by range / n, not by mainUnit, so truncation shifts them: a range
	    	// of 0 to 1 with mainUnit 0.3 gives n = 3 and labels 0, 0.333, 0.667 and 1.
	    	val = this.getValueMin() + i * (this.valueMax - this.valueMin) / n;
	    	sVal = String.format(scaleValueFormat, val);
	    	// A whole value such as 2.0 is printed as 2, with no decimals.
	    	if(this.showRoundedIntegerValues && val == (float)(int)val)
	    		sVal = String.format("%.0f", val);
	    	
	    	h = (float)i * scaleRect.height() / n;
	    	
	    	Utilities.drawTextOnCanvasWithMagnifier(canvas, sVal, scaleRect.right, scaleRect.bottom - h + textHeight, scalePaint);
	    }		
	}

	public float[] getScaleNickPositions()
	{
		float[] res = new float[0];
		
		if(valueMax == valueMin)
			return res;
		
		int n;
	    
	    // n must be computed exactly as in draw, or ticks and labels fall out of step.
	    if(!this.scaleLabelsAuto)
	    	n = Math.max(1, (int)((this.valueMax - this.valueMin) / mainUnit));
	    else
	    	n = 10;
	    
	    if(n > this.maxDivisions)
	    	n = this.maxDivisions;
	    
	    float h;
	    
		RectF scaleRect = this.getScaleRect();		 	
		
	    res = new float[n + 1];
		
		for(int i = 0; i <= n; i++)
	    {
	    	h = (float)i * scaleRect.height() / n;
		    
	    	// Coordinates run upward from scaleRect.bottom: index 0 is the bottom tick, and the
	    	// array holds n + 1 entries.
	    	res[i] = scaleRect.bottom - h;
	    }
		
		return res;
	}

	private float getScaleTextWidth()
	{
		// The formatted valueMax label sets how much width the strip reserves for text.
		return Utilities.getTextWidthByBounds(String.format(scaleValueFormat, this.valueMax), this.scalePaint, chart.getWidth());
	}
	
	private float getScaleWidth()
	{
		return this.getScaleTextWidth() + this.getPaddingLeft() + this.getPaddingRight();
	}

	public RectF getDrawingRect()
	{
		RectF drawingRect = new RectF();
		RectF chartRect = chart.getChartCanvas().getDrawingRect();
		
		float textHeightMin = Utilities.getTextHeightByBounds(String.format(this.scaleValueFormat, this.valueMin), this.scalePaint, chart.getWidth());
		
		// The bottom is pushed down by half the valueMin label height plus paddingBottom.
		// getScaleRect takes both back off, so the scale bottom sits exactly the X axis height
		// above the canvas's padded bottom.
		drawingRect.set(
				chartRect.left + chart.getChartCanvas().getPaddingLeft(), 
				chartRect.top + chart.getChartCanvas().getPaddingTop(),
				chartRect.left + chart.getChartCanvas().getPaddingLeft() + getScaleWidth(),
				chartRect.bottom - chart.getChartCanvas().getPaddingBottom() - chart.getXAxis().getHeight() + textHeightMin / 2 + getPaddingBottom());
		
		return drawingRect;
	}
	
	public RectF getScaleRect()
	{
		RectF rect = this.getDrawingRect();
	    RectF scaleRect = new RectF();
	    
	    float textHeightMax = Utilities.getTextHeightByBounds(String.format(this.scaleValueFormat, this.valueMax), this.scalePaint, chart.getWidth());
	    float textHeightMin = Utilities.getTextHeightByBounds(String.format(this.scaleValueFormat, this.valueMin), this.scalePaint, chart.getWidth());
	    
	    // The width comes out equal to the measured valueMax label width. The top leaves half the
	    // valueMax label height above the highest tick.
	    scaleRect.set(rect.left + getPaddingLeft(), rect.top + getPaddingTop() + textHeightMax / 2, rect.right - getPaddingRight(), rect.bottom - getPaddingBottom() - textHeightMin / 2);
	    
	    return scaleRect;
	}	
}
