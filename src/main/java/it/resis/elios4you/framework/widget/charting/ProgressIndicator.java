/*
 * Draws the chart's loading progress as centred text showing a whole-number percentage. initialize
 * must run before draw, because draw uses the text paint that initialize creates.
 */
package it.resis.elios4you.framework.widget.charting;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;

import it.resis.elios4you.framework.utilities.Utilities;

//a simple progress indicator
public class ProgressIndicator 
{
	//fields
	XYChart chart;
	Paint textProgressPaint;	
	float percentage = 0;
	
	//appearance
	private int color = Color.rgb(64, 64, 64);

	
	//main paint
	Paint gridPaint;
	
	//public methods 
	public ProgressIndicator(XYChart chart)
	{
		this.chart = chart;
	}
	
	public void setPercentage(float value)
	{
		this.percentage = value;
	}
	
	public float getPercentage()
	{
		return percentage;
	}

	public void initialize()
	{
	    //progress text
	    textProgressPaint = new Paint();
	    textProgressPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
	    textProgressPaint.setColor(Color.argb(255, 238, 238, 238));
	    textProgressPaint.setAntiAlias(true);
	    textProgressPaint.setTextAlign(Paint.Align.CENTER);
	    textProgressPaint.setStyle(Paint.Style.FILL);
	    // The text size is 50 multiplied by the chart's scale multiplier.
	    textProgressPaint.setTextSize(50*this.chart.getScaleMultiplier());
	    textProgressPaint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));

		//grid paint
		gridPaint = new Paint();
		gridPaint.setAntiAlias(true);
		gridPaint.setStyle(Paint.Style.STROKE);
		gridPaint.setColor(color);
	}
	
	/**
	 * The "%.0f" format rounds, so 42.6 is shown as "43 %". The text is placed at the relative
	 * position (0.5, 0.3).
	 */
	public void draw(Canvas canvas)
	{		
		//writes text to canvas       
        String text = String.format("%.0f", percentage)+" %";      
        Utilities.drawTextOnCanvasWithMagnifier(canvas, text, 0.5f, 0.3f, textProgressPaint);
	}
	
	public RectF getDrawingRect()
	{
		RectF rect = new RectF();
		// This is the unit square from 0 to 1 on both axes.
		rect.set(0, 0, 1, 1);
		return rect;
	}
}
