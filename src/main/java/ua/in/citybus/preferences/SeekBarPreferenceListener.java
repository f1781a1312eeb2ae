/*
 * Shows a seek bar's position as an absolute number by adding the preference's minValue to the raw
 * progress, so progress 3 with minValue 10 shows "13". Touch start and stop are ignored.
 */
package ua.in.citybus.preferences;

import android.widget.SeekBar;
import android.widget.TextView;

class SeekBarPreferenceListener implements SeekBar.OnSeekBarChangeListener {

    final SeekBarPreference preference;
    final TextView valueView;


    SeekBarPreferenceListener(SeekBarPreference preference, TextView valueView) {
        this.preference = preference;
        this.valueView = valueView;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        int value = progress + preference.minValue;
        valueView.setText(String.valueOf(value));
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
