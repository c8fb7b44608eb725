/*
 * Shows a meter element with a leading icon and an optional signal image on top of the shared
 * MeterElement gauge. The constructor inflates the meter item layout into this view, and
 * onFinishInflate then finds the icon and signal views in it. The setters change those views
 * afterwards, so they rely on onFinishInflate having run outside the layout editor, where both
 * fields stay null.
 */
package it.resis.elios4you.widgets.synoptic;

import android.content.Context;
import android.graphics.drawable.PictureDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import it.resis.elios4you.R;
import it.resis.elios4you.framework.widget.SvgImageView;

public class EnergyMeterElement extends MeterElement {

	public static final String TAG = "EnergyMeterElement";

	public static enum IconLocation {
		LEFT, RIGHT
	}

	private ImageView imageViewIcon;

	private SvgImageView imageSignal;
	/**
	 * Only a LEFT value changes the layout in setSignalImageLocation; this initial RIGHT keeps the
	 * position from the inflated layout.
	 */
	private IconLocation signalIconLocation = IconLocation.RIGHT;

	public EnergyMeterElement(final Context context, final AttributeSet attrs) {
		super(context, attrs);

		final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// attachToRoot true adds the item's children directly under this view, which is where the
		// findViewById calls in this class and in MeterElement look for them.
		inflater.inflate(R.layout.widget_synoptic_meter_item, this, true);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		if (isInEditMode()) {
			return;
		}
		imageViewIcon = (ImageView) findViewById(R.id.imageViewIcon);
		imageSignal = (SvgImageView) findViewById(R.id.imageSignal);
	}

	public void setIcon(final PictureDrawable drawable) {
		imageViewIcon.setImageDrawable(drawable);
	}

	public void setSignalImage(final int drawableResId) {
		imageSignal.setSvgResource(drawableResId);
		// Loading an image also reveals the signal view, so callers need not call
		// setSignalImageVisible first.
		if (imageSignal.getVisibility() != View.VISIBLE) {
			imageSignal.setVisibility(View.VISIBLE);
		}
	}

	public void setSignalImageVisible(final boolean visible) {
		if (visible) {
			imageSignal.setVisibility(View.VISIBLE);
		} else {
			// INVISIBLE rather than GONE keeps the signal image's space, so nearby views do not
			// move when it is toggled.
			imageSignal.setVisibility(View.INVISIBLE);
		}
	}

	public void setSignalImageLocation(final IconLocation loc) {
		signalIconLocation = loc;
		if (signalIconLocation == IconLocation.LEFT) {
			final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) imageSignal.getLayoutParams();
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			// Removing ALIGN_PARENT_RIGHT stops both parent-edge rules from applying at once,
			// which would pin the view to both sides.
			layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
		}
	}

}
