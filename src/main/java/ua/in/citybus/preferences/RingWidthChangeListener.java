/*
 * On each ring-width change, pushes the new width into the preview factory and then redraws; this
 * order means the redraw uses the new width.
 */
package ua.in.citybus.preferences;

import android.widget.SeekBar;

import ua.in.citybus.views.CustomSeekBar;

class RingWidthChangeListener implements CustomSeekBar.OnValueChangeListener {

    final MarkerCustomizePreference preference;

    RingWidthChangeListener(MarkerCustomizePreference preference) {
        this.preference = preference;
    }

    @Override
    public void onValueChanged(SeekBar seekBar, int progress, float value) {
        preference.applyRingWidth();
        preference.redrawMarker();
    }

}
