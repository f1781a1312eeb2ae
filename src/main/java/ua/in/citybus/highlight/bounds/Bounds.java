/*
 * Supplies the center point and rectangle of a highlight target, with DEFAULT as a fixed fallback.
 */
package ua.in.citybus.highlight.bounds;

import android.graphics.Point;
import android.graphics.Rect;

public interface Bounds {

    Point getCenter();
    Rect getBounds();

    Bounds DEFAULT = new DefaultBounds();
}
