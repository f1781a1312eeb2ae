/*
 * Draws a filled rectangle centered on a point, sized from given bounds, and can stretch to an
 * effectively unlimited width. The rectangle is stored around the origin and shifted to the draw
 * point each time.
 */
package ua.in.citybus.highlight.shape;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import ua.in.citybus.highlight.bounds.Bounds;

public class RectShape implements Shape {

    private int width = 0;
    private int height = 0;
    private boolean autoSize = true;
    private Rect rect;
    private boolean unlimitedWidth = false;

    public RectShape(Rect bounds, boolean unlimitedWidth) {
        this.unlimitedWidth = unlimitedWidth;
        this.height = bounds.height();
        // With unlimitedWidth the width is Integer.MAX_VALUE, so the stored rectangle spans
        // -1073741823 to 1073741823 horizontally.
        this.width = unlimitedWidth ? Integer.MAX_VALUE : bounds.width();
        computeRect();
    }

    private void computeRect() {
        // Centered on the origin; bounds of 100 by 40 give (-50, -20, 50, 20), and an odd width of
        // 101 loses one pixel to integer division.
        rect = new Rect(-width / 2, -height / 2, width / 2, height / 2);
    }

    @Override
    public void draw(Canvas canvas, Paint fillPaint, int x, int y, int sh) {
        // A zero-width or zero-height rectangle is skipped.
        if (!rect.isEmpty()) {
            // Shifted to (x, y) and padded by sh on every side: the rectangle above drawn at (300,
            // 400) with sh 8 covers 242 to 358 across and 372 to 428 down.
            canvas.drawRect(rect.left + x - sh, rect.top + y - sh,
                    rect.right + x + sh, rect.bottom + y + sh, fillPaint);
        }
    }

    @Override
    public void updateBounds(Bounds bounds) {
        if (autoSize) {
            Rect r = bounds.getBounds();
            height = r.height();
            width = unlimitedWidth ? Integer.MAX_VALUE : r.width();
            computeRect();
        }
    }

    @Override
    public int getHeight() {
        return height;
    }
}
