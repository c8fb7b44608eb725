/*
 * Repeats the vertical flow arrow geometry of VerticalFlowArrow in its own AnimatedFlowArrow
 * subclass with its own ArrowType enum. The two classes share no type, so a
 * VerticalFlowArrow.ArrowType cannot be passed here. Whenever setArrowType changes the type, the
 * paths are rebuilt from scratch for UP or DOWN and the animation path is measured again through
 * setPathMeasure.
 */
package it.resis.elios4you.framework.widget;

import android.content.Context;
import android.util.AttributeSet;

import it.resis.elios4you.framework.widget.charting.AnimatedFlowArrow;

// *********************************************************************************************************************
public class VerticalFlowArrowColorInverted 			extends							AnimatedFlowArrow {
	// constants
	public static final float 								W = 69.873F;
	public static final float 								H = 79.462F;
	/**
	 * UP is already set when init() runs from the constructor, because field initializers run
	 * right after the superclass constructor.
	 */
	protected VerticalFlowArrowColorInverted.ArrowType		arrowType = ArrowType.UP;

	// constructor(s)
	// ---------------------------------------------------------------------------------------------------------------------
	public VerticalFlowArrowColorInverted(Context context) {
		this(context, null);
	}

	public VerticalFlowArrowColorInverted(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public VerticalFlowArrowColorInverted(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	// override methods
	// ---------------------------------------------------------------------------------------------------------------------
	@Override protected void rebuildPaths() {
		// Clearing before building matters because the builders append to whatever the paths
		// already hold.
		bodyPath.reset();
		headPath.reset();
		arrowPath.reset();
		// switch on type
		switch (this.arrowType) {
			case UP:
				this.buildPathUp();
				break;
			case DOWN:
				this.buildPathDown();
				break;
			default:
				break;
		}
		// set path measurement again
		this.setPathMeasure(arrowPath);
	}

	// protected methods
	// ---------------------------------------------------------------------------------------------------------------------
	protected void buildPathUp() {
		// main
		bodyPath.moveTo(34.0948F, 47.444F);
		// The shaft from y 47.444 up to 22.376 overlaps the head by 2 units, since the head base
		// is at 24.376; the animation path spans all of 47.444 up to the tip at 0.
		bodyPath.lineTo(34.0948F, 22.376F);
		// animation
		arrowPath.moveTo(34.0948F, 47.444F);
		arrowPath.lineTo(34.0948F, 0.000000000000000F);
		// head
		headPath.moveTo(22.0290F, 24.376F);
		headPath.lineTo(34.0948F, 0.000000000000000F);
		headPath.lineTo(47.8670F, 24.376F);
		headPath.close();
	}

	// ---------------------------------------------------------------------------------------------------------------------
	protected void buildPathDown() {
		// main
		bodyPath.moveTo(34.0948F, 0.000000000000000F);
		bodyPath.lineTo(34.0948F, 25.068F);
		// animation
		arrowPath.moveTo(34.0948F, 0.000000000000000F);
		// The animation path runs from y 0 to the tip at 47.444, while the body ends at 25.068,
		// inside the head whose base is at 23.068.
		arrowPath.lineTo(34.0948F, 47.444F);
		// head
		headPath.moveTo(22.0290F, 23.068F);
		headPath.lineTo(47.8670F, 23.068F);
		headPath.lineTo(34.9480F, 47.444F);
		headPath.close();
	}

	// public methods
	// ---------------------------------------------------------------------------------------------------------------------
	public void setArrowType(VerticalFlowArrowColorInverted.ArrowType arrowType) {
		// An unchanged type returns early, so repeated calls do not rebuild or remeasure the
		// paths.
		if (this.arrowType == arrowType) return;
		this.arrowType = arrowType;
		rebuildPaths();
	}

	// override methods
	// ---------------------------------------------------------------------------------------------------------------------
	@Override protected float getArrowW() {
		return W;
	}

	// enumerations
	// ---------------------------------------------------------------------------------------------------------------------
	public static enum ArrowType { DOWN, UP }
}
// *********************************************************************************************************************
