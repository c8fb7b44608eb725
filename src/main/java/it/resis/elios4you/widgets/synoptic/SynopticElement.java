package it.resis.elios4you.widgets.synoptic;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

import it.resis.elios4you.framework.data.DataSet;

/**
 * Base of the synoptic elements (MeterElement and its subclasses). It holds the element's title,
 * read from the standard android:text attribute of its XML tag, and is what
 * OnElementActionListener reports.
 */
public abstract class SynopticElement extends RelativeLayout {

	private static final int[] TEXT_ATTRS = { android.R.attr.text };

	/** Title of the element */
	private String text;

	public SynopticElement(final Context context, final AttributeSet attrs) {
		super(context, attrs);
		final TypedArray a = context.obtainStyledAttributes(attrs, TEXT_ATTRS);
		// A missing attribute leaves an empty title.
		text = a.getString(0);
		if (text == null) {
			text = "";
		}
		a.recycle();
	}

	public String getText() {
		return text;
	}

	public void setText(final String text) {
		this.text = text;
	}

	/**
	 * Sizes the texts after the element's height in pixels.
	 */
	public abstract void adjustTextHeight(float measuredHeight);

	/**
	 * Refreshes the element from the status data; elements fed by their container through setters
	 * keep this empty body.
	 */
	public void update(final DataSet dataSet) {
	}
}
