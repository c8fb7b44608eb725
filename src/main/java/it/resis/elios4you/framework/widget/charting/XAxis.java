/*
 * Lays out and draws the time axis below the chart. Time stamps between valueMin and valueMax are
 * mapped linearly into the chart area's content rectangle, formatted with labelTimeFormat and
 * drawn with a tick. The step between labels comes from getTimeIncrement, which depends on the
 * data granularity. The vertical grid's drawUnitCount thinning is applied so that labels sit on
 * grid lines. Layout depends on the Y axis and chart canvas rectangles, while the scale rectangle
 * and recalcScale are left to subclasses.
 */
package it.resis.elios4you.framework.widget.charting;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;

import it.resis.elios4you.framework.data.DataGranularity;
import it.resis.elios4you.framework.utilities.Utilities;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public abstract class XAxis {
	protected float scaleTextSize = 20;
	protected int scaleTextColor = 0xFFE0E0E0;
	public DataGranularity dataGranularity = DataGranularity.QUARTER_OF_HOUR;
	public long labelDisplacement=0;
	public String labelTimeFormat = "HH:mm";
	public float labelsSizeScale=1;
	public Boolean forceLabelOnGrid=true;
	public boolean preventLabelOverlay=true;
	
	protected long valueMin=0;
	protected long valueMax=1;

	protected float paddingLeft=10;
	protected float paddingRight=10;
	protected float paddingTop=10;
	protected float paddingBottom=0;
	/**
	 * Millisecond durations; these products fit in an int, for example a day is 86,400,000.
	 */
	public static final long A_QUARTER_OF_HOUR = 15*60*1000;
	public static final long A_HOUR = 60*60*1000;
	public static final long A_DAY = 24*60*60*1000;
	
	
	protected Paint scalePaint;
	protected Paint areaPaint;
	XYChart chart;
	protected float labelGrowFactor=1.25f;

	public XAxis(XYChart chart){
		this.chart = chart;

		areaPaint = new Paint();
		areaPaint.setAntiAlias(true);
		areaPaint.setStyle(Paint.Style.FILL);
		areaPaint.setColor(0xFF00FF00);

		scalePaint = new Paint();
		scalePaint.setFlags(Paint.ANTI_ALIAS_FLAG);
		scalePaint.setColor(scaleTextColor);
		scalePaint.setAntiAlias(true);
		scalePaint.setTextAlign(Paint.Align.CENTER);
		scalePaint.setStyle(Paint.Style.FILL);
		scalePaint.setTextSize(scaleTextSize *chart.getScaleMultiplier());
		scalePaint.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
	}

	public boolean getDebugMode()
	{
		return chart.getDebugMode();
	}
	public long getValueMin() {
		return valueMin;
	}
	
	public void setValueMin(long axisValueMin) {
		this.valueMin = axisValueMin;
	}
	public long getValueMax() {
		return valueMax;
	}
	
	public void setValueMax(long axisValueMax) {
		this.valueMax = axisValueMax;
	}
	
	
	
	public float getPaddingLeft() {
		return paddingLeft*chart.getScaleMultiplier();
	}
	
	public void setPaddingLeft(float paddingLeft) {
		this.paddingLeft = paddingLeft;
	}
	public float getPaddingRight() {
		return paddingRight*chart.getScaleMultiplier();
	}
	
	public void setPaddingRight(float paddingRight) {
		this.paddingRight = paddingRight;
	}
	public float getPaddingTop() {
		return paddingTop*chart.getScaleMultiplier();
	}
	
	public void setPaddingTop(float paddingTop) {
		this.paddingTop = paddingTop;
	}
	
	public float getPaddingBottom() {
		return paddingBottom*chart.getScaleMultiplier();
	}
	
	public void setPaddingBottom(float paddingBottom) {
		this.paddingBottom = paddingBottom;
	}
	/**
	 * Returns the step in milliseconds from a given time to the next; only the MONTH case depends
	 * on value.
	 */
	public long getTimeIncrement(long value){
		long inc=0;
		Calendar c;
		switch(dataGranularity){
		case QUARTER_OF_HOUR:
			inc=A_QUARTER_OF_HOUR;
			break;
		case HOUR:
			inc=A_HOUR;
			break;
		case DAY:
			inc=A_DAY;
			break;	
		case MONTH:
			Date dt = new Date(value);
			c = Calendar.getInstance();
			c.setTime(dt);
			// Uses the length of the month containing value in the default time zone: a time in a
			// 30-day month gives 30 × 86,400,000 = 2,592,000,000 ms.
			inc=c.getActualMaximum(Calendar.DAY_OF_MONTH) * A_DAY;
			break;	
		}	
		return inc;
	}
	public void draw(Canvas canvas)
	{
		if(!chart.hasData())
			return;

		RectF drawingRect = getDrawingRect();
		RectF contentRect = getScaleRect();
		RectF chartAreaRect = chart.getChartArea().getContentRect();

		if(getDebugMode())
		{
			areaPaint.setColor(0xFFFF0000);
			canvas.drawRect(drawingRect, areaPaint);

			areaPaint.setColor(0xFFAA0000);
			canvas.drawRect(contentRect, areaPaint);
		}
		
		// Locale.US keeps label text independent of the device language; the time zone is the
		// default one.
		SimpleDateFormat sdFormat = new SimpleDateFormat(labelTimeFormat, Locale.US);
		
		

		long valX =valueMin;
		// The height is measured once on two concatenated labels and reused as the baseline offset
		// for every label.
		float scaleTextHeight = Utilities.getTextHeightByBounds(formatLabelValue(valueMax,sdFormat ) + formatLabelValue(valueMax,sdFormat ), scalePaint, chart.getWidth());
		float lastTextMaxX=0;
		float currentTextMinX=0;
		float currentTextMaxX=0;
		boolean drawLabel=true;
		// The counter starts at drawUnitCount so the first time step gets a label, matching
		// VerticalGrid.
		int i = chart.getVerticalGrid().drawUnitCount;
		while (valX<= chart.getXAxis().getValueMax())
		{
			i++;
			if(i>=chart.getVerticalGrid().drawUnitCount) {
				String label = formatLabelValue(valX, sdFormat);
				float left = translatePoint(chartAreaRect, valX + chart.getXAxis().labelDisplacement);

				float x = left;
				// Half of the grown label width: a label 0.04 wide gives w = 0.04 × 1.25 / 2 =
				// 0.025.
				float w = (Utilities.getTextWidthByBounds(label, scalePaint, chart.getWidth()) * labelGrowFactor) / 2;

				// skip labels that would overlap the previously drawn one
				if(preventLabelOverlay){
					// With x = 0.5 the label spans 0.475 to 0.525; a next label at 0.51 starts at
					// 0.485, before 0.525, so it is skipped. Only drawn labels move lastTextMaxX,
					// so later labels are compared with the last one actually shown.
					currentTextMinX = (x - w * labelsSizeScale);
					drawLabel=false;
					if (currentTextMinX >= lastTextMaxX) {
						drawLabel=true;
					}
				}

				currentTextMaxX = x + (w * labelsSizeScale);


				// Labels whose right edge would pass the axis rectangle are dropped, not clipped.
				if (drawLabel && currentTextMaxX < drawingRect.right) {
					lastTextMaxX = currentTextMaxX;
					Utilities.drawTextOnCanvasWithMagnifier(canvas, label, left, contentRect.top + scaleTextHeight, scalePaint);
					// The tick runs from the top of the scale rectangle up to the top of the axis
					// rectangle.
					canvas.drawLine(left, contentRect.top, left, drawingRect.top, scalePaint);
				}
				i = 0;
			}
			valX=valX+ getTimeIncrement(valX);
		}
		
	}

	private float getScaleTextHeight()
	{
		SimpleDateFormat sdFormat = new SimpleDateFormat(labelTimeFormat, Locale.US);
		return Utilities.getTextHeightByBounds(formatLabelValue(valueMin,sdFormat ) + formatLabelValue(valueMax,sdFormat ), scalePaint, chart.getWidth());
	}
	
	public float getHeight()
	{	
		// Axis height is the label text height plus scaled top and bottom padding; getDrawingRect
		// uses it to size the strip.
		return getScaleTextHeight() + getPaddingTop() + getPaddingBottom();
	}
	
	public RectF getDrawingRect()
	{
		RectF drawingRect = new RectF();

		RectF chartCanvasRect = chart.getChartCanvas().getDrawingRect();
		RectF contentRectGrid = chart.getYAxis().getDrawingRect();
		// A strip at the bottom of the chart canvas, above its bottom padding, running from the Y
		// axis's right edge to the canvas's right padding.
		drawingRect.set(contentRectGrid.right, chartCanvasRect.bottom - chart.getChartCanvas().getPaddingBottom() - getHeight(), chartCanvasRect.right - chart.getChartCanvas().getPaddingRight(), chartCanvasRect.bottom - chart.getChartCanvas().getPaddingBottom());

		return drawingRect;
	}
	
	public abstract RectF getScaleRect();
	
	private float translatePoint(RectF drawingRect, float point)
    {
        return drawingRect.left + drawingRect.width() * (point - chart.getXAxis().getValueMin()) / (chart.getXAxis().getValueMax() - chart.getXAxis().getValueMin());
    }
	
	public abstract boolean recalcScale();
	
	public String formatLabelValue(long value, SimpleDateFormat formatter)
	{
		String label = "";

		label=formatter.format(new Date(value));
		return label;
	}

}
