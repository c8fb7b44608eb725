package it.resis.elios4you.framework.widget.charting;

import android.graphics.PointF;

//a simple text label used by multiple components
public class Label
{
	//fields
	String text;
	PointF point;
	
	//public methods
	public String getText()
	{
		return text;
	}

	public void setText(String text)
	{
		this.text = text;
	}

	public PointF getPoint()
	{
		return point;
	}

	public void setPoint(PointF point)
	{
		this.point = point;
	}
	
	/**
	 * The point object is stored by reference, so later changes to it move the label.
	 */
	public Label( String text, PointF point )
	{
		this.text = text;
		this.point = point;
	}	
}
