/*
 * Sets the sliders back to their defaults and redraws the preview, but leaves the dialog open and
 * writes nothing.
 */
package ua.in.citybus.preferences;

import android.view.View;

class ResetClickListener implements View.OnClickListener {

    final MarkerCustomizePreference preference;

    ResetClickListener(MarkerCustomizePreference preference) {
        this.preference = preference;
    }

    @Override
    public void onClick(View v) {
        preference.resetDefaults();
        preference.refreshAll();
    }
}
