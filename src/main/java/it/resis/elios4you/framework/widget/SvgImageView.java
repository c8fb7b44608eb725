/*
 * An ImageView that shows an SVG raw resource as a picture drawable from SvgCache, with the
 * resource id taken from styled attributes or set later in code. Inflation forces a software layer
 * and loads the first drawable. setSvgResource reloads only when the id changes, and replaceColor
 * redraws the current resource with one color substituted.
 */
package it.resis.elios4you.framework.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import it.resis.elios4you.R;
import it.resis.elios4you.framework.svg.SvgCache;

// *********************************************************************************************************************
@SuppressLint("InlinedApi") public class SvgImageView 							extends				ImageView {
	// attributes
	private int									svgResourceId = 0;

	// constructor(s)
	// ---------------------------------------------------------------------------------------------------------------------
	public SvgImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// parse attributes
		parseAttributes(context.obtainStyledAttributes(attrs, R.styleable.SvgImageView));
	}

	// private methods
	// ---------------------------------------------------------------------------------------------------------------------
	private void parseAttributes(TypedArray styledAttributes) {
		// Index 2 holds the resource; 0 means no image, so an unset attribute leaves the view
		// without a drawable.
		this.svgResourceId = styledAttributes.getResourceId(2, 0);
		styledAttributes.recycle();
	}

	// overriden methods
	// ---------------------------------------------------------------------------------------------------------------------
	@SuppressLint("NewApi") @Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		if (this.isInEditMode()) return;
		// software layer required by picture drawable due to android vector rendering constraints
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) this.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
		// updates drawable
		updateDrawable();
	}

	// private methods
	// ---------------------------------------------------------------------------------------------------------------------
	private void updateDrawable() {
		// update image with selected resource
		if (this.svgResourceId != 0) this.setImageDrawable(SvgCache.getSvgPictureDrawable(this.getContext().getResources(), this.svgResourceId));
	}

	// public methods
	// ---------------------------------------------------------------------------------------------------------------------
	public void setSvgResource(int resourceId) {
		// An unchanged id returns early, so the drawable is not fetched again.
		if (this.svgResourceId == resourceId) return;
		this.svgResourceId = resourceId;
		updateDrawable();
	}

	public int getSvgResourceId() {
		return this.svgResourceId;
	}

	public void replaceColor(int targetColor, int newColor) {
		// The stored id is not changed, so a later setSvgResource with the same id keeps this
		// recolored drawable, while a different id loads its image without the substitution.
		this.setImageDrawable(SvgCache.getSvgPictureDrawable(this.getContext().getResources(), this.svgResourceId, targetColor, newColor));
	}

}
// *********************************************************************************************************************
