package ua.in.citybus.tutorial;

/**
 * Routes tip: nothing follows it on that page.
 */
class RoutesTipListener implements ShowcaseListener {

    final AdBlockMonitor monitor;

    RoutesTipListener(AdBlockMonitor monitor) {
        this.monitor = monitor;
    }

    @Override
    public void onShow(TutorialShowcase showcaseView) {
    }

    /**
     * Hiding this tip changes no screen state, and nothing is opened for a following tip.
     */
    @Override
    public void onHide(TutorialShowcase showcaseView) {
    }
}
