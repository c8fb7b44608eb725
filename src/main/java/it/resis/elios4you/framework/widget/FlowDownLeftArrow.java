/*
 * An animated flow arrow that adds only the three standard view constructors to AnimatedFlowArrow.
 * Each constructor chains to the three-argument one, so init() runs exactly once per instance.
 */
package it.resis.elios4you.framework.widget;

import android.content.Context;
import android.util.AttributeSet;

import it.resis.elios4you.framework.widget.charting.AnimatedFlowArrow;

public class FlowDownLeftArrow extends AnimatedFlowArrow {

    public FlowDownLeftArrow(Context context) {
        this(context, null);
    }

    public FlowDownLeftArrow(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FlowDownLeftArrow(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }
}
