/*
 * Draws each visible series as a polyline. The series values are mapped from the axis ranges into
 * the chart's content rectangle, and a small dot can be drawn at each vertex. When the view is
 * inflated from XML, the status strings come from styled attributes and, after inflation, a
 * time-based X axis is installed. Outside edit mode, the X axis exists only once onFinishInflate
 * has run.
 */
package it.resis.elios4you.framework.widget.charting;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;

import it.resis.elios4you.R;

public class LineChart extends XYChart 
{
	//public methods
	public LineChart(Context context) 
	{
		super(context);
		
	}
	
	public LineChart(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		
		//set view attributes
		parseAttributes( context.obtainStyledAttributes( attrs, R.styleable.LineChart ));
	}
	
	private void parseAttributes(TypedArray styledAttrs)
	{
		//get string from XML
		textWaitingData = styledAttrs.getString(R.styleable.LineChart_text_waiting_data);
		textNoData = styledAttrs.getString(R.styleable.LineChart_text_no_data);
		textIntervalTooLong = styledAttrs.getString(R.styleable.LineChart_text_interval_too_long);		
		styledAttrs.recycle(); 
	}
	
	@Override
	protected void onFinishInflate()
	{
		//call super method
		super.onFinishInflate();
		
	    // initialize graph components
	    initialize();
	}
	
	private void initialize()
	{
		//in edit mode exit
		if(isInEditMode()) 
			return;
		
		//initialize X Axis
		xAxis = new LineChartXAxis(this);
	}
	
	@Override
	protected void drawSeries(Canvas canvas) 
	{   
		//preparing variables
		RectF drawingRect = chartArea.getContentRect();
		
		Paint chartLinePaint = null;
		Integer count = null;
		Path path = null;
		PointF point = null;
		LineSeries linePlot = null;

		//drawing plot lines
		for (int j = 0; j < series.size(); j++)
		{
			//first row
			linePlot = (LineSeries)series.get(j);
			// A hidden series adds no path and no point dots.
			if(!linePlot.isVisible())
				continue;

			//get line paint
			chartLinePaint = linePlot.getLinePaint(getScaleMultiplier()); 

			//find path points
			count = ((LineSeries)series.get(j)).getPoints().size();
			
			path = new Path();
			path.reset();
			
			//first point actions
			point = translatePoint(drawingRect, new PointF(((LineSeries)series.get(j)).getPoints().get(0).x, ((LineSeries)series.get(j)).getPoints().get(0).y));
			path.moveTo(point.x, point.y);
			if(linePlot.isShowSeriesPointSymbol())
			{
			    // The dot radius is 0.01 in canvas units.
			    canvas.drawCircle(point.x, point.y, 0.01f, linePlot.getLinePaint(getScaleMultiplier()));
 			}			
			//all other points
			for(int i = 1; i < count; i++)
			{
				point = translatePoint(drawingRect, new PointF(((LineSeries)series.get(j)).getPoints().get(i).x, ((LineSeries)series.get(j)).getPoints().get(i).y));
				path.lineTo(point.x, point.y);

    			if(linePlot.isShowSeriesPointSymbol())
    			{
    				canvas.drawCircle(point.x, point.y, 0.01f, chartLinePaint);
     			}
			}
			
			//draws connection line
			canvas.drawPath(path, chartLinePaint);
			
		}	
	}

	/**
	 * Maps value X linearly into [left, right] and value Y into [bottom, top], so Y is flipped.
	 * For example, with left 0, width 100 and an X range of 0 to 10, x=5 becomes 50. With bottom
	 * 100, height 100 and a Y range of 0 to 50, y=10 becomes 80.
	 */
	private PointF translatePoint(RectF drawingRect, PointF point)
	{
		//local variables
		PointF resPoint = new PointF();
		
		//calculates new pt.x
		resPoint.x = drawingRect.left + drawingRect.width()*(point.x-xAxis.getValueMin())/(xAxis.getValueMax() - xAxis.getValueMin());
		//calculates new pt.y
		resPoint.y = (float)(drawingRect.bottom - drawingRect.height()*(point.y-yAxis.getValueMin())/(yAxis.getValueMax() - yAxis.getValueMin()));

		
		return resPoint;
	}
}
