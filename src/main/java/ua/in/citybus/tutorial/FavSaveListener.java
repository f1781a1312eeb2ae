/*
 * Closes MainActivity's drawer when the favourites tip is hidden. Showing it does nothing.
 */
package ua.in.citybus.tutorial;

import ua.in.citybus.MainActivity;

/**
 * Favourites tip: closes the drawer opened for it.
 */
class FavSaveListener implements ShowcaseListener {

    final AdBlockMonitor monitor;

    FavSaveListener(AdBlockMonitor monitor) {
        this.monitor = monitor;
    }

    @Override
    public void onShow(TutorialShowcase showcaseView) {
    }

    /**
     * The cast needs monitor.activity to be a MainActivity.
     */
    @Override
    public void onHide(TutorialShowcase showcaseView) {
        ((MainActivity) monitor.activity).setDrawerOpen(false);
    }
}
