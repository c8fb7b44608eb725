package it.resis.elios4you.framework.svg;

import android.content.res.Resources;
import android.graphics.Picture;
import android.graphics.drawable.PictureDrawable;

import com.caverock.androidsvg.SVG;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Renders raw SVG resources to pictures (androidsvg) and keeps them, so each resource, or each
 * resource with a colour swap, is parsed once and its picture shared by every drawable made from it.
 */
public class SvgCache
{
	private static final HashMap<String, Picture> cache = new HashMap<String, Picture>();

	/**
	 * Drawable of the raw SVG; null for id 0.
	 */
	public static PictureDrawable getSvgPictureDrawable(Resources resources, int rawId)
	{
		Picture picture = getCachedSvgPicture(resources, rawId);
		return picture == null ? null : new PictureDrawable(picture);
	}

	/**
	 * Drawable of the raw SVG with every occurrence of searchColor (as #RRGGBB text, any case)
	 * replaced by replaceColor; alpha is ignored. Null for id 0.
	 */
	public static PictureDrawable getSvgPictureDrawable(Resources resources, int rawId, int searchColor, int replaceColor)
	{
		if (rawId == 0)
			return null;

		String key = rawId + ":" + toHexColor(searchColor) + ":" + toHexColor(replaceColor);
		Picture picture;
		synchronized (cache)
		{
			picture = cache.get(key);
			if (picture == null)
			{
				String svgText = readRawText(resources, rawId);
				svgText = Pattern.compile(Pattern.quote(toHexColor(searchColor)), Pattern.CASE_INSENSITIVE)
						.matcher(svgText).replaceAll(Matcher.quoteReplacement(toHexColor(replaceColor)));
				picture = render(svgText);
				cache.put(key, picture);
			}
		}
		return new PictureDrawable(picture);
	}

	/**
	 * Picture of the raw SVG; null for id 0.
	 */
	public static Picture getCachedSvgPicture(Resources resources, int rawId)
	{
		if (rawId == 0)
			return null;

		String key = String.valueOf(rawId);
		synchronized (cache)
		{
			Picture picture = cache.get(key);
			if (picture == null)
			{
				picture = render(readRawText(resources, rawId));
				cache.put(key, picture);
			}
			return picture;
		}
	}

	private static String toHexColor(int color)
	{
		return String.format("#%06X", color & 0xFFFFFF);
	}

	private static Picture render(String svgText)
	{
		try
		{
			return SVG.getFromString(svgText).renderToPicture();
		}
		catch (Exception e)
		{
			throw new IllegalArgumentException("Invalid SVG", e);
		}
	}

	private static String readRawText(Resources resources, int rawId)
	{
		InputStream inputStream = resources.openRawResource(rawId);
		try
		{
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			int count;
			while ((count = inputStream.read(buffer)) != -1)
				outputStream.write(buffer, 0, count);
			return outputStream.toString("UTF-8");
		}
		catch (IOException e)
		{
			throw new IllegalStateException(e);
		}
		finally
		{
			try
			{
				inputStream.close();
			}
			catch (IOException e) { }
		}
	}
}
