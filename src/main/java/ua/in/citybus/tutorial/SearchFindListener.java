package ua.in.citybus.tutorial;

import ua.in.citybus.search.SearchFragment;

/**
 * Find tip: runs the search it explains.
 */
class SearchFindListener implements ShowcaseListener {

    final AdBlockMonitor monitor;
    final SearchFragment ui;

    SearchFindListener(AdBlockMonitor monitor, SearchFragment ui) {
        this.monitor = monitor;
        this.ui = ui;
    }

    @Override
    public void onShow(TutorialShowcase showcaseView) {
    }

    /**
     * Runs after the overlay has left the window, so the routes search opens without the dim layer
     * over it.
     */
    @Override
    public void onHide(TutorialShowcase showcaseView) {
        // Searches between the sample points, which leads to the results tips.
        ui.openRoutes();
    }
}
