/*
 * Stores a float setting that the user edits in a dialog holding a single NumberPicker limited to
 * 14..21. onCreateDialogView builds the picker, onBindDialogView then sets its range and shows the
 * stored value, and onDialogClosed writes the picked integer back through setValue. setValue both
 * caches the value in a field and persists it, so getValue never needs to read storage. The
 * starting value comes from storage or from the XML default, with 14 as the fallback in both
 * cases.
 */
package ua.in.citybus.preferences;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.NumberPicker;

public class NumberPickerPreference extends DialogPreference {

    /**
     * Cached copy of the persisted setting; every write goes through setValue, which keeps the two
     * in step.
     */
    private float       value;
    /**
     * Created only in onCreateDialogView, so onBindDialogView and onDialogClosed depend on that
     * having run first.
     */
    private NumberPicker    picker;

    public NumberPickerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setValue(float value) {
        this.value = value;
        persistFloat(this.value);
    }

    public float getValue() {
        return this.value;
    }

    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);
        picker.setMinValue(14);
        picker.setMaxValue(21);
        // Wrapping is turned off before the value is set, so a stored value outside 14..21 is
        // clamped to the nearest end rather than wrapped.
        picker.setWrapSelectorWheel(false);
        // The cast truncates, so a stored 15.7 is shown as 15.
        picker.setValue((int) getValue());
    }

    @Override
    protected View onCreateDialogView() {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;

        picker = new NumberPicker(getContext());
        picker.setLayoutParams(params);

        FrameLayout dialogView = new FrameLayout(getContext());
        dialogView.addView(picker);

        return dialogView;
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        if (positiveResult) {
            // Clearing focus commits any number typed into the picker's text field, so getValue
            // below sees it.
            picker.clearFocus();
            int newValue = picker.getValue();
            // The change listener can veto the new value; it receives the Integer, not a float.
            if (callChangeListener(newValue)) {
                setValue(newValue);
            }
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // An XML default that is missing falls back to 14.
        return a.getFloat(index, 14.0f);
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        setValue(restoreValue ? getPersistedFloat(14.0f) : (Float) defaultValue);
    }
}
