/*
 * The speed slider only affects the preview: a change just redraws, and redrawMarker reads the
 * speed back from the slider and passes it to drawArc.
 */
package ua.in.citybus.preferences;

import android.widget.SeekBar;

import ua.in.citybus.views.CustomSeekBar;

class SpeedChangeListener implements CustomSeekBar.OnValueChangeListener {

    final MarkerCustomizePreference preference;

    SpeedChangeListener(MarkerCustomizePreference preference) {
        this.preference = preference;
    }

    @Override
    public void onValueChanged(SeekBar seekBar, int progress, float value) {
        preference.redrawMarker();
    }

}
