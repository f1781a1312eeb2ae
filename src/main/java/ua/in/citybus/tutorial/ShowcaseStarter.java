/*
 * Runnable that starts showing a showcase: if the showcase was already dismissed by the time it
 * runs, it hides the showcase instead; otherwise it makes it visible and fades it in.
 */
package ua.in.citybus.tutorial;

import android.view.View;

class ShowcaseStarter implements Runnable {

    final TutorialShowcase showcase;

    ShowcaseStarter(TutorialShowcase view) {
        showcase = view;
    }

    @Override
    public void run() {
        // view was already dismissed
        if (showcase.dismissed) {
            // remove this view
            showcase.hide();
        } else {
            showcase.setVisibility(View.VISIBLE);
            showcase.fadeIn();
        }
    }

}
