/*
 * Wraps a pie item together with the sum of all items, so it can report its share as a slice angle
 * in degrees or as a percentage.
 */
package it.resis.elios4you.framework.widget.charting;

public class PieChartItemExtended extends PieChartItem
{
	//fields
	private float total = 0;
	
	//constructors
	public PieChartItemExtended(float total, float value, String label, int color)
	{
		super(value, label, color);
		this.total = total;
	}
	
	public PieChartItemExtended(PieChartItem item, float total)
	{
		super(item.getValue(), item.getLabel(), item.getColor());
		this.total = total;
	}	
	
	//public methods
	//calculates the angle of this pie slice
	public float getAngle()
	{
		// For example, a value of 25 out of 100 gives 90 degrees. A total of zero gives NaN or
		// infinity by float division, not an exception.
		return 360 * (this.getValue()/total);
	}
	
	public float getPercentage()
	{
		return (this.getValue()/total) * 100f;
	}

}
