package ua.in.citybus.preferences;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.preference.Preference;

/**
 * Zoom preference chosen on a map dialog and persisted as a float.
 */
public class TextPreference
        extends Preference
        implements MapZoomDialogFragment.OnZoomSelectedListener {

    private float zoom;

    public TextPreference(Context context) {
        super(context, null);
        setPersistent(true);
    }

    @Override
    public void onZoomSelected(float zoom) {
        // The field, the stored and the reported value are all clamped to at least 14. For
        // example, 12.5 is saved as 14, and the next dialog opens at 14 too.
        if (zoom < 14f)
            zoom = 14f;
        this.zoom = zoom;
        persistFloat(zoom);
        callChangeListener(zoom);
    }

    @Override
    protected void onClick() {
        Bundle bundle = new Bundle();
        bundle.putFloat("zoom", zoom);
        MapZoomDialogFragment mdf = new MapZoomDialogFragment();
        mdf.setArguments(bundle);
        mdf.setCallback(this);
        mdf.show(((Activity) getContext()).getFragmentManager(), "map_preference_dialog");
        super.onClick();
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        // Falls back to 16 when nothing is persisted.
        zoom = restorePersistedValue ? getPersistedFloat(16f) : (Float) defaultValue;
    }
}
