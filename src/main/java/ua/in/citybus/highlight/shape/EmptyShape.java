/*
 * Shape that draws nothing, ignores bounds and reports height 0.
 */
package ua.in.citybus.highlight.shape;

import android.graphics.Canvas;
import android.graphics.Paint;

import ua.in.citybus.highlight.bounds.Bounds;

public class EmptyShape implements Shape {
    @Override
    public void draw(Canvas canvas, Paint fillPaint, int x, int y, int sh) {

    }

    @Override
    public void updateBounds(Bounds bounds) {

    }

    @Override
    public int getHeight() {
        return 0;
    }
}
