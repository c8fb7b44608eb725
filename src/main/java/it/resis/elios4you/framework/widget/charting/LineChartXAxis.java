/*
 * Gives the line chart an X axis whose scale area is narrowed, so the time labels at the minimum
 * and maximum values fit inside the drawing area. The axis never recalculates its scale.
 */
package it.resis.elios4you.framework.widget.charting;

import android.graphics.RectF;
import android.text.format.DateFormat;

import it.resis.elios4you.framework.utilities.Utilities;

public class LineChartXAxis extends XAxis
{

	//public methods
	public LineChartXAxis(XYChart chart)
	{
		super(chart);
	}
	
	/**
	 * Insets the drawing rectangle by the padding and by half the width of each end label. This
	 * lets a label centred on the first or last tick stay inside the rectangle. For example, a
	 * 40-pixel minimum label moves the left edge in by 20.
	 */
	@Override
	public RectF getScaleRect()
	{
		//local variables
		RectF drawingRect = getDrawingRect();
		RectF res = new RectF();
		
		String maxTime = (String) DateFormat.format(labelTimeFormat, getValueMax());
		String minTime = (String) DateFormat.format(labelTimeFormat, getValueMin());
		float widthMinTxt = Utilities.getTextWidthByBounds(minTime, this.scalePaint, this.chart.getWidth());
		float widthMaxTxt = Utilities.getTextWidthByBounds(maxTime, this.scalePaint, this.chart.getWidth());
		
		res.set(drawingRect.left + this.getPaddingLeft() + widthMinTxt/2,
				drawingRect.top + this.getPaddingTop(),
				drawingRect.right - this.getPaddingRight()- widthMaxTxt/2, 
				drawingRect.bottom - this.getPaddingBottom());
		
		return res;
	}
	
	@Override
	public boolean recalcScale()
	{
		// Returns false unconditionally.
		return false;
	}
}
