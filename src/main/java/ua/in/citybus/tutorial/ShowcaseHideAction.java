/*
 * Hide callback that makes its showcase invisible first, then calls the showcase's onHidden.
 */
package ua.in.citybus.tutorial;

import android.view.View;

class ShowcaseHideAction implements Fader.HideListener {

    final TutorialShowcase showcase;

    ShowcaseHideAction(TutorialShowcase view) {
        showcase = view;
    }

    @Override
    public void onHidden() {
        showcase.setVisibility(View.INVISIBLE);
        showcase.onHidden();
    }

}
