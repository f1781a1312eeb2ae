/*
 * Reads the four saved sliders, stores their values in the preference's shared preferences, logs
 * an analytics event with all four packed into one number, and closes the dialog. Speed and
 * heading are not stored.
 */
package ua.in.citybus.preferences;

import android.os.Bundle;
import android.view.View;

import com.google.firebase.analytics.FirebaseAnalytics;

class SaveClickListener implements View.OnClickListener {

    final MarkerCustomizePreference preference;

    SaveClickListener(MarkerCustomizePreference preference) {
        this.preference = preference;
    }

    @Override
    public void onClick(View v) {
        int size = (int) preference.sizeSeekBar.getNormalizedValue();
        float ringWidth = preference.ringWidthSeekBar.getNormalizedValue();
        float speedMultiplier = preference.speedMultiplierSeekBar.getNormalizedValue();
        int zeroSpeedAngle = (int) preference.zeroSpeedAngleSeekBar.getNormalizedValue();

        // apply() updates the in-memory preferences at once and writes to disk in the background.
        preference.getPreferenceManager().getSharedPreferences().edit()
                .putInt("marker_size", size)
                .putFloat("marker_ring_width", ringWidth)
                .putFloat("marker_speed_multiplier", speedMultiplier)
                .putInt("marker_zero_speed_angle", zeroSpeedAngle)
                .apply();

        // With the defaults 28, 2.5, 2.0 and 5: 28·1000000 + 25·10000 + 20·100 + 5 = 28252005.
        // Tenths beyond the first are truncated (2.56 counts as 25). Each part keeps its own two
        // digits only while the ring width and multiplier are below 10 and the angle is below 100.
        Bundle bundle =  new Bundle();
        // all four settings packed into one number for analytics
        bundle.putInt("value", (int) (size * 1000000.0 + (int) (ringWidth * 10) * 10000.0
                + (int) (speedMultiplier * 10) * 100 + zeroSpeedAngle));
        FirebaseAnalytics.getInstance(preference.getContext())
                .logEvent(
                        "marker_customize",
                        bundle
                        );
        preference.getDialog().dismiss();
    }
}
