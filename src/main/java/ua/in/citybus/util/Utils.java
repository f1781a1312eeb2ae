/*
 * Static helpers for view geometry, screen metrics, map markers, geocoding, dates, the keyboard
 * and toasts, plus one process-wide clock offset. syncServerTime is the only writer of
 * serverTimeOffset, and getServerTime and currentTime add it to the local clock, so both return
 * plain local time until a qualifying response has been seen. Screen metrics are read afresh from
 * the default display through the application instance on each call.
 */
package ua.in.citybus.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.collection.LongSparseArray;

import com.google.android.gms.tasks.Task;

import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;

import io.reactivex.Observable;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import ua.in.citybus.CityBusApplication;
import ua.in.citybus.sumy.R;

public abstract class Utils {

    private static long serverTimeOffset;

    public static float getAbsoluteX(View view) {
        // Adds the view's x to each ancestor's x until it reaches the view whose parent is the
        // root view; e.g. x 10 inside a parent at x 40 that sits directly below the root gives 50.
        return (view.getParent() == view.getRootView()) ? view.getX() :
            view.getX() + getAbsoluteX((View) view.getParent());
    }

    public static int getResourceId(Context context, String resourceName, String type) {
        // Gives 0 when the app package has no resource of that name and type.
        return context.getResources().getIdentifier(resourceName, type, context.getPackageName());
    }

    public static int getAppResourceId(String resourceName, String type) {
       return getResourceId(CityBusApplication.getInstance(), resourceName, type);
    }

    public static long getServerTime() {
        return System.currentTimeMillis() + serverTimeOffset;
    }

    public static Spanned fromHtml(String html) {
        // API 24 and later pass the legacy mode flag explicitly; older versions use the
        // one-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
        else
            //noinspection deprecation
            return Html.fromHtml(html);
    }

    public static BitmapDescriptor toMarkerIcon(Drawable drawable, int width, int height) {
        Canvas canvas = new Canvas();
        float density = getDensity();
        // Width and height are in dp and become pixels by truncating size times density, e.g. 28
        // dp at density 2.75 gives 77 px; the drawable is stretched over the whole bitmap.
        int w = (int) (width * density);
        int h = (int) (height * density);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        canvas.setBitmap(bitmap);
        drawable.setBounds(0, 0, w, h);
        drawable.draw(canvas);
        return BitmapDescriptorFactory.fromBitmap(bitmap);
    }

    public static Observable<String> reverseGeocode(LatLng latLng) {
        // The Geocoder is created on the calling thread, while the lookup runs on the io scheduler
        // and results arrive on the main thread. A failed lookup becomes an empty list, which the
        // filter drops, so the Observable completes without emitting; an address with no first
        // line emits "".
        Geocoder geocoder = new Geocoder(CityBusApplication.getInstance());
        return Observable.fromCallable(() -> {
            try { return geocoder.getFromLocation(latLng.latitude, latLng.longitude, 1); }
            catch (Exception exception) { return new ArrayList<Address>(); }
        }).filter(addresses -> addresses.size() > 0)
            .map(addresses -> {
                String result = addresses.get(0).getAddressLine(0);
                return (result == null) ? "" : result;
            })
            .subscribeOn(io.reactivex.schedulers.Schedulers.io())
            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread());
    }

    public static String formatDate(String pattern, long timestamp) {
        try {
            // A timestamp of 0 means the current time, and a bad pattern yields "-"; Locale.UK
            // keeps month and day names the same whatever the device language.
            Date date = timestamp == 0 ? Calendar.getInstance().getTime() : new Date(timestamp);
            return new SimpleDateFormat(pattern, Locale.UK).format(date);
        }
        catch (Exception exception) { return "-"; }
    }

    public static <C> List<C> toList(LongSparseArray<C> sparseArray) {
        // A null array gives null rather than an empty list; values come out in ascending key
        // order, since LongSparseArray keeps its keys sorted.
        if (sparseArray == null) return null;
        List<C> list = new ArrayList<>(sparseArray.size());
        for (int i = 0, l = sparseArray.size(); i < l; i++) list.add(sparseArray.valueAt(i));
        return list;
    }

    public static List<Integer> toIntegerList(int[] array) {
        List<Integer> result = new ArrayList<>(array.length);
        for (int value: array) result.add(value);
        return result;
    }

    public static void requestCurrentLocation(Context context, GoogleMap googleMap) {
        // Uses the last known location: a failed or empty result shows a centred toast instead of
        // moving the camera, and a null map is skipped silently.
        Task<Location> location = LocationServices.getFusedLocationProviderClient(context).getLastLocation();
        if (location != null) {
            location.addOnCompleteListener(task -> {
                if (task.isSuccessful() && task.getResult() != null) {
                    Location lastLocation = task.getResult();
                    if (googleMap != null)
                        googleMap.animateCamera(CameraUpdateFactory.newLatLng(new LatLng(lastLocation.getLatitude(), lastLocation.getLongitude())));
                } else
                    Utils.showCenteredToast(context, context.getString(R.string.search_no_location_message), Toast.LENGTH_SHORT);
            });
        }
    }

    public static void showCenteredToast(Context context, String text, int duration) {
        Toast toast = Toast.makeText(context, text, duration);
        // The message view may be absent, so centring is skipped then.
        // A text toast of an app targeting Android 11 or later has no view at all; it is shown as it is.
        if (toast.getView() == null) {
            toast.show();
            return;
        }
        TextView view = toast.getView().findViewById(android.R.id.message);
        if (view !=  null) view.setGravity(Gravity.CENTER);
        toast.show();
    }

    // Takes the clock offset from the server's timestamp header, corrected by half the round trip
    public static <T> void syncServerTime(retrofit2.Response<T> response) {
        // The header value must parse as a long. Example: header 1000500 with local time 1000000
        // and a 400 ms round trip gives offset 500 + 200 = 700.
        String timestamp = response.headers().get("Current-Timestamp");
        if (timestamp != null) {
            long serverTimestamp = Long.parseLong(timestamp);
            long durationMs = response.raw().receivedResponseAtMillis() - response.raw().sentRequestAtMillis();
            long offset = serverTimestamp - System.currentTimeMillis();
            // Responses taking 1200 ms or more are ignored; a new offset replaces the stored one
            // only when none is stored yet or they differ by more than 600 ms, so 700 against a
            // stored 500 leaves 500 in place.
            if (durationMs < 1200) {
                offset += (durationMs / 2);
                if (serverTimeOffset == 0 || Math.abs(serverTimeOffset - offset) > 600)
                    serverTimeOffset = offset;
            }
        }
    }

    static boolean isWithin(double value, double center, double radius) {
        // Inclusive at both ends: isWithin(51.5, 50.91, 1.0) is true and isWithin(52.0, 50.91,
        // 1.0) is false.
        return value >= center-radius && value <= center+radius;
    }

    public static int getScreenHeight() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) CityBusApplication.getInstance().getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        display.getMetrics(displayMetrics);
        return displayMetrics.heightPixels;
    }

    public static float getAbsoluteY(View view) {
        return (view.getParent() == view.getRootView()) ? view.getY() :
            view.getY() + getAbsoluteY((View) view.getParent());
    }

    public static float getDensity() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) CityBusApplication.getInstance().getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        display.getMetrics(displayMetrics);
        return displayMetrics.density;
    }

    @SuppressWarnings("WeakerAccess")
    public static float getScreenWidthDp() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) CityBusApplication.getInstance().getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        display.getMetrics(displayMetrics);
        // Width in dp: 1080 px at density 2.625 gives about 411.4.
        return displayMetrics.widthPixels / displayMetrics.density;
    }

    public static int getScreenWidth() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager windowManager = (WindowManager) CityBusApplication.getInstance().getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        display.getMetrics(displayMetrics);
        return displayMetrics.widthPixels;
    }

    public static void hideKeyboard(View view) {
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    public static void showKeyboard(View view) {
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) imm.showSoftInput(view, 0);
        }
    }

    public static long currentTime() {
        // Same value as getServerTime, including the server offset.
        return getServerTime();
    }
}
