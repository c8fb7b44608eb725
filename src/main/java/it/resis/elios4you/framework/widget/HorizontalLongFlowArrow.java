/*
 * An animated flow arrow drawn in a fixed 79.462 by 69.873 coordinate box. rebuildPaths clears the
 * body, head and full-length paths, rebuilds them for the current direction, and passes the
 * full-length path to setPathMeasure. setArrowType rebuilds only when the direction actually
 * changes.
 */
package it.resis.elios4you.framework.widget;

import android.content.Context;
import android.util.AttributeSet;

import it.resis.elios4you.framework.widget.charting.AnimatedFlowArrow;

public class HorizontalLongFlowArrow extends AnimatedFlowArrow {

    public enum ArrowType {
        LEFT, RIGHT;
    }

    public final static float W = 79.462f;
    public final static float H = 69.873f;

    /**
     * RIGHT is the only direction for which buildPathRight draws geometry.
     */
    protected ArrowType arrowType = ArrowType.RIGHT;

    public HorizontalLongFlowArrow(Context context) {
        this(context, null);
    }

    public HorizontalLongFlowArrow(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HorizontalLongFlowArrow(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    @Override
    protected void init() {
        super.init();
        arrowType = ArrowType.RIGHT;
    }

    @Override
    protected void rebuildPaths() {
        bodyPath.reset();
        headPath.reset();
        arrowPath.reset();

        switch (arrowType) {

            case RIGHT:
                buildPathRight();
                break;

            case LEFT:
            default:
                break;
        }
        setPathMeasure(arrowPath);
    }

    protected void buildPathRight() {
        // The line runs at y 34.9365, which is H / 2, from x 0 to the tip at W, covering the
        // arrow's whole length.
        arrowPath.moveTo(0, 34.936500f);
        arrowPath.lineTo(79.462f, 34.936500f);

        bodyPath.moveTo(0, 34.936500f);
        // The body stops at x 57.086, where the base of the head starts.
        bodyPath.lineTo(57.086000f, 34.936500f);

        // The head is a closed triangle with its base at x 57.086 and its tip at (79.462,
        // 34.9365). The base corners sit 12.919 above and below the centre line, so the head is
        // symmetric.
        headPath.moveTo(57.086000f, 22.017500f);
        headPath.lineTo(79.462000f, 34.936500f);
        headPath.lineTo(57.086000f, 47.855500f);
        headPath.close();
    }

    public void setArrowType(ArrowType type) {
        if (arrowType == type) return;
        arrowType = type;
        rebuildPaths();
    }

    @Override
    protected float getArrowW() {
        return W;
    }
}
