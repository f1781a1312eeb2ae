/*
 * Reads a view's position in its window to give the highlight center and rectangle. Both values
 * are computed afresh on each call, so they follow the view as it moves.
 */
package ua.in.citybus.highlight.bounds;

import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;

public class ViewBounds implements Bounds {

    private final View view;

    public ViewBounds(View view) {
        this.view = view;
    }

    @Override
    public Point getCenter() {
        int location[] = new int[2];
        view.getLocationInWindow(location);
        // Uses the laid-out size; a view at (100, 200) that is 50 by 40 gives the center (125,
        // 220).
        int x = location[0] + view.getWidth() / 2;
        int y = location[1] + view.getHeight() / 2;
        return new Point(x, y);
    }

    @Override
    public Rect getBounds() {
        int location[] = new int[2];
        view.getLocationInWindow(location);
        // Uses the measured size, which can differ from the laid-out width and height used by
        // getCenter.
        return new Rect(location[0], location[1], location[0] + view.getMeasuredWidth(),
                location[1] + view.getMeasuredHeight());
    }
}
