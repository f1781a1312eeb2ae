package ua.in.citybus.tutorial;

import ua.in.citybus.MainActivity;

/**
 * Menu button tip: opens the drawer for the favourites tip.
 */
class TrackingMenuListener implements ShowcaseListener {

    final AdBlockMonitor monitor;

    TrackingMenuListener(AdBlockMonitor monitor) {
        this.monitor = monitor;
    }

    @Override
    public void onShow(TutorialShowcase showcaseView) {
    }

    /**
     * Opened after this overlay is gone; the next tip waits SHOW_DELAY_MILLIS before appearing,
     * which gives the drawer time to settle.
     */
    @Override
    public void onHide(TutorialShowcase showcaseView) {
        // The next tip points into the drawer.
        ((MainActivity) monitor.activity).setDrawerOpen(true);
    }
}
