/*
 * Computes the two inner control points of each cubic Bezier segment so that a curve through the
 * given knots runs smoothly from one segment to the next. The public method takes N+1 knots, which
 * make N segments. It solves one tridiagonal system for the X coordinates of the first control
 * points and one for the Y coordinates, both through the private solver. Each second control point
 * is then derived from the next segment's first control point, or from the end knot for the last
 * segment.
 */
package it.resis.elios4you.framework.widget.charting;

import android.graphics.Point;

public class ChartDrawBeizer 
{
    /**
     * Returns null when knots is null or has fewer than two points. Otherwise every element must
     * be non-null. The result holds the knots array itself and one control-point pair per segment.
     */
    public static BeizerPoints GetCurveControlPoints(Point[] knots) 
    {
    	int lastPoint = 0;
        Point[] firstControlPoints = null;
        Point[] secondControlPoints = null;
        double[] firstControlPointsX = null;
        double[] firstControlPointsY = null;
        
        // Check input
        if (knots == null)
        	return null;

        lastPoint = knots.length - 1;
        // A single knot gives no segment at all, so there is nothing to build.
        if (lastPoint < 1)
        	return null;

        // Result container
        BeizerPoints beizerPoints = new BeizerPoints();
        beizerPoints.knots = knots;
 
        // Special case
        // Handle single segment (point)
        if (lastPoint == 1) 
        {
            // Internal control points container, we have to return at least a single segment
            firstControlPoints = new Point[1];
            firstControlPoints[0] = new Point();
            // Point coordinates are ints, so these are integer divisions. For knots (0,0) and
            // (3,6) the first control point is (1,2).
            firstControlPoints[0].x = (2 * knots[0].x + knots[1].x) / 3;
            firstControlPoints[0].y = (2 * knots[0].y + knots[1].y) / 3;

            secondControlPoints = new Point[1];
            secondControlPoints[0] = new Point();
            // This mirrors P0 through the first control point, which puts it at two thirds of the
            // segment. For the example above the result is (2,4).
            secondControlPoints[0].x = 2 * firstControlPoints[0].x - knots[0].x;
            secondControlPoints[0].y = 2 * firstControlPoints[0].y - knots[0].y;
            
            beizerPoints.firstControlPoints = firstControlPoints;
            beizerPoints.secondControlPoints = secondControlPoints;
            return beizerPoints;
        }
       
        // Calculate first Bezier control points
        // Right hand side vector
        double[] rhs = new double[lastPoint];

        // Set right hand side X values
        for (int i = 1; i < lastPoint - 1; ++i)
            rhs[i] = 4 * knots[i].x + 2 * knots[i + 1].x;
        rhs[0] = knots[0].x + 2 * knots[1].x;
        // The middle rows use 4·Ki + 2·Ki+1. The first row and the last row differ, and they match
        // the 2 and 3.5 diagonals used in the solver.
        rhs[lastPoint - 1] = (8 * knots[lastPoint - 1].x + knots[lastPoint].x) / 2.0;
        
        // Get first control points X-values
        firstControlPointsX = GetFirstControlPoints(rhs);

        // Set right hand side Y values
        for (int i = 1; i < lastPoint - 1; ++i)
            rhs[i] = 4 * knots[i].y + 2 * knots[i + 1].y;
        // The rhs array is overwritten for Y only after the X solve has returned its own new
        // array, so the X results are kept.
        rhs[0] = knots[0].y + 2 * knots[1].y;
        rhs[lastPoint - 1] = (8 * knots[lastPoint - 1].y + knots[lastPoint].y) / 2.0;
     
        // Get first control points Y-values
        firstControlPointsY = GetFirstControlPoints(rhs);


        // When the Point objects are built, the doubles are truncated by int casts. Second control
        // point i equals 2·Ki+1 minus first control point i+1, which keeps the tangent continuous
        // at each inner knot. The last one is the midpoint of the end knot and the last first
        // control point.
        firstControlPoints = new Point[lastPoint];
        secondControlPoints = new Point[lastPoint];
        beizerPoints.firstControlPoints = firstControlPoints;
        beizerPoints.secondControlPoints = secondControlPoints;
        // Fill output arrays.
        for (int i = 0; i < lastPoint; ++i) 
        {
            // First control point
            firstControlPoints[i] =  new Point((int)firstControlPointsX[i], (int)firstControlPointsY[i]);

            // Second control point
            if (i < lastPoint - 1)
                secondControlPoints[i] = new Point((int)(2 * knots[i + 1].x - firstControlPointsX[i + 1]), (int)(2 * knots[i + 1].y - firstControlPointsY[i + 1]));
            else
                secondControlPoints[i] = new Point((int)((knots[lastPoint].x + firstControlPointsX[lastPoint - 1]) / 2), (int)((knots[lastPoint].y + firstControlPointsY[lastPoint - 1]) / 2));
        }
        
        return beizerPoints;
    }

    /**
     * Solves the system by forward elimination and back substitution. The diagonal is 2 in the
     * first row, 4 in the middle rows and 3.5 in the last row, and every off-diagonal is 1. It
     * expects rhs to have at least one element.
     */
    private static double[] GetFirstControlPoints(double[] rhs) 
    {
        int n =  rhs.length;
        double[] x =  new double[n];    // Solution vector.
        double[] tmp =  new double[n];  // Temp workspace.
 
        double b = 2.0;
        x[0] = rhs[0] / b;
        for (int i = 1; i < n; i++) // Decomposition and forward substitution.
        {
            tmp[i] = 1 / b;
            // For n=2, tmp[1]=0.5 and b=3.5−0.5=3, so x[1]=(rhs[1]−x[0])/3.
            b = (i < n - 1 ? 4.0 : 3.5) - tmp[i];
            x[i] = (rhs[i] - x[i - 1]) / b;
        }
        // Walks backwards and removes each row's coupling to the row below it, using the factors
        // stored in tmp during elimination.
        for (int i = 1; i < n; i++)
            x[n - i - 1] -= tmp[n - i] * x[n - i]; // Backsubstitution.


        return x;
    }
}
