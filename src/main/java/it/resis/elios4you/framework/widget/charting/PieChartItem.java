/*
 * Holds one pie slice: its value, label and colour, set once by the constructor and only read
 * afterwards.
 */
package it.resis.elios4you.framework.widget.charting;

public class PieChartItem
{
	//fields
	private float value;
	private String label;
	private int color;

	//constructors
	public PieChartItem(float value, String label, int color)
	{
		this.value = value;
		this.label = label;
		this.color = color;
	}

	//public methods
	public float getValue()
	{
		return value;
	}

	public String getLabel()
	{
		return label;
	}

	public int getColor()
	{
		return color;
	}
}
