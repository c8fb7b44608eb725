package it.resis.elios4you.framework.widget.charting;

import java.util.ArrayList;

/**
 * Points of one chart series, its visibility and the range of its values (min and max start at 0,
 * the baseline the charts always show).
 */
public abstract class Series<T>
{
	protected ArrayList<T> points = new ArrayList<T>();
	private boolean visible = true;
	protected float min = 0;
	protected float max = 0;

	public ArrayList<T> getPoints()
	{
		return points;
	}

	public boolean isVisible()
	{
		return visible;
	}

	public void setVisible(boolean visible)
	{
		this.visible = visible;
	}

	public float getMin()
	{
		return min;
	}

	public float getMax()
	{
		return max;
	}

	/**
	 * Empties the series and resets its range.
	 */
	public void initialize()
	{
		points.clear();
		min = 0;
		max = 0;
	}

	public void computeMinMax(float value)
	{
		computeMin(value);
		computeMax(value);
	}

	public void computeMin(float value)
	{
		min = Math.min(min, value);
	}

	public void computeMax(float value)
	{
		max = Math.max(max, value);
	}
}
