/*
 * A downward-only variant of VerticalFlowArrow whose arrow spans the full height H instead of
 * stopping at 47.444. init forces the DOWN type and buildPathUp is empty, so switching to UP
 * leaves all three paths empty after the rebuild.
 */
package it.resis.elios4you.framework.widget;

import android.content.Context;
import android.util.AttributeSet;

// *********************************************************************************************************************
public class VerticalLongFlowArrow 							extends							VerticalFlowArrow {
	// constants
	public static final float 									W = 69.873F;
	public static final float 									H = 79.462F;

	// constructor(s)
	// ---------------------------------------------------------------------------------------------------------------------
	public VerticalLongFlowArrow(Context context) {
		this(context,null);
	}

	public VerticalLongFlowArrow(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public VerticalLongFlowArrow(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	// protected methods
	// ---------------------------------------------------------------------------------------------------------------------
	@Override protected void init() {
		// Through VerticalFlowArrow's constructor this override runs once by virtual dispatch, and
		// the constructor here calls init() again; both runs end with DOWN.
		super.init();
		this.arrowType = ArrowType.DOWN;
	}

	// ---------------------------------------------------------------------------------------------------------------------
	@Override protected void buildPathDown() {
		// animation
		arrowPath.moveTo(34.9365F, 0.000000000000000F);
		// The animation path runs from 0 to 79.462, which equals H; the body stops at 57.086, two
		// units past the head base at 55.086.
		arrowPath.lineTo(34.9365F, 79.462F);
		// main
		bodyPath.moveTo(34.9365F, 0.000000000000000F);
		bodyPath.lineTo(34.9365F, 57.086F);
		// head
		headPath.moveTo(22.0175000000F, 55.086F);
		headPath.lineTo(47.8555F, 55.086F);
		headPath.lineTo(34.9365F, 79.462F);
		headPath.close();
	}

	@Override public void setArrowType(VerticalFlowArrow.ArrowType arrowType) {
		if (this.arrowType == arrowType) return;
		this.arrowType = arrowType;
		this.rebuildPaths();
	}

	@Override protected void buildPathUp() {
		// nothing to do here
	}

	// override methods
	// ---------------------------------------------------------------------------------------------------------------------
	@Override protected float getArrowW() {
		return W;
	}

}
// *********************************************************************************************************************
