/*
 * Turns raw SeekBar progress into CustomSeekBar's value, snapped down to a multiple of stepSize
 * and offset by min. It rewrites the value text and notifies the change listener only when the
 * snapped value actually changes. The fromUser flag is ignored, so progress set from code takes
 * the same path.
 */
package ua.in.citybus.views;

import android.widget.SeekBar;

class CustomSeekBarListener implements SeekBar.OnSeekBarChangeListener {

    final CustomSeekBar owner;

    CustomSeekBarListener(CustomSeekBar owner) {
        this.owner = owner;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // snap progress down to a multiple of the step size
        int tmpProgress = progress / owner.stepSize * owner.stepSize;
        // Several progress positions map to one value; with stepSize 5, progress 7 and 9 both give
        // 5, so only the first of them counts as a change.
        int tmpValue = owner.value;

        owner.value = tmpProgress + owner.min;
        if (tmpValue != owner.value) {
            owner.valueView.setText(String.format(owner.format, owner.getNormalizedValue()));
            if (owner.listener != null) {
                // The listener gets both the integer value and the scaled display value.
                owner.listener.onValueChanged(seekBar, owner.value, owner.getNormalizedValue());
            }
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
