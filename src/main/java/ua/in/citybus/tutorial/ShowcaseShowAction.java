/*
 * Show callback that makes its showcase visible first, then starts the showcase's fade-in.
 */
package ua.in.citybus.tutorial;

import android.view.View;

class ShowcaseShowAction implements Fader.ShowListener {

    final TutorialShowcase showcase;

    ShowcaseShowAction(TutorialShowcase view) {
        showcase = view;
    }

    @Override
    public void onShown() {
        showcase.setVisibility(View.VISIBLE);
        showcase.fadeIn();
    }

}
