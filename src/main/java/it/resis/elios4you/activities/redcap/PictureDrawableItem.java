package it.resis.elios4you.activities.redcap;

import android.graphics.drawable.PictureDrawable;

/**
 * One cell of the icon grid: an SVG picture and its caption.
 */
public class PictureDrawableItem
{
	private PictureDrawable image;
	private String title;

	public PictureDrawableItem(PictureDrawable image, String title)
	{
		this.image = image;
		this.title = title;
	}

	public PictureDrawable getImage()
	{
		return image;
	}

	public String getTitle()
	{
		return title;
	}
}
