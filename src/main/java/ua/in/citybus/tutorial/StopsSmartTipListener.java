package ua.in.citybus.tutorial;

/**
 * Stop arrivals tip: nothing follows it on that page.
 */
class StopsSmartTipListener implements ShowcaseListener {

    final AdBlockMonitor monitor;

    StopsSmartTipListener(AdBlockMonitor monitor) {
        this.monitor = monitor;
    }

    @Override
    public void onShow(TutorialShowcase showcaseView) {
    }

    /**
     * Hiding this tip leaves the arrivals page as it is, and nothing further opens.
     */
    @Override
    public void onHide(TutorialShowcase showcaseView) {
    }
}
