/*
 * Draws round map-marker bitmaps, each a coloured disc with an inner dot and a text label, plus an
 * arc that can be drawn onto a finished bitmap. Size, scale, radius and arc settings are static,
 * so every instance and drawArc share whatever any instance or setter set last. The constructor
 * loads these from Prefs, builds the layered icon and inflates the label view. Colour calls then
 * edit those drawables in place, and drawLabel or createIcon renders the view into a new square
 * bitmap.
 */
package ua.in.citybus.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.widget.TextViewCompat;

import androidx.core.content.ContextCompat;

import java.util.Locale;

import ua.in.citybus.sumy.R;
import androidx.core.view.ViewCompat;

public class MarkerIconFactory {
    private final static float density = Utils.getDensity();
    private static float markerScale = 2.5f;
    private static int markerSize = 26;
    /**
     * Radius in pixels: scale 2.5 at density 2 gives ceil(5.0) = 5. It sets the accent inset,
     * label padding and arc stroke, and is recomputed whenever the scale changes.
     */
    private static int markerRadius = (int) Math.ceil(markerScale * density);
    private static float arcWidth = 2;
    private static int arcInset = 5;
    private static Paint strokePaint;

    private final Context context;
    private ShapeDrawable centerDot;
    private ShapeDrawable bodyDot;
    private LayerDrawable iconDrawable;
    private TextView labelView;
    private ViewGroup markerView;
    private ShapeDrawable accentDot;

    public MarkerIconFactory(Context context) {
        this.context = context;
        setupMarker(Prefs.getMarkerSize(), Prefs.getMarkerRingWidth(), Prefs.getMarkerSpeedMultiplier(), Prefs.getMarkerZeroSpeedAngle());
    }

    public static void setArcWidth(float arcWidth) {
        MarkerIconFactory.arcWidth = arcWidth;
    }

    private void setupMarker(int markerSize, float markerScale, float arcWidth, int arcInset) {
        MarkerIconFactory.markerScale = markerScale;
        markerRadius = (int) Math.ceil(MarkerIconFactory.markerScale * density);
        MarkerIconFactory.markerSize = markerSize;
        MarkerIconFactory.arcWidth = arcWidth;
        MarkerIconFactory.arcInset = arcInset;
        // The icon must exist before applyColorIndex, which recolours its dots and installs it as
        // the view background.
        iconDrawable = createIcon(0);
        markerView = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.map_marker, null);
        labelView = markerView.findViewById(R.id.marker_text);
        labelView.setPadding(markerRadius + 1, markerRadius + 1, markerRadius + 1, markerRadius + 1);
        applyColorIndex(0);
    }

    public static void drawArc(Bitmap bitmap, int color, int bearing, int arcDegrees) {
        Canvas canvas = new Canvas(bitmap);
        canvas.drawBitmap(bitmap, 0, 0, null);

        // The arc path is inset by half the stroke plus a margin, so the stroke of width radius +
        // 1 stays inside the bitmap.
        float arcRadius = markerRadius / 2f + 1;
        RectF rectF = new RectF(arcRadius, arcRadius, canvas.getWidth() - arcRadius, canvas.getHeight() - arcRadius);
        // Sweep angle in degrees: arcDegrees 10 with arcWidth 2 and arcInset 5 gives 25.
        float degrees = arcDegrees * arcWidth + arcInset;
        Paint paint = getStrokePaint();
        paint.setColor(color);
        // Alpha 204 of 255 draws the arc at 80% opacity. The shared paint's colour, alpha and
        // width are reset on every call.
        paint.setAlpha(204);
        paint.setStrokeWidth(markerRadius + 1);
        // Subtracting 90 turns a compass bearing into Canvas angles, which start at 3 o'clock.
        // Subtracting half the sweep centres the arc on the bearing, so bearing 90 with sweep 25
        // starts at -12.5.
        canvas.drawArc(rectF, bearing - 90 - degrees / 2, degrees, false, paint);
    }

    private float getTextSize(CharSequence text) {
        // Text size in sp depends on label length. Size 26 and scale 2.5 give a base of 21, so one
        // or two characters get floor(12.6) = 12, three get 10, and four or more get 8. An empty
        // label falls to the smallest factor.
        float fixedSize = markerSize - markerScale * 2;
        float size;
        int length = text.length();

        if (length == 1 || length == 2) {
            size = 0.6f;
        } else if (length == 3) {
            size = 0.5f;
        } else {
            size = 0.4f;
        }
        return (float) Math.floor(fixedSize * size);
    }

    private static Paint getStrokePaint() {
        if (strokePaint == null) {
            strokePaint = new Paint();
            strokePaint.setStyle(Paint.Style.STROKE);
        }
        return strokePaint;
    }

    private Bitmap createBitmap() {
        int measureSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        markerView.measure(measureSpec, measureSpec);

        int measuredWidth = markerView.getMeasuredWidth();
        int markerPixelSize = (int) (markerSize * density);

        // An unconstrained measure smaller than the marker size is redone at exactly markerSize ×
        // density, for example 52 px at density 2, so short labels still get a full-size marker.
        if (measuredWidth < markerPixelSize) {
            measureSpec = View.MeasureSpec.makeMeasureSpec(markerPixelSize, View.MeasureSpec.EXACTLY);
            markerView.measure(measureSpec, measureSpec);
            measuredWidth = markerPixelSize;
        }

        markerView.layout(0, 0, measuredWidth, measuredWidth);
        Bitmap b = Bitmap.createBitmap(measuredWidth, measuredWidth, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.TRANSPARENT);
        Canvas c = new Canvas(b);
        markerView.draw(c);
        return b;
    }

    public static void setMarkerSize(int markerSize) {
        MarkerIconFactory.markerSize = markerSize;
    }

    public static void setArcInset(int arcInset) {
        MarkerIconFactory.arcInset = arcInset;
    }

    private LayerDrawable createIcon(int iconColor) {
        int color = getColorForIndex(iconColor);
        bodyDot = new ShapeDrawable(new OvalShape());
        bodyDot.getPaint().setColor(color);
        centerDot = new ShapeDrawable(new OvalShape());
        centerDot.getPaint().setColor(Color.WHITE);
        accentDot = new ShapeDrawable(new OvalShape());
        accentDot.getPaint().setColor(color);

        int inset = markerRadius + 1;

        LayerDrawable icon = new LayerDrawable(new Drawable[]{
                bodyDot,
                centerDot,
                accentDot,
        });

        // The centre dot is inset 1 px so a thin rim of the body shows around it, and the accent
        // dot is inset by radius + 1.
        icon.setLayerInset(1, 1, 1, 1, 1);
        icon.setLayerInset(2, inset, inset, inset, inset);
        return icon;
    }

    public int getMarkerPixelSize() {
        return (int) (markerSize * density);
    }

    public int getColorForIndex(int ordinal) {
        // Negative ordinals use the default marker colour; others look up the colour resource
        // named markerColor followed by the number.
        int colorId = ordinal < 0 ? R.color.markerColor
                : Utils.getResourceId(context, String.format(Locale.US, "markerColor%d", ordinal), "color");
        return ContextCompat.getColor(context, colorId);
    }

    public Bitmap drawLabel(CharSequence text) {
        return drawLabelWithColor(text, Color.WHITE);
    }

    public Bitmap drawLabelWithColor(CharSequence text, int centerDotColor) {
        centerDot.getPaint().setColor(centerDotColor);
        if (labelView != null) {
            labelView.setText(text);
            labelView.setTextColor(centerDotColor);
            labelView.setTextSize(TypedValue.COMPLEX_UNIT_SP, getTextSize(text));
        }
        return createBitmap();
    }

    public void setScaleAndIcon(float scale, int iconId) {
        markerScale = scale;

        markerRadius = (int) Math.ceil(markerScale * density);
        // Rebuilds all three dots, so a colour set by setIconColor or drawLabelWithColor is
        // replaced by the colour for iconId and a white centre.
        iconDrawable = createIcon(iconId);
        ViewCompat.setBackground(markerView, iconDrawable);
    }

    public void setIconColor(int color) {
        accentDot.getPaint().setColor(color);
        bodyDot.getPaint().setColor(color);
        ViewCompat.setBackground(markerView, iconDrawable);
    }

    public void applyColorIndex(int ordinal) {
        // Wraps the index into 0 to 11, so 13 gives 1. A negative index stays negative after % and
        // so gets the default colour.
        setIconColor(getColorForIndex(ordinal % 12));
        TextViewCompat.setTextAppearance(labelView, R.style.AppTheme_MarkerIcon_TextAppearance_Light);
    }

    public void setColorIndex(int ordinal) {
        applyColorIndex(ordinal);
    }

    public Bitmap createIcon(String text) {
        return drawLabel(text);
    }

    public Bitmap createIcon(String text, int centerDotColor) {
        return drawLabelWithColor(text, centerDotColor);
    }

    public int getColor(int ordinal) {
        return getColorForIndex(ordinal);
    }
}
