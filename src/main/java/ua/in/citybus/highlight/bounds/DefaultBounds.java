/*
 * Fixed bounds centered at (1000000, 1000000) with a 380-pixel square around that point.
 */
package ua.in.citybus.highlight.bounds;

import android.graphics.Point;
import android.graphics.Rect;

final class DefaultBounds implements Bounds {
    @Override
    public Point getCenter() {
        return new Point(1000000, 1000000);
    }

    @Override
    public Rect getBounds() {
        Point point = getCenter();
        // Example: the square spans 999810 to 1000190 on both axes.
        return new Rect(point.x-190, point.y-190, point.x+190, point.y+190);
    }
}
