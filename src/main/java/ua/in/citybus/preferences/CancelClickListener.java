/*
 * Restores the default slider values, redraws the preview from them and closes the dialog, without
 * writing anything to shared preferences.
 */
package ua.in.citybus.preferences;

import android.view.View;

class CancelClickListener implements View.OnClickListener {

    final MarkerCustomizePreference preference;

    CancelClickListener(MarkerCustomizePreference preference) {
        this.preference = preference;
    }

    @Override
    public void onClick(View v) {
        preference.resetDefaults();
        preference.refreshAll();
        preference.getDialog().dismiss();
    }
}
