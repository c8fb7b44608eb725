/*
 * Public arrays of knots and their first and second control points, with no behaviour of its own.
 */
package it.resis.elios4you.framework.widget.charting;

import android.graphics.Point;

public class BeizerPoints {
    public Point[] firstControlPoints;
    public Point[] secondControlPoints;
    public Point[] knots;
}
