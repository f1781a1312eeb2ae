package ua.in.citybus.tutorial;

/**
 * Search results tip: the last tip of the search pages.
 */
class SearchListShowListener implements ShowcaseListener {

    final AdBlockMonitor monitor;

    SearchListShowListener(AdBlockMonitor monitor) {
        this.monitor = monitor;
    }

    @Override
    public void onShow(TutorialShowcase showcaseView) {
    }

    /**
     * Hiding this tip opens nothing, so no further search tip follows from it.
     */
    @Override
    public void onHide(TutorialShowcase showcaseView) {
    }
}
