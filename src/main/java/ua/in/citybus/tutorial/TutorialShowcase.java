package ua.in.citybus.tutorial;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import ua.in.citybus.highlight.bounds.Bounds;
import ua.in.citybus.highlight.bounds.ViewBounds;
import ua.in.citybus.highlight.shape.CircleShape;
import ua.in.citybus.highlight.shape.EmptyShape;
import ua.in.citybus.highlight.shape.RectShape;
import ua.in.citybus.highlight.shape.Shape;

/**
 * One tutorial tip: a full-screen overlay that dims the screen, cuts its shape out around the
 * target and shows a title, a text and its buttons. Dismissing it marks its status done.
 */
public class TutorialShowcase extends FrameLayout {

    /**
     * An alpha of 0xDD (221 of 255) dims the screen heavily but leaves it faintly visible.
     */
    private static final int DIM_COLOR = 0xDD1A237E;
    private static final long FADE_MILLIS = 300;
    private static final long SHOW_DELAY_MILLIS = 500;

    /**
     * Showcases currently in a window.
     */
    private static int onScreen = 0;

    /**
     * Set once dismissed; a showcase dismissed before it appears is only removed.
     */
    boolean dismissed = false;

    private String id;
    private Bounds bounds = Bounds.DEFAULT;
    private Shape shape = new EmptyShape();
    private boolean autoSize = false;
    private int offsetX;
    private int offsetY;
    private boolean shown = false;
    private ShowcaseListener listener;
    private DetachListener detachListener;
    private final AlphaFader fader = new AlphaFader();
    private final Paint eraser = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int[] location = new int[2];

    private final LinearLayout contentBox;
    private final TextView titleView;
    private final TextView contentView;
    private final Button skipButton;
    private final Button button;

    TutorialShowcase(Context context) {
        super(context);
        setWillNotDraw(false);
        // A clickable overlay takes every touch, so taps do not reach the screen beneath while a
        // tip is up.
        setClickable(true);
        // Pixels drawn with this paint become fully transparent, which cuts the hole through the
        // dim color.
        eraser.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        int padding = dp(16);
        contentBox = new LinearLayout(context);
        contentBox.setOrientation(LinearLayout.VERTICAL);
        contentBox.setPadding(padding, padding, padding, padding);

        titleView = new TextView(context);
        titleView.setTextColor(Color.WHITE);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        contentBox.addView(titleView);

        contentView = new TextView(context);
        contentView.setTextColor(Color.WHITE);
        contentView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        contentView.setPadding(0, padding / 2, 0, padding / 2);
        contentBox.addView(contentView);

        LinearLayout buttons = new LinearLayout(context);
        buttons.setGravity(Gravity.END);
        skipButton = new Button(context);
        skipButton.setVisibility(GONE);
        buttons.addView(skipButton);
        button = new Button(context);
        button.setOnClickListener(v -> dismiss());
        buttons.addView(button);
        contentBox.addView(buttons);

        addView(contentBox, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT,
                Gravity.CENTER_VERTICAL));
    }

    private int dp(int value) {
        // Truncates toward zero; for example dp(16) at density 2.75 gives 44 px.
        return (int) (value * getResources().getDisplayMetrics().density);
    }

    /**
     * The count is static and covers overlays in every window, not only the current activity.
     */
    static boolean isOnScreen() {
        return onScreen > 0;
    }

    public void setSkipListener(View.OnClickListener skipListener) {
        skipButton.setOnClickListener(skipListener);
    }

    public void setDetachedListener(DetachListener detachListener) {
        this.detachListener = detachListener;
    }

    /**
     * Adds the overlay over the activity's content; it appears after a short delay, so a target
     * that is still moving (an opening drawer) has settled.
     */
    public void show(Activity activity) {
        ViewGroup root = (ViewGroup) activity.getWindow().getDecorView();
        // INVISIBLE still takes part in layout, so the overlay is measured and placed before the
        // delayed start makes it appear.
        setVisibility(INVISIBLE);
        root.addView(this, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        if (bounds != Bounds.DEFAULT) {
            // The text goes to the half of the screen away from the target.
            Point center = bounds.getCenter();
            // Example: with heightPixels 1920 and the target's centre at y 500, 500 < 960 holds,
            // so the text goes to the bottom.
            boolean upper = center.y < getResources().getDisplayMetrics().heightPixels / 2;
            ((LayoutParams) contentBox.getLayoutParams()).gravity = upper ? Gravity.BOTTOM : Gravity.TOP;
        }
        // Posted through this view, which has just been attached to the decor view.
        postDelayed(new ShowcaseStarter(this), SHOW_DELAY_MILLIS);
    }

    /**
     * The first call fades the overlay in; the second, at the end of the fade, tells the listener
     * it is shown.
     */
    void fadeIn() {
        if (shown) {
            if (listener != null) {
                listener.onShow(this);
            }
            return;
        }
        shown = true;
        fader.fadeIn(this, FADE_MILLIS, new ShowcaseShowAction(this));
    }

    /**
     * Marks this tip done in the tutorial statuses and fades it out.
     */
    public void dismiss() {
        // A second call, such as the button followed by skip, neither writes the status again nor
        // starts another fade.
        if (dismissed) {
            return;
        }
        dismissed = true;
        if (id != null) {
            // -1 is the same value as ProgressStore.FINISHED; apply() writes the preference in the
            // background.
            AdBlockMonitor.getPrefs().edit().putInt("status_" + id, -1).apply();
        }
        if (shown) {
            hide();
        }
    }

    void hide() {
        fader.fadeOut(this, FADE_MILLIS, new ShowcaseHideAction(this));
    }

    /**
     * Removes the overlay, then tells its listener and the queue.
     */
    void onHidden() {
        // Removed before the listeners run, so onDetachedFromWindow has already lowered onScreen
        // when a listener or the queue shows the next tip.
        ViewGroup parent = (ViewGroup) getParent();
        if (parent != null) {
            parent.removeView(this);
        }
        if (listener != null) {
            listener.onHide(this);
        }
        if (detachListener != null) {
            // Tells the queue whether this overlay ended through dismiss().
            detachListener.onDetached(this, dismissed);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Counted per attach, so every attached overlay keeps isOnScreen() true until it is
        // detached.
        onScreen++;
    }

    @Override
    protected void onDetachedFromWindow() {
        // Decremented before super, so the count is already lower while the detach is being
        // handled.
        onScreen--;
        super.onDetachedFromWindow();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // The offscreen layer makes CLEAR erase only the dim color and not the window content
        // beneath; restoreToCount then composites the layer.
        int layer = canvas.saveLayer(0, 0, getWidth(), getHeight(), null);
        canvas.drawColor(DIM_COLOR);
        if (autoSize) {
            // Re-read on every draw so the cut-out follows a target that moves or resizes, such as
            // one in an opening drawer.
            shape.updateBounds(bounds);
        }
        // The bounds are in window coordinates.
        getLocationInWindow(location);
        Point center = bounds.getCenter();
        // Example: a target centre at (540, 800) in the window with the overlay placed at (0, 63)
        // draws at (540 + offsetX, 737 + offsetY).
        shape.draw(canvas, eraser, center.x - location[0] + offsetX, center.y - location[1] + offsetY, 0);
        canvas.restoreToCount(layer);
        // Children are drawn after the layer is restored, so the texts and buttons are neither
        // dimmed nor erased.
        super.dispatchDraw(canvas);
    }

    /**
     * Collects a tip's target, shape and texts.
     */
    public static class ShowcaseBuilder {

        private final TutorialShowcase showcase;
        private View target;
        private boolean fullscreen = false;
        /**
         * -1 means no radius was set; 0 counts as a chosen radius.
         */
        private int radius = -1;

        public ShowcaseBuilder(Activity activity) {
            // Every setter changes this one instance, so calling build() twice returns the same
            // showcase.
            showcase = new TutorialShowcase(activity);
        }

        public ShowcaseBuilder setTarget(View target) {
            this.target = target;
            return this;
        }

        public ShowcaseBuilder setNoTarget() {
            target = null;
            return this;
        }

        /**
         * The cut-out spans the screen's width at the target's height.
         */
        public ShowcaseBuilder setFullscreen() {
            fullscreen = true;
            return this;
        }

        public ShowcaseBuilder setRadius(int radius) {
            this.radius = radius;
            return this;
        }

        /**
         * Moves the cut-out from the target's centre.
         */
        public ShowcaseBuilder setOffset(int x, int y) {
            showcase.offsetX = x;
            showcase.offsetY = y;
            return this;
        }

        public ShowcaseBuilder setTitleText(int resId) {
            showcase.titleView.setText(resId);
            return this;
        }

        public ShowcaseBuilder setContentText(int resId) {
            showcase.contentView.setText(resId);
            return this;
        }

        public ShowcaseBuilder setContentText(String text) {
            showcase.contentView.setText(text);
            return this;
        }

        public ShowcaseBuilder setButtonText(int resId) {
            showcase.button.setText(resId);
            return this;
        }

        public ShowcaseBuilder setSkipText(int resId) {
            showcase.skipButton.setText(resId);
            showcase.skipButton.setVisibility(VISIBLE);
            return this;
        }

        public ShowcaseBuilder setId(String id) {
            showcase.id = id;
            return this;
        }

        public ShowcaseBuilder setListener(ShowcaseListener listener) {
            showcase.listener = listener;
            return this;
        }

        /**
         * Without a target nothing is cut out; a full-width strip or an own radius wins over the
         * circle sized to the target.
         */
        public TutorialShowcase build() {
            // With no target, bounds stay Bounds.DEFAULT and the shape stays empty, so show()
            // leaves the text centred.
            if (target != null) {
                showcase.bounds = new ViewBounds(target);
                if (fullscreen) {
                    // Bounds are taken at build time; autoSize refreshes them on each draw.
                    showcase.shape = new RectShape(showcase.bounds.getBounds(), true);
                    showcase.autoSize = true;
                } else if (radius >= 0) {
                    // A fixed radius keeps autoSize off, so the circle is never resized to the
                    // target.
                    showcase.shape = new CircleShape(radius);
                } else {
                    showcase.shape = new CircleShape();
                    showcase.autoSize = true;
                }
            }
            return showcase;
        }
    }
}
