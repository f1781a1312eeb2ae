/*
 * Callbacks a fader calls once hiding or showing is complete.
 */
package ua.in.citybus.tutorial;

/**
 * Show/hide tutorial ContentView.
 */
public interface Fader {

    interface HideListener {
        void onHidden();
    }

    interface ShowListener {
        void onShown();
    }
}
