/*
 * Tells a Fader.ShowListener that a fade-in has finished, when its animator reports its end.
 * Start, cancel and repeat events do nothing.
 */
package ua.in.citybus.tutorial;

import android.animation.Animator;

/**
 * An end listener for a fade-in animation.
 */
class FadeInEndListener implements Animator.AnimatorListener {

    final AlphaFader fader;
    final Fader.ShowListener listener;

    FadeInEndListener(AlphaFader fader, Fader.ShowListener listener) {
        this.fader = fader;
        this.listener = listener;
    }

    @Override
    public void onAnimationStart(Animator animation) {
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        // Android animators also report an end after a cancel, so onShown runs in that case too.
        listener.onShown();
    }

    @Override
    public void onAnimationCancel(Animator animation) {
    }

    @Override
    public void onAnimationRepeat(Animator animation) {
    }
}
