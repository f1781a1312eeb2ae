/*
 * On each zero-speed-angle change, passes the truncated value to the factory's static arc-inset
 * setter and then redraws the preview with it.
 */
package ua.in.citybus.preferences;

import android.widget.SeekBar;

import ua.in.citybus.views.CustomSeekBar;

class ZeroSpeedAngleChangeListener implements CustomSeekBar.OnValueChangeListener {

    final MarkerCustomizePreference preference;


    ZeroSpeedAngleChangeListener(MarkerCustomizePreference preference) {
        this.preference = preference;
    }

    @Override
    public void onValueChanged(SeekBar seekBar, int progress, float value) {
        preference.applyZeroSpeedAngle();
        preference.redrawMarker();
    }


}
