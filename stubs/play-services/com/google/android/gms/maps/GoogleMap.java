// Stand-in for Google Play services' Maps SDK (the map), which cannot run here.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.GroundOverlay;
import com.google.android.gms.maps.model.GroundOverlayOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * The map of a SupportMapFragment or MapFragment. It keeps its markers, lines, polygons, circles and
 * ground overlays (in the order they were added) and its camera; the projection follows the camera and
 * the size of the map view. Nothing is drawn. moveCamera changes the camera at once, animateCamera on the
 * main looper; each change calls the move-started and move listeners, and the idle listener follows on
 * the main looper (also once after the map is first handed out, as the real map does when it has loaded).
 * The map view holds the compass control (view id 5), shown while the compass is enabled and the map is
 * turned or tilted; tapping it turns the map north up.
 */
public final class GoogleMap {
    public static final int MAP_TYPE_NONE = 0;
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;

    /**
     * Fixed limits, unlike the real map, whose zoom range depends on the place and map type and is
     * read with getMinZoomLevel and getMaxZoomLevel.
     */
    static final float MIN_ZOOM = 2f;
    static final float MAX_ZOOM = 21f;

    private final View view;
    private final View compass;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Object> objects = new ArrayList<>();
    private final UiSettings uiSettings;
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM, 0f, 0f);
    private int mapType = MAP_TYPE_NORMAL;
    private boolean myLocationEnabled;
    private boolean trafficEnabled;
    private boolean idlePending;
    /** Set once the map has been handed to its first ready callbacks. */
    boolean loaded;

    private OnCameraMoveStartedListener onCameraMoveStartedListener;
    private OnCameraMoveListener onCameraMoveListener;
    private OnCameraIdleListener onCameraIdleListener;
    private OnMapClickListener onMapClickListener;
    private OnMarkerClickListener onMarkerClickListener;
    private OnMarkerDragListener onMarkerDragListener;
    private OnInfoWindowClickListener onInfoWindowClickListener;
    private InfoWindowAdapter infoWindowAdapter;
    private OnPolylineClickListener onPolylineClickListener;
    private OnPolygonClickListener onPolygonClickListener;

    GoogleMap(FrameLayout view) {
        this.view = view;
        Context context = view.getContext();
        float density = context.getResources().getDisplayMetrics().density;
        RelativeLayout controls = new RelativeLayout(context);
        view.addView(controls, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        compass = new View(context);
        compass.setId(5);
        compass.setContentDescription("Compass");
        int size = (int) (40 * density);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(size, size);
        lp.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        lp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        lp.topMargin = (int) (12 * density);
        lp.leftMargin = (int) (12 * density);
        controls.addView(compass, lp);
        compass.setOnClickListener(v -> handler.post(() ->
                applyCamera(new CameraPosition(camera.target, camera.zoom, 0f, 0f),
                        OnCameraMoveStartedListener.REASON_API_ANIMATION)));
        uiSettings = new UiSettings(this);
        updateControls();
    }

    public Marker addMarker(MarkerOptions options) {
        return new Marker(options, objects);
    }

    public Polyline addPolyline(PolylineOptions options) {
        return new Polyline(options, objects);
    }

    public Polygon addPolygon(PolygonOptions options) {
        return new Polygon(options, objects);
    }

    public Circle addCircle(CircleOptions options) {
        return new Circle(options, objects);
    }

    public GroundOverlay addGroundOverlay(GroundOverlayOptions options) {
        return new GroundOverlay(options, objects);
    }

    /** Removes every marker, line, polygon, circle and overlay. */
    public void clear() {
        for (Object o : new ArrayList<>(objects)) {
            if (o instanceof Marker) {
                ((Marker) o).remove();
            }
        }
        objects.clear();
    }

    public CameraPosition getCameraPosition() {
        return camera;
    }

    public void moveCamera(CameraUpdate update) {
        applyCamera(update.change.apply(camera, width(), height(), density()),
                OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION);
    }

    public void animateCamera(CameraUpdate update) {
        // One jump on the next main-looper turn, so onCameraMove fires once; the real map moves in
        // frames over time and calls it for each frame.
        handler.post(() -> moveCamera(update));
    }

    public Projection getProjection() {
        return new Projection(camera, width(), height(), density());
    }

    public UiSettings getUiSettings() {
        return uiSettings;
    }

    public int getMapType() {
        return mapType;
    }

    public void setMapType(int type) {
        mapType = type;
    }

    public boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public void setMyLocationEnabled(boolean enabled) {
        // Only a flag here; the real map throws SecurityException when location permission has not
        // been granted.
        myLocationEnabled = enabled;
    }

    public boolean isTrafficEnabled() {
        return trafficEnabled;
    }

    public void setTrafficEnabled(boolean enabled) {
        trafficEnabled = enabled;
    }

    public void setOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) {
        onCameraMoveStartedListener = listener;
    }

    public void setOnCameraMoveListener(OnCameraMoveListener listener) {
        onCameraMoveListener = listener;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        onCameraIdleListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        onMapClickListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    public void setOnMarkerDragListener(OnMarkerDragListener listener) {
        onMarkerDragListener = listener;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        onInfoWindowClickListener = listener;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public void setOnPolylineClickListener(OnPolylineClickListener listener) {
        onPolylineClickListener = listener;
    }

    public void setOnPolygonClickListener(OnPolygonClickListener listener) {
        onPolygonClickListener = listener;
    }

    // ---- Stand-in test hooks: package-visible, so only a test placed in this package sees them. They
    // ---- do what the real map does when the user taps or drags; the real GoogleMap has none of them.

    /** The map's current objects of the given type (Marker, Polyline, Polygon, Circle, GroundOverlay), in the order added. */
    <T> List<T> objects(Class<T> type) {
        List<T> result = new ArrayList<>();
        for (Object o : objects) {
            if (type.isInstance(o)) {
                result.add(type.cast(o));
            }
        }
        return result;
    }

    /** A tap on a visible marker of this map: the click listener, else the camera centres on it and its info window opens. */
    void performMarkerClick(Marker marker) {
        if (!objects.contains(marker) || !marker.isVisible()) {
            return;
        }
        if (onMarkerClickListener != null && onMarkerClickListener.onMarkerClick(marker)) {
            return;
        }
        animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
        if (marker.getTitle() != null || infoWindowAdapter != null) {
            marker.showInfoWindow();
        }
    }

    /** A tap on the map where no marker is: closes the open info window, then the click listener. */
    void performMapClick(LatLng point) {
        for (Marker marker : objects(Marker.class)) {
            marker.hideInfoWindow();
        }
        if (onMapClickListener != null) {
            onMapClickListener.onMapClick(point);
        }
    }

    /** A tap on the open info window of a marker. */
    void performInfoWindowClick(Marker marker) {
        if (marker.isInfoWindowShown() && onInfoWindowClickListener != null) {
            onInfoWindowClickListener.onInfoWindowClick(marker);
        }
    }

    /** A long press and drag of a visible draggable marker of this map, dropped at the given point. */
    void performMarkerDrag(Marker marker, LatLng to) {
        if (!objects.contains(marker) || !marker.isVisible() || !marker.isDraggable()) {
            return;
        }
        if (onMarkerDragListener != null) onMarkerDragListener.onMarkerDragStart(marker);
        marker.setPosition(to);
        if (onMarkerDragListener != null) onMarkerDragListener.onMarkerDrag(marker);
        if (onMarkerDragListener != null) onMarkerDragListener.onMarkerDragEnd(marker);
    }

    // ---- internals

    private void applyCamera(CameraPosition next, int reason) {
        float zoom = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, next.zoom));
        if (onCameraMoveStartedListener != null) {
            onCameraMoveStartedListener.onCameraMoveStarted(reason);
        }
        camera = new CameraPosition(next.target, zoom, next.tilt, next.bearing);
        updateControls();
        if (onCameraMoveListener != null) {
            onCameraMoveListener.onCameraMove();
        }
        scheduleIdle();
    }

    void scheduleIdle() {
        if (idlePending) {
            return;
        }
        idlePending = true;
        handler.post(() -> {
            idlePending = false;
            if (onCameraIdleListener != null) {
                onCameraIdleListener.onCameraIdle();
            }
        });
    }

    void updateControls() {
        boolean turned = camera.bearing != 0f || camera.tilt != 0f;
        compass.setVisibility(uiSettings != null && uiSettings.isCompassEnabled() && turned ? View.VISIBLE : View.GONE);
    }

    /** The map view's size; before the view is laid out, the screen's. */
    private int width() {
        // Before layout, newLatLngBounds(bounds, padding) fits the screen here, where the real map
        // throws IllegalStateException.
        int w = view.getWidth();
        return w > 0 ? w : metrics().widthPixels;
    }

    private int height() {
        int h = view.getHeight();
        return h > 0 ? h : metrics().heightPixels;
    }

    private float density() {
        return metrics().density;
    }

    private DisplayMetrics metrics() {
        return view.getResources().getDisplayMetrics();
    }

    public interface OnCameraMoveStartedListener {
        int REASON_GESTURE = 1;
        int REASON_API_ANIMATION = 2;
        int REASON_DEVELOPER_ANIMATION = 3;

        void onCameraMoveStarted(int reason);
    }

    public interface OnCameraMoveListener {
        void onCameraMove();
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMarkerDragListener {
        void onMarkerDragStart(Marker marker);

        void onMarkerDrag(Marker marker);

        void onMarkerDragEnd(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnPolylineClickListener {
        void onPolylineClick(Polyline polyline);
    }

    public interface OnPolygonClickListener {
        void onPolygonClick(Polygon polygon);
    }
}
