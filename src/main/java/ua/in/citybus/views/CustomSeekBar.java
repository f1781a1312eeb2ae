/*
 * Compound view that wraps a SeekBar with a header, labels for the min and max, and the current
 * value. The value is held as an integer from min to max, and the SeekBar's progress is that value
 * minus min. Each label shows its value times scale, formatted with a fixed number of decimals.
 * Every constructor reads attributes before inflating the views, because initViews uses those
 * fields. User drags are handled by CustomSeekBarListener, while code-driven changes go through
 * setValue.
 */
package ua.in.citybus.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import ua.in.citybus.ViewAttrs;
import ua.in.citybus.sumy.R;

public class CustomSeekBar extends FrameLayout {

    private SeekBar seekBar;
    private int max;
    private String header;
    private boolean showHeader;
    /**
     * Multiplier from integer value to displayed value.
     */
    private float scale;
    /**
     * Kept in integer units, like value, so resetValue can pass it straight to setValue.
     */
    private int defaultValue;

    /**
     * These fields are package-private so CustomSeekBarListener can read and update them directly.
     */
    TextView valueView;
    OnValueChangeListener listener;
    String format;
    int value;
    int stepSize;
    int min;

    public interface OnValueChangeListener {
        void onValueChanged(SeekBar seekBar, int intValue, float value);
    }

    public CustomSeekBar(Context context) {
        super(context);
        readAttributes(context, null);
        initViews();
    }

    public CustomSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
        initViews();
    }

    public CustomSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(context, attrs);
        initViews();
    }

    public CustomSeekBar(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        readAttributes(context, attrs);
        initViews();
    }

    private void readAttributes(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, ViewAttrs.CustomSeekBar);
        header = a.getString(0);
        if (header == null) {
            header = "";
        }
        // Unless the attribute says otherwise, the header shows only when its text is non-empty.
        showHeader = a.getBoolean(5, header.length() > 0);
        min = a.getInt(2, 0);
        max = a.getInt(1, 100);
        value = a.getInt(7, 0);
        defaultValue = value;
        scale = a.getFloat(3, 1.0f);
        stepSize = a.getInt(6, 1);
        // The precision becomes the format's decimal count; for example, 2 gives "%.2f".
        String precision = String.valueOf(a.getInt(4, 0));
        format = "%." + precision + "f";
        a.recycle();
    }

    private void initViews() {
        View view = FrameLayout.inflate(getContext(), R.layout.seekbar, null);

        TextView headerView = (TextView) view.findViewById(R.id.seekbar_header);
        headerView.setText(header);
        headerView.setVisibility(showHeader ? VISIBLE : GONE);

        TextView minValueView = (TextView) view.findViewById(R.id.seekbar_min_value);
        // Labels are scaled; for example, min 5 with scale 0.5 and precision 1 shows "2.5".
        minValueView.setText(String.format(format, min * scale));

        TextView maxValueView = (TextView) view.findViewById(R.id.seekbar_max_value);
        maxValueView.setText(String.format(format, max * scale));

        valueView = (TextView) view.findViewById(R.id.seekbar_value);
        valueView.setText(String.format(format, getNormalizedValue()));

        seekBar = (SeekBar) view.findViewById(R.id.seekbar);
        // Progress runs from 0 to max - min, so progress 0 means the value min.
        seekBar.setMax(max - min);
        seekBar.setProgress(value - min);
        seekBar.setOnSeekBarChangeListener(new CustomSeekBarListener(this));

        addView(view);
    }

    public void resetValue() {
        setValue(defaultValue);
    }

    public float getNormalizedValue() {
        return value * scale;
    }

    public void setDefaultValue(float defaultValue) {
        // The input is in display units and is divided back by scale; for example, 2.5 with scale
        // 0.5 stores 5, and any fraction is truncated.
        this.defaultValue = (int) (defaultValue / scale);
        setNormalizedValue(defaultValue);
    }

    public void setNormalizedValue(float value) {
        // Truncates toward zero; for example, 1.9 with scale 0.5 gives 3.8, which becomes 3.
        setValue((int) (value / scale));
    }

    public void setOnValueChangeListener(OnValueChangeListener listener) {
        this.listener = listener;
    }

    public void setValue(int value) {
        this.value = value;
        valueView.setText(String.format(format, getNormalizedValue()));
        // When the progress changes, the seek bar calls the listener, which recomputes value from
        // progress snapped to stepSize and fires the change listener only if the result differs
        // from the value just set.
        seekBar.setProgress(this.value - min);
    }
}
