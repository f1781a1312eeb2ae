/*
 * Draws a filled circle around a point, with the radius taken from a number or from a rectangle's
 * larger side. updateBounds recomputes the radius from new bounds, and getHeight reports the
 * diameter.
 */
package ua.in.citybus.highlight.shape;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import ua.in.citybus.highlight.bounds.Bounds;

public class CircleShape implements Shape {

    /**
     * Stays 200 until a constructor or updateBounds sets it.
     */
    private int radius = 200;
    /**
     * Nothing here changes it, so updateBounds always replaces the radius.
     */
    private boolean autoSize = true;

    public CircleShape() {}

    public CircleShape(int radius) {
        this.radius = radius;
    }

    public CircleShape(Rect bounds) {
        this(computeRadius(bounds));
    }

    public CircleShape(Bounds vehiclePosition) {
        this(vehiclePosition.getBounds());
    }

    public static int computeRadius(Rect bounds) {
        // Half the larger side with integer division: 300 by 100 gives 150, and 301 by 1 also
        // gives 150.
        return Math.max(bounds.width(), bounds.height()) / 2;
    }

    public void setRadius(int radius) {
        this.radius = radius;
    }

    @Override
    public void draw(Canvas canvas, Paint fillPaint, int x, int y, int sh) {
        if (radius > 0) {
            // sh enlarges the radius, and a radius of zero or below draws nothing.
            canvas.drawCircle(x, y, radius + sh, fillPaint);
        }
    }

    @Override
    public void updateBounds(Bounds bounds) {
        if (autoSize) {
            radius = computeRadius(bounds.getBounds());
        }
    }

    @Override
    public int getHeight() {
        // The diameter, without any sh padding.
        return radius * 2;
    }
}
