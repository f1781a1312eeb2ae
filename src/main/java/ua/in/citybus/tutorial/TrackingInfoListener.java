/*
 * Collapses the tracking status panel when its tip is hidden, through the TrackingStateViewModel.
 * Showing the tip does nothing.
 */
package ua.in.citybus.tutorial;

import ua.in.citybus.tracking.TrackingStateViewModel;

/**
 * Status panel tip: the panel expanded for it is collapsed again.
 */
class TrackingInfoListener implements ShowcaseListener {

    final AdBlockMonitor monitor;
    final TrackingStateViewModel viewModel;

    TrackingInfoListener(AdBlockMonitor monitor, TrackingStateViewModel viewModel) {
        this.monitor = monitor;
        this.viewModel = viewModel;
    }

    @Override
    public void onShow(TutorialShowcase showcaseView) {
    }

    @Override
    public void onHide(TutorialShowcase showcaseView) {
        // Observers of expanded collapse the panel.
        viewModel.expanded.setValue(false);
    }
}
