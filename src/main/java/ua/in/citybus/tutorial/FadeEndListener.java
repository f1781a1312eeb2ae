/*
 * Animator listener that reports the end of a fade-out to its hide callback and ignores the other
 * events.
 */
package ua.in.citybus.tutorial;

import android.animation.Animator;

/**
 * An end listener for a fading animation.
 */
class FadeEndListener implements Animator.AnimatorListener {

    final AlphaFader listener;
    final Fader.HideListener fader;

    FadeEndListener(AlphaFader listener, Fader.HideListener fader) {
        this.listener = listener;
        this.fader = fader;
    }

    @Override
    public void onAnimationStart(Animator animation) {
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        // Android also calls onAnimationEnd after a cancel, so a cancelled fade still reports the
        // view as hidden.
        fader.onHidden();
    }

    @Override
    public void onAnimationCancel(Animator animation) {
    }

    @Override
    public void onAnimationRepeat(Animator animation) {
    }
}
