/*
 * Draws wide L-shaped flow arrows that run along one vertical side and a horizontal line near the
 * bottom of a W by H space, joined by a quarter-circle corner, plus an IDLE type that draws
 * nothing. rebuildPaths holds pathCreationLock while it resets the body, head and animation paths
 * and fills them for the current type. While still holding the lock, it measures the animation
 * path again and clears animationInitialized. setArrowType changes the type and rebuilds only on
 * an actual change.
 */
package it.resis.elios4you.framework.widget;

import android.content.Context;
import android.graphics.RectF;
import android.util.AttributeSet;

import it.resis.elios4you.framework.widget.charting.AnimatedFlowArrow;

// *********************************************************************************************************************
public class WideFlowArrow extends AnimatedFlowArrow {
    // private attributes
    private RectF curveRect;
    private WideFlowArrow.ArrowType arrowType;

    // constants
    public static final float W = 278.037F;
    public static final float H = 79.462F;

    // exposed only in childs
    protected boolean idle;

    // enumerations
    public enum ArrowType {
        IDLE,
        LEFT_UP,
        DOWN_RIGHT,
        DOWN_LEFT
    }

    // constructor(s)
    // ---------------------------------------------------------------------------------------------------------------------
    public WideFlowArrow(Context context) {
        this(context, null);
    }

    public WideFlowArrow(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WideFlowArrow(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.curveRect = new RectF();
        // With IDLE as the starting type, setArrowType(IDLE) on a new view returns early without a
        // rebuild.
        this.arrowType = ArrowType.IDLE;
        init();
    }

    // override methods
    // ---------------------------------------------------------------------------------------------------------------------
    @Override
    protected void rebuildPaths() {
        // The lock keeps reset and refill together, so other code holding the same lock never sees
        // half-built paths.
        synchronized (pathCreationLock) {
            bodyPath.reset();
            headPath.reset();
            arrowPath.reset();
            idle = false;
            // switch on type
            switch (this.arrowType) {
                case LEFT_UP:
                    buildPathLeftUp();
                    break;
                case DOWN_RIGHT:
                    buildPathDownRight();
                    break;
                case DOWN_LEFT:
                    buildPathDownLeft();
                    break;
                case IDLE:
                    // IDLE adds no segments, so setPathMeasure receives an empty animation path.
                    idle = true;
                    break;
            }

            // set path measurement again
            setPathMeasure(arrowPath);
            // reinitialize animation
            this.animationInitialized = false;
        }
    }

    // ---------------------------------------------------------------------------------------------------------------------
    private void buildPathDownLeft() {
        // main
        bodyPath.moveTo(265.118F, 0.000000000000000F);
        bodyPath.lineTo(265.118F, 53.898F);
        // The square is 12.645 units wide with its right edge on x 265.118; arcTo from 0 degrees
        // with a 90 degree sweep first joins the line to the right-middle point at y 60.2205, then
        // curves clockwise to the bottom point (258.7955, 66.543).
        this.curveRect.set(252.473F, 53.898F, 265.118F, 66.543F);
        bodyPath.arcTo(this.curveRect, 0.000000000000000F, 90.000000000000000F);
        // The body stops at x 22.376, two units inside the head base at 24.376, while the
        // animation path goes on to the tip at x 0.
        bodyPath.lineTo(22.3760F, 66.543F);
        // animation
        arrowPath.moveTo(265.118F, 0.000000000000000F);
        arrowPath.lineTo(265.118F, 53.898F);
        this.curveRect.set(252.473F, 53.898F, 265.118F, 66.543F);
        arrowPath.arcTo(this.curveRect, 0.000000000000000F, 90.000000000000000F);
        arrowPath.lineTo(0.000000000000000F, 66.543F);
        // head
        headPath.moveTo(24.3760F, 53.624F);
        headPath.lineTo(0.000000000000000F, 66.543F);
        headPath.lineTo(24.3760F, 79.462F);
        headPath.close();
    }

    private void buildPathLeftUp() {
        // main
        bodyPath.moveTo(278.037F, 71.782F);
        bodyPath.lineTo(25.5640F, 71.782F);
        this.curveRect.set(12.9190F, 59.138000F, 25.5640F, 71.783005F);
        // Starting at 90 degrees, the bottom-middle point at x 19.2415, and sweeping 90 more ends
        // at the left-middle point (12.919, 65.4605), turning the leftward run upward.
        bodyPath.arcTo(this.curveRect, 90.0F, 90.000000000000000F);
        bodyPath.lineTo(12.9190F, 22.376F);
        // animation
        arrowPath.moveTo(278.037F, 71.782F);
        arrowPath.lineTo(25.5640F, 71.782F);
        this.curveRect.set(12.9190F, 59.138000F, 25.5640F, 71.783005F);
        arrowPath.arcTo(this.curveRect, 90.0F, 90.000000000000000F);
        arrowPath.lineTo(12.9190F, 0.000000000000000F);
        // head
        headPath.moveTo(0.000000000000000F, 24.376F);
        headPath.lineTo(12.9190F, 0.000000000000000F);
        headPath.lineTo(25.8380F, 24.376F);
        headPath.close();
    }

    // ---------------------------------------------------------------------------------------------------------------------
    private void buildPathDownRight() {
        // main
        bodyPath.moveTo(12.9190F, 0.000000000000000F);
        bodyPath.lineTo(12.9190F, 53.898F);
        this.curveRect.set(12.9190F, 53.898F, 24.9835F, 65.9625F);
        // A negative sweep turns counterclockwise, from the left-middle point at 180 degrees (y
        // 59.93025) to the bottom-middle point (18.95125, 65.9625), so the falling shaft bends to
        // run right.
        bodyPath.arcTo(this.curveRect, 180.0F, -90.000000000000000F);
        bodyPath.lineTo(255.661F, 66.543F);
        // animation
        arrowPath.moveTo(12.9190F, 0.000000000000000F);
        arrowPath.lineTo(12.9190F, 53.898F);
        this.curveRect.set(12.9190F, 53.898F, 24.9835F, 65.9625F);
        arrowPath.arcTo(this.curveRect, 180.0F, -90.000000000000000F);
        arrowPath.lineTo(278.037F, 66.543F);
        // head
        headPath.moveTo(253.661F, 53.624F);
        // The tip sits on x 278.037, the full width W, and the body ends at 255.661, two units
        // inside the head base at 253.661.
        headPath.lineTo(278.037F, 66.543F);
        headPath.lineTo(253.661F, 79.462F);
        headPath.close();
    }

    // public methods
    // ---------------------------------------------------------------------------------------------------------------------
    public void setArrowType(WideFlowArrow.ArrowType arrowType) {
        if (this.arrowType == arrowType)
            return;
        this.arrowType = arrowType;
        rebuildPaths();
    }

    public WideFlowArrow.ArrowType getArrowType() {
        return arrowType;
    }

    @Override
    protected float getArrowW() {
        return W;
    }

}
// *********************************************************************************************************************
