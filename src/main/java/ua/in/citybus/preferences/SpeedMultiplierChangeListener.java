/*
 * On each speed-multiplier change, passes the new value to the factory's static arc-width setter
 * and then redraws the preview with it.
 */
package ua.in.citybus.preferences;

import android.widget.SeekBar;

import ua.in.citybus.views.CustomSeekBar;

class SpeedMultiplierChangeListener implements CustomSeekBar.OnValueChangeListener {

    final MarkerCustomizePreference preference;

    SpeedMultiplierChangeListener(MarkerCustomizePreference preference) {
        this.preference = preference;
    }

    @Override
    public void onValueChanged(SeekBar seekBar, int progress, float value) {
        preference.applySpeedMultiplier();
        preference.redrawMarker();
    }
}
