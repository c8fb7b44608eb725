/*
 * Draws a straight vertical flow arrow, pointing up or down, on the AnimatedFlowArrow base by
 * filling its body, head and animation paths in a fixed coordinate space that is W wide.
 * rebuildPaths clears the three paths, lets the current ArrowType choose a builder and passes the
 * animation path to setPathMeasure. setArrowType triggers that rebuild only when the type actually
 * changes.
 */
package it.resis.elios4you.framework.widget;

import android.content.Context;
import android.util.AttributeSet;

import it.resis.elios4you.framework.widget.charting.AnimatedFlowArrow;

// *********************************************************************************************************************
public class VerticalFlowArrow 						extends							AnimatedFlowArrow {
	// constants
	public static final float 								W = 69.873F;
	public static final float 								H = 79.462F;
	/**
	 * This initializer runs after the superclass constructor returns and before init() is called
	 * from this class's constructor.
	 */
	protected VerticalFlowArrow.ArrowType					arrowType = ArrowType.UP;

	// constructor(s)
	// ---------------------------------------------------------------------------------------------------------------------
	public VerticalFlowArrow(Context context) {
		this(context, null);
	}

	public VerticalFlowArrow(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public VerticalFlowArrow(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	// override methods
	// ---------------------------------------------------------------------------------------------------------------------
	@Override protected void rebuildPaths() {
		// All three paths are reset first because the builders only append segments; without it a
		// type change would leave both arrows drawn.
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
		// The body stops at y 22.376, two units past the head base at 24.376, so the shaft ends
		// under the head; the animation path covers the full span from 47.444 to the tip at 0.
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
		// Mirrored for DOWN: the body reaches 25.068, two units beyond the head base at 23.068,
		// and the animation path ends at the tip, y 47.444.
		bodyPath.lineTo(34.0948F, 25.068F);
		// animation
		arrowPath.moveTo(34.0948F, 0.000000000000000F);
		arrowPath.lineTo(34.0948F, 47.444F);
		// head
		headPath.moveTo(22.0290F, 23.068F);
		headPath.lineTo(47.8670F, 23.068F);
		headPath.lineTo(34.9480F, 47.444F);
		headPath.close();
	}

	// public methods
	// ---------------------------------------------------------------------------------------------------------------------
	public void setArrowType(VerticalFlowArrow.ArrowType arrowType) {
		// Returning on an unchanged type keeps repeated calls from rebuilding and remeasuring the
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
