/*
 * Stores an integer chosen with a slider in a dialog. The constructors read a header text, header
 * visibility and min and max bounds from XML attributes. The slider itself always starts at 0, so
 * onBindDialogView shifts the range by minValue and onDialogClosed shifts it back. The value is
 * saved only when the dialog closes with the positive button and the change listener accepts it.
 */
package ua.in.citybus.preferences;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import ua.in.citybus.ViewAttrs;
import ua.in.citybus.sumy.R;

public class SeekBarPreference extends DialogPreference {

    private SeekBar seekBar;

    /**
     * Current value; every change goes through setValue, which also persists it.
     */
    private int value;

    private int maxValue;
    int minValue;
    private String header;
    private boolean showHeader;


    public SeekBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
    }

    public SeekBarPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(context, attrs);
    }

    public SeekBarPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        readAttributes(context, attrs);
    }


    private void readAttributes(Context context, AttributeSet attrs) {
        // Reads header, showHeader, min and max by index from the CustomSeekBar styleable.
        // showHeader defaults to true only when the header is non-empty, min to 0 and max to 100.
        // The TypedArray is recycled once it has been read.
        TypedArray a = context.obtainStyledAttributes(attrs, ViewAttrs.CustomSeekBar);
        header = a.getString(0);
        if (header == null)
            header = "";
        showHeader = a.getBoolean(
                5,
                header.length() > 0
        );
        minValue = a.getInt(2, 0);
        maxValue = a.getInt(1, 100);
        a.recycle();
    }


    public void setValue(int value) {
        this.value = value;
        // Persists immediately, so the initial value set in onSetInitialValue is also written to
        // storage.
        persistInt(this.value);
    }

    public int getValue() {
        return value;
    }


    @Override
    protected void onBindDialogView(View view) {
        super.onBindDialogView(view);

        // Maps the value range onto the slider's 0-based progress: with min 10 and max 50, the max
        // becomes 40 and a value of 25 becomes progress 15.
        seekBar.setMax(maxValue - minValue);
        seekBar.setProgress(getValue() - minValue);
    }

    @Override
    protected View onCreateDialogView() {
        FrameLayout root = new FrameLayout(getContext());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        params.gravity = Gravity.CENTER;
        root.setLayoutParams(params);

        // The layout is inflated into root and attached to it, so root, not the inflated child, is
        // returned as the dialog view.
        View view = LayoutInflater.from(getContext())
                .inflate(R.layout.seekbar, root, true);

        TextView headerTextView = (TextView) view.findViewById(R.id.seekbar_header);
        headerTextView.setText(header);
        headerTextView.setVisibility(showHeader ? View.VISIBLE : View.GONE);

        ((TextView) view.findViewById(R.id.seekbar_min_value)).setText(String.valueOf(minValue));
        ((TextView) view.findViewById(R.id.seekbar_max_value)).setText(String.valueOf(maxValue));
        TextView valueTextView = (TextView) view.findViewById(R.id.seekbar_value);

        seekBar = (SeekBar) view.findViewById(R.id.seekbar);
        // The listener gets the value TextView so it can show the current number while the slider
        // moves.
        seekBar.setOnSeekBarChangeListener(new SeekBarPreferenceListener(this, valueTextView));

        return root;
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        if (positiveResult) {
            seekBar.clearFocus();
            // Shifts progress back by the minimum: progress 15 with min 10 gives 25.
            // callChangeListener can veto the change, in which case nothing is stored.
            int value = seekBar.getProgress() + minValue;
            if (callChangeListener(value))
                setValue(value);
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // The Preference constructor calls this before readAttributes runs, so the fallback here
        // is the field's initial 0, not the XML minimum.
        return a.getInt(index, minValue);
    }

    @Override
    protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
        // The framework calls this with false only when a default value exists, so the cast
        // unboxes an Integer taken from onGetDefaultValue.
        setValue(restorePersistedValue
                ? getPersistedInt(minValue)
                : (int) defaultValue);
    }
}
