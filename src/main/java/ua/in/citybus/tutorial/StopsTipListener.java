package ua.in.citybus.tutorial;

import android.view.View;

import ua.in.citybus.j.StopsFragment;
import ua.in.citybus.sumy.R;

/**
 * Stops tip: opens the sample stop's arrivals.
 */
class StopsTipListener implements ShowcaseListener {

    final AdBlockMonitor monitor;
    final StopsFragment ui;

    StopsTipListener(AdBlockMonitor monitor, StopsFragment ui) {
        this.monitor = monitor;
        this.ui = ui;
    }

    @Override
    public void onShow(TutorialShowcase showcaseView) {
    }

    @Override
    public void onHide(TutorialShowcase showcaseView) {
        // Opens the arrivals of the sample stop, as its button would, which leads to their tip.
        View view = ui.getView();
        // The fragment may have no view yet or any more, and the layout may lack the button;
        // either way nothing opens.
        View button = view == null ? null : view.findViewById(R.id.stops_smart);
        if (button != null) {
            // The real button is passed, so onClick receives the same view a tap on it would give.
            ui.onClick(button);
        }
    }
}
