package ua.in.citybus.tutorial;

import ua.in.citybus.util.Prefs;

/**
 * Closing tip: the tutorial is over.
 */
class LastTipListener implements ShowcaseListener {

    final AdBlockMonitor monitor;

    LastTipListener(AdBlockMonitor monitor) {
        this.monitor = monitor;
    }

    @Override
    public void onShow(TutorialShowcase showcaseView) {
    }

    @Override
    public void onHide(TutorialShowcase showcaseView) {
        // The closing tip ends the tutorial; the settings switch reads off again.
        Prefs.setTutorial(false);
        // Comes after the preference is cleared, so whatever reacts to the finish already reads
        // the tutorial as off.
        monitor.notifyFinished();
    }
}
