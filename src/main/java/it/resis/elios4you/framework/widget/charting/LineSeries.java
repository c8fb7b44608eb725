package it.resis.elios4you.framework.widget.charting;

import android.graphics.Paint;
import android.graphics.PointF;

public class LineSeries extends Series<PointF>
{
	private int lineColor;
	private int lineWidth;
	private String name;
	private boolean showSeriesPointSymbol = false;

	public LineSeries(int color, int width, String name)
	{
		super();
		this.lineColor = color;
		this.lineWidth = width;
		this.name = name;
	}

	/**
	 * Adds the point and widens the range to its y value.
	 */
	public void addPoint(PointF point)
	{
		points.add(point);
		computeMinMax(point.y);
	}

	/**
	 * The chart canvas is scaled by the view width, so the width in pixels is multiplied by the
	 * chart's scale (e.g. width 3 at scale 1/600 is 3 px on a 600 px wide chart).
	 */
	public Paint getLinePaint(float scale)
	{
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeWidth(lineWidth * scale);
		paint.setColor(lineColor);
		return paint;
	}

	public boolean isShowSeriesPointSymbol()
	{
		return showSeriesPointSymbol;
	}
}
