/*
 * Fades a view's alpha with an accelerate-decelerate curve and calls the given callback when the
 * animation ends.
 */
package ua.in.citybus.tutorial;

import android.animation.ObjectAnimator;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

/**
 * A fader for showing and hiding tutorial ContentView.
 */
public class AlphaFader implements Fader {

    private final AccelerateDecelerateInterpolator interpolator;

    public AlphaFader() {
        interpolator = new AccelerateDecelerateInterpolator();
    }

    public void fadeOut(View view, long duration, HideListener callback) {
        // With a single value, the animation starts from the view's current alpha, so a half-faded
        // view fades out from where it is.
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, "alpha", 0f);
        // add the fade end action
        animator.setDuration(duration).addListener(new FadeEndListener(this, callback));
        animator.start();
    }

    public void fadeIn(View view, long duration, final Fader.ShowListener callback) {
        // With two values the fade always starts at 0, so the view turns fully transparent before
        // fading in.
        ObjectAnimator animator = ObjectAnimator.ofFloat(view, "alpha", 0f, 1f);
        // add end action
        animator.setDuration(duration).addListener(new FadeInEndListener(this, callback));
        animator.start();
    }

}
