/*
 * A drawable highlight outline placed at a center point and padded by sh.
 */
package ua.in.citybus.highlight.shape;

import android.graphics.Canvas;
import android.graphics.Paint;

import ua.in.citybus.highlight.bounds.Bounds;

public interface Shape {

    void draw(Canvas canvas, Paint fillPaint, int x, int y, int sh);
    void updateBounds(Bounds bounds);
    int getHeight();
}
