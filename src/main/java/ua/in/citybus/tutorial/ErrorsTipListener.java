/*
 * Hides the error panel of a TrackingStateViewModel when the errors tip is hidden. Showing the tip
 * does nothing.
 */
package ua.in.citybus.tutorial;

import ua.in.citybus.tracking.TrackingStateViewModel;

/**
 * Errors tip: the error panel shown for it is hidden again.
 */
class ErrorsTipListener implements ShowcaseListener {

    final AdBlockMonitor monitor;
    final TrackingStateViewModel viewModel;

    ErrorsTipListener(AdBlockMonitor monitor, TrackingStateViewModel viewModel) {
        this.monitor = monitor;
        this.viewModel = viewModel;
    }

    @Override
    public void onShow(TutorialShowcase showcaseView) {
    }

    @Override
    public void onHide(TutorialShowcase showcaseView) {
        // Any view observing errorVisible drops the panel.
        viewModel.errorVisible.setValue(false);
    }
}
