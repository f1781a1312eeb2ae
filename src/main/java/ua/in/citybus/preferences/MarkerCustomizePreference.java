/*
 * Provides a dialog preference where sliders change the look of a map marker and show it on a live
 * preview. onCreateDialogView inflates the layout, seeds four sliders from stored values and gives
 * each slider and button its own small listener class. Slider listeners call the apply methods,
 * which push the value into MarkerIconFactory, and then call redrawMarker to render a fixed label
 * with an arc onto the preview view. The speed and heading sliders only shape the preview and have
 * no stored value. The package-visible slider fields are read by SaveClickListener when the user
 * saves.
 */
package ua.in.citybus.preferences;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.core.view.ViewCompat;

import ua.in.citybus.util.MarkerIconFactory;
import ua.in.citybus.util.Prefs;
import ua.in.citybus.sumy.R;
import ua.in.citybus.views.CustomSeekBar;

public class MarkerCustomizePreference extends DialogPreference {

    /**
     * Factory used to draw the preview bitmap; it is built in each constructor from the
     * preference's context.
     */
    private final MarkerIconFactory markerDrawer;

    /**
     * These four sliders are package-visible because SaveClickListener reads their values
     * directly.
     */
    CustomSeekBar sizeSeekBar;
    CustomSeekBar ringWidthSeekBar;
    CustomSeekBar speedMultiplierSeekBar;
    private CustomSeekBar speedSeekBar;
    private CustomSeekBar headingSeekBar;
    CustomSeekBar zeroSpeedAngleSeekBar;
    private View markerView;


    public MarkerCustomizePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        markerDrawer = new MarkerIconFactory(getContext());
    }

    public MarkerCustomizePreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        markerDrawer = new MarkerIconFactory(getContext());
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
        // Clears the builder's title and standard buttons, because the inflated layout provides
        // its own button1, button2 and button3.
        builder.setTitle(null);
        builder.setPositiveButton(null, null);
        builder.setNegativeButton(null, null);
        super.onPrepareDialogBuilder(builder);
    }

    @Override
    protected View onCreateDialogView() {
        View view = LayoutInflater.from(getContext())
                .inflate(R.layout.dialog_preference_marker_customize, null);

        sizeSeekBar = (CustomSeekBar) view.findViewById(R.id.seekbar_size);
        // Each stored value becomes the slider's default, so the dialog opens showing the current
        // setting.
        sizeSeekBar.setDefaultValue(Prefs.getMarkerSize());
        sizeSeekBar.setOnValueChangeListener(new SizeChangeListener(this));

        ringWidthSeekBar = (CustomSeekBar) view.findViewById(R.id.seekbar_ring_width);
        ringWidthSeekBar.setDefaultValue(Prefs.getMarkerRingWidth());
        ringWidthSeekBar.setOnValueChangeListener(new RingWidthChangeListener(this));

        speedMultiplierSeekBar = (CustomSeekBar) view.findViewById(R.id.seekbar_speed_multiplier);
        speedMultiplierSeekBar.setDefaultValue(Prefs.getMarkerSpeedMultiplier());
        speedMultiplierSeekBar.setOnValueChangeListener(new SpeedMultiplierChangeListener(this));

        zeroSpeedAngleSeekBar = (CustomSeekBar) view.findViewById(R.id.seekbar_zero_speed_angle);
        zeroSpeedAngleSeekBar.setDefaultValue(Prefs.getMarkerZeroSpeedAngle());
        zeroSpeedAngleSeekBar.setOnValueChangeListener(new ZeroSpeedAngleChangeListener(this));

        // The speed and heading sliders get no stored default; they only drive the preview and are
        // never saved.
        speedSeekBar = (CustomSeekBar) view.findViewById(R.id.seekbar_speed);
        speedSeekBar.setOnValueChangeListener(new SpeedChangeListener(this));

        headingSeekBar = (CustomSeekBar) view.findViewById(R.id.seekbar_heading);
        headingSeekBar.setOnValueChangeListener(new HeadingChangeListener(this));

        view.findViewById(android.R.id.button1).setOnClickListener(new SaveClickListener(this));
        view.findViewById(android.R.id.button2).setOnClickListener(new CancelClickListener(this));

        // The layout's third button is made visible and relabelled to act as a reset button that
        // keeps the dialog open.
        Button resetButton = (Button) view.findViewById(android.R.id.button3);
        resetButton.setText(R.string.preferences_reset);
        resetButton.setVisibility(View.VISIBLE);
        resetButton.setOnClickListener(new ResetClickListener(this));

        markerView = view.findViewById(R.id.marker);
        // Selects colour index 1 on the factory before the first draw; redrawMarker draws the arc
        // with R.color.markerColor1.
        markerDrawer.applyColorIndex(1);
        // Must run after markerView is assigned, because applySize resizes that view.
        refreshAll();

        return view;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // The sliders moved the live map's marker look; a new factory puts back what is saved.
        new MarkerIconFactory(getContext());
    }

    final void applyRingWidth() {
        // Unlike the other apply methods, this goes through the preview's factory instance rather
        // than a static setter, passing the slider value and a second argument of 1.
        markerDrawer.setScaleAndIcon(ringWidthSeekBar.getNormalizedValue(), 1);
    }

    final void applySize() {
        // The slider value is truncated to int and set statically on MarkerIconFactory. The
        // preview view's width and height are then both set to the factory's pixel size, so the
        // preview stays square.
        MarkerIconFactory.setMarkerSize((int) sizeSeekBar.getNormalizedValue());
        ViewGroup.LayoutParams params = markerView.getLayoutParams();
        params.height = markerDrawer.getMarkerPixelSize();
        params.width = markerDrawer.getMarkerPixelSize();
        markerView.setLayoutParams(params);
    }

    final void applySpeedMultiplier() {
        // The speed-multiplier slider value is passed unchanged to the static setArcWidth.
        MarkerIconFactory.setArcWidth(speedMultiplierSeekBar.getNormalizedValue());
    }

    final void applyZeroSpeedAngle() {
        // The zero-speed angle is truncated to int before it is passed to the static setArcInset.
        MarkerIconFactory.setArcInset((int) zeroSpeedAngleSeekBar.getNormalizedValue());
    }

    /**
     * Sets fixed default values on the four saved sliders; speed and heading instead return to
     * each slider's own reset value.
     */
    final void resetDefaults() {
        sizeSeekBar.setNormalizedValue(28.0F);
        ringWidthSeekBar.setNormalizedValue(2.5F);
        speedMultiplierSeekBar.setNormalizedValue(2.0F);
        zeroSpeedAngleSeekBar.setNormalizedValue(5.0F);
        speedSeekBar.resetValue();
        headingSeekBar.resetValue();
    }

    final void redrawMarker() {
        // Always draws the label "126", then draws an arc on that bitmap using the heading and
        // speed sliders truncated to int. The bitmap becomes the preview view's background.
        Bitmap bitmap = markerDrawer.drawLabel("126");
        MarkerIconFactory.drawArc(bitmap, androidx.core.content.ContextCompat.getColor(getContext(), R.color.markerColor1),
                (int) headingSeekBar.getNormalizedValue(), (int) speedSeekBar.getNormalizedValue());

        BitmapDrawable drawable = new BitmapDrawable(getContext().getResources(), bitmap);
        ViewCompat.setBackground(markerView, drawable);
    }

    /**
     * Size is applied first so the view and factory have their new size before drawing. Only size
     * and ring width are applied here; the speed multiplier and zero-speed angle reach the factory
     * only through their own slider listeners.
     */
    final void refreshAll() {
        applySize();
        applyRingWidth();
        redrawMarker();
    }

}
