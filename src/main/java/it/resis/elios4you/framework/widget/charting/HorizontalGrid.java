/*
 * Draws dashed horizontal grid lines across the plot, one at each tick position of the chart's Y
 * axis. The lines run from the right edge of the Y axis area to the right edge of the chart
 * content. Nothing is drawn while the chart has no data.
 */
package it.resis.elios4you.framework.widget.charting;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.RectF;

//an horizontal grid
public class HorizontalGrid 
{
	private int color = Color.rgb(64, 64, 64);
	private boolean drawZeroLine = false;
	
    //chart
	XYChart chart;
	
	
	//main paint
	Paint gridPaint;
	
	//public methods 
	public HorizontalGrid(XYChart chart)
	{
		this.chart = chart;
	}

	public void initialize()
	{
		//grid paint
		gridPaint = new Paint();
		gridPaint.setAntiAlias(true);
		gridPaint.setStyle(Paint.Style.STROKE);
		// The dash pattern alternates on and off intervals of 0.003 in canvas units.
		gridPaint.setPathEffect(new DashPathEffect(new float[]{0.003f, 0.003f}, 0));
		gridPaint.setColor(color);	
	}
	
	public void draw(Canvas canvas)
	{			
		//no data ? do nothing
		if(!chart.hasData())
			return;
		
		// The paint is rebuilt on every draw, so a change to color takes effect on the next draw.
		initialize();

		//local variables
		RectF drawingRect = getDrawingRect();
		
		//draws horizontal lines in the canvas
		float[] scaleNickPositions = chart.getYAxis().getScaleNickPositions();
		for(int i = 0; i < scaleNickPositions.length; i++)
		{
			// The line at index 0 is skipped unless drawZeroLine is set.
			if(drawZeroLine || i != 0)
				canvas.drawLine(drawingRect.left, scaleNickPositions[i], drawingRect.right, scaleNickPositions[i], gridPaint);
		}
	}
	
	public RectF getDrawingRect()
	{
		//local variables
		RectF drawingRect = new RectF();
		RectF contentRect = chart.getChartCanvas().getContentRect();
		RectF yAxisDrawingRect = chart.getYAxis().getDrawingRect();
		RectF yAxisScaleRect = chart.getYAxis().getScaleRect();
		
		//populate drawing region
		drawingRect.set(yAxisDrawingRect.right, yAxisScaleRect.top, contentRect.right, yAxisScaleRect.bottom);
		
		return drawingRect;
	}
}
