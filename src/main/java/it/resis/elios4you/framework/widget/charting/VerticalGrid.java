/*
 * Draws dashed vertical grid lines across the chart area at each X-axis time step, keeping one
 * line every drawUnitCount steps; XAxis reads the same counter so its labels land on these lines.
 */
package it.resis.elios4you.framework.widget.charting;

import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.RectF;

public class VerticalGrid {
	private int color = 0xFF404040;
	
	Paint gridPaint;
	
	
    XYChart chart;
    
    public int drawUnitCount =1;
	
	public VerticalGrid(XYChart chart) {
		this.chart = chart;
	}

	

	public void initialize() 
	{
		gridPaint = new Paint();
		gridPaint.setAntiAlias(true);
		gridPaint.setStyle(Paint.Style.STROKE);
		gridPaint.setPathEffect(new DashPathEffect(new float[]{0.003f,0.003f},0));
		gridPaint.setColor(color);

	}

	public void draw(Canvas canvas)
	{
		if(!chart.hasData())
			return;

		initialize();
		
		RectF drawingRect = getDrawingRect();
		RectF contentRect = chart.getChartArea().getContentRect();

		long  val= chart.getXAxis().getValueMin();

		// Starting the counter at drawUnitCount makes the first step draw; with drawUnitCount 3,
		// lines fall on steps 0, 3, 6 and so on.
		int i=drawUnitCount;
		// The bound adds one increment, so a line can also fall one step past valueMax.
		while (val<=chart.getXAxis().getValueMax()+ chart.getXAxis().getTimeIncrement(val))
		{
			
			i++;
			if(i>=drawUnitCount)
			{
				float left =translatePoint(contentRect, val);
	
				canvas.drawLine(left, drawingRect.bottom, left, drawingRect.top, gridPaint);
				i=0;
			}
			val =val+ chart.getXAxis().getTimeIncrement(val);
		}
		

	}

	public RectF getDrawingRect() 
	{
		RectF drawingRect = new RectF();
		
		RectF contentRect = chart.getChartCanvas().getContentRect();
		RectF contentRectGrid = chart.getYAxis().getDrawingRect();
		RectF contentRectAxis = chart.getYAxis().getScaleRect();

		drawingRect.set(contentRectGrid.right, contentRect.top, contentRect.right, contentRectAxis.bottom);

		return drawingRect;
	}
	
	private float translatePoint(RectF drawingRect, float point)
    {
        // Maps a time linearly onto the rectangle's width: with min 0, max 100 and a rect from 0.1
        // to 0.9, time 25 lands at 0.3.
        return drawingRect.left + drawingRect.width() * (point - chart.getXAxis().getValueMin()) / (chart.getXAxis().getValueMax() - chart.getXAxis().getValueMin());
    }
}
