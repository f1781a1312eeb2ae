/*
 * Draws a filled rounded rectangle centered on a point, sized from given bounds, with fixed corner
 * radii. updateBounds resizes it and keeps the corner radii.
 */
package ua.in.citybus.highlight.shape;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

import ua.in.citybus.highlight.bounds.Bounds;

public class RoundRectShape implements Shape {

    private int width = 0;
    private int height = 0;
    private boolean autoSize = true;
    private Rect rect;
    private int rx = 0;
    private int ry = 0;

    public RoundRectShape(Rect bounds, int rx, int ry) {
        this.height = bounds.height();
        this.width = bounds.width();
        this.rx = rx;
        this.ry = ry;
        computeRect();
    }

    private void computeRect() {
        // Centered on the origin, so bounds of 100 by 40 give (-50, -20, 50, 20).
        rect = new Rect(-width / 2, -height / 2, width / 2, height / 2);
    }

    @Override
    public void draw(Canvas canvas, Paint fillPaint, int x, int y, int sh) {
        if (!rect.isEmpty()) {
            // A new RectF is built on each draw, shifted to (x, y) and padded by sh on every side.
            RectF r = new RectF(rect.left + x - sh, rect.top + y - sh,
                    rect.right + x + sh, rect.bottom + y + sh);
            // rx and ry are the corner radii passed to the constructor.
            canvas.drawRoundRect(r, rx, ry, fillPaint);
        }
    }

    @Override
    public void updateBounds(Bounds bounds) {
        if (autoSize) {
            Rect r = bounds.getBounds();
            height = r.height();
            width = r.width();
            computeRect();
        }
    }

    @Override
    public int getHeight() {
        return height;
    }
}
