package org.braviria.nice.util;

import android.graphics.Point;
import android.util.Pair;

public class GeometryUtils {
    /**
     * Finds tangent points to the circle starting from the given point.
     * @param circleCenter center of the circle
     * @param radius radius in pixels
     * @param startPoint start point
     * @return the two tangent points on the circle
     */
    public static Pair<Point, Point> getCircleTangentPointsWithOuterPoint(Point circleCenter, double radius, Point startPoint) {
        double dX = circleCenter.x - startPoint.x;
        double dY = circleCenter.y - startPoint.y;
        double distance = Math.sqrt(dX * dX + dY * dY);
        double angle = Math.atan2(dY, dX);
        // The start point must lie outside the circle. Otherwise radius / distance exceeds 1 and
        // asin returns NaN.
        double angleFromOrigin = Math.asin(radius / distance);

        double outerTangentPoint1Angle = angle - angleFromOrigin;
        double outerTangentPoint2Angle = angle + angleFromOrigin;

        //tangent point 1
        int t1X = Math.round((float)(circleCenter.x + radius * Math.sin(outerTangentPoint1Angle)));
        int t1Y = Math.round((float)(circleCenter.y + radius * -Math.cos(outerTangentPoint1Angle)));

        //tangent point 2
        int t2X = Math.round((float)(circleCenter.x + radius * -Math.sin(outerTangentPoint2Angle)));
        int t2Y = Math.round((float)(circleCenter.y + radius * Math.cos(outerTangentPoint2Angle)));

        return new Pair<>(new Point(t1X, t1Y), new Point(t2X, t2Y));
    }
}
