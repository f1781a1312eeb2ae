/*
 * On each size change, resizes the preview view and the factory's marker size first, then redraws,
 * so the bitmap is drawn at the new size.
 */
package ua.in.citybus.preferences;

import android.widget.SeekBar;

import ua.in.citybus.views.CustomSeekBar;

class SizeChangeListener implements CustomSeekBar.OnValueChangeListener {

    final MarkerCustomizePreference preference;

    SizeChangeListener(MarkerCustomizePreference preference) {
        this.preference = preference;
    }

    @Override
    public void onValueChanged(SeekBar seekBar, int progress, float value) {
        preference.applySize();
        preference.redrawMarker();
    }
}
