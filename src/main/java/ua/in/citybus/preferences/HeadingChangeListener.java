/*
 * Redraws the marker preview when the heading slider moves; redrawMarker reads the heading back
 * from the slider, so nothing else needs to be applied first.
 */
package ua.in.citybus.preferences;

import android.widget.SeekBar;

import ua.in.citybus.views.CustomSeekBar;

class HeadingChangeListener implements CustomSeekBar.OnValueChangeListener {

    final MarkerCustomizePreference preference;

    HeadingChangeListener(MarkerCustomizePreference preference) {
        this.preference = preference;
    }

    @Override
    public void onValueChanged(SeekBar seekBar, int progress, float value) {
        preference.redrawMarker();
    }

}
