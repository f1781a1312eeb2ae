/*
 * Draws the selected routes' paths and stop markers on the tracking map and wires the button
 * column beside it. The constructor subscribes to TrackingStateViewModel: a new list of selected
 * route ids refills the list adapter and redraws the selected paths, bus messages update per-route
 * vehicle counts, and the autoRefresh and refreshing flags slide the column and show the location
 * buttons. Polylines, stop markers and the last color drawn are cached per route id, so showRoute
 * reuses map objects and deselecting only hides them. showRoute does nothing until setMap supplies
 * the map, so setMap replays every selected route.
 */
package ua.in.citybus.tracking;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.location.Location;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.lifecycle.ViewModelProviders;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import androidx.fragment.app.FragmentActivity;
import androidx.collection.LongSparseArray;
import androidx.fragment.app.FragmentTransaction;
import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.List;

import ua.in.citybus.CityBusApplication;
import ua.in.citybus.j.StopsFragment;
import ua.in.citybus.util.Prefs;
import ua.in.citybus.util.RouteCache;
import ua.in.citybus.util.TransitDatabase;
import ua.in.citybus.util.Utils;
import ua.in.citybus.model.Route;
import ua.in.citybus.model.Stop;
import ua.in.citybus.sumy.R;

public class RoutesMapController implements View.OnClickListener, View.OnLongClickListener {

    /**
     * Null until setMap is called; showRoute and onClick return early while it is null.
     */
    private GoogleMap map;
    /**
     * One polyline per route id, created on first show and afterwards only hidden or shown again;
     * nothing here removes entries.
     */
    private LongSparseArray<Polyline> polylines = new LongSparseArray<>();
    /**
     * Stop markers per route id, built on the first showRoute call made after viewModel.ready is
     * true.
     */
    private LongSparseArray<List<Marker>> stopMarkers = new LongSparseArray<>();
    /**
     * Last color applied per route id; showRoute compares the route's current color with it to
     * decide whether existing objects need recoloring.
     */
    private LongSparseArray<Integer> routeColors = new LongSparseArray<>();

    private final TrackingStateViewModel viewModel;
    // Passed from outside - controller is not a fragment
    final TrackingMapFragment fragment;
    // Routes listing
    ArrayList<Long> routeIds = new ArrayList<>(0);
    private final RecyclerView routesRecycler;
    RoutesAdapter adapter;

    RoutesMapController(TrackingMapFragment f, View view) {
        super();
        fragment = f;
        viewModel = ViewModelProviders.of(fragment).get(TrackingStateViewModel.class);

        // List of active routes
        routesRecycler = view.findViewById(R.id.map_routes_recycler);
        // The adapter starts on the empty initial list; the selection observer later hands it each
        // new list.
        adapter = new RoutesAdapter(routeIds, new RouteItemListener(this));
        routesRecycler.setAdapter(adapter);
        // Updates on active routes changes
        viewModel.selectedRouteIds.observe(fragment.getViewLifecycleOwner(), (ids) -> {
            // The field is reassigned, not refilled, so RouteItemListener and the adapter index
            // the same list by position.
            routeIds = ids;
            adapter.setRouteIds(ids);
            adapter.notifyDataSetChanged();
            // Hiding every cached path first and then showing only selected ones drops paths of
            // routes that left the list.
            clearHighlights();
            RouteCache routes = CityBusApplication.getInstance().getRouteCache();
            for (Long id : routeIds) {
                Route route = routes.getRoute(id);
                if (route != null) {
                    // With both preferences on, every listed route is marked selected so all paths
                    // show; otherwise each route keeps its previous selection state.
                    if (Prefs.isMultiplePathsEnabled() && Prefs.isPathsAutoShow()) {
                        // Auto-select when auto-show is on
                        route.setSelected(true);
                    }
                    if (route.isSelected()) {
                        // Restoring paths after a list change passes no zoom flag, so the camera
                        // stays where it is.
                        showRoute(route, false);
                    }
                }
            }
        });
        // Checked once, at construction: the count observer exists only if the preference was on
        // when this controller was built.
        if (Prefs.isShowBusesCount()) {
            // Updates from bus messages on routes
            viewModel.messages.observe(fragment.getViewLifecycleOwner(), (counts) -> {
                // Counts map to rows by index i, which matches the adapter because the adapter
                // shows this same selected list.
                ArrayList<Long> ids = viewModel.selectedRouteIds.getValue();
                RouteCache routes = CityBusApplication.getInstance().getRouteCache();
                for (int i = 0; i < ids.size(); i++) {
                    Long id = ids.get(i);
                    Route r = routes.getRoute(id);
                    // Routes missing from the counts default to 0, so a route whose last vehicle
                    // disappeared drops to zero.
                    Integer count = counts.get(id, 0);
                    if (r.getCount() != count) {
                        r.setCount(count);
                        // Only rows whose count changed are rebound; for example, going from 2 to
                        // 3 vehicles redraws that one row.
                        adapter.notifyItemChanged(i);
                    }
                }
            });
        }

        // Slide the buttons container in and out
        viewModel.autoRefresh.observe(fragment.getViewLifecycleOwner(), (enabled) ->
                view.animate().setDuration(viewModel.skipAnimation ? 0 : 200)
                        .translationX(enabled ? 0.0f : view.getWidth()));
        // Buttons to pan to GPS location and zoom-in/out
        View locationButtons = view.findViewById(R.id.btn_location_container);
        // The location buttons are visible only while refreshing is true, which the fragment sets
        // once a location permission is granted.
        viewModel.refreshing.observe(fragment.getViewLifecycleOwner(), (enabled) ->
                locationButtons.setVisibility(enabled ? View.VISIBLE : View.GONE));
        ImageView location = view.findViewById(R.id.btn_location);
        // The location button pans to the current position on tap and opens nearby stops on long
        // press.
        location.setOnClickListener(this);
        location.setOnLongClickListener(this);
        LinearLayout zoom = view.findViewById(R.id.btn_zoom);
        View in = zoom.findViewById(R.id.btn_zoom_in);
        View out = zoom.findViewById(R.id.btn_zoom_out);
        in.setOnClickListener(this);
        out.setOnClickListener(this);
    }

    /**
     * Builds a camera update that fits the bounds of all points in a screen-sized area, with
     * padding of a tenth of the screen width; for example, a width of 1080 px gives 108 px
     * padding. The points must not be empty, because LatLngBounds.Builder.build rejects an empty
     * set.
     */
    private CameraUpdate buildBoundsUpdate(List<LatLng> points) {
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        for (int i = 0; i < points.size(); i++) {
            builder.include(points.get(i));
        }
        LatLngBounds bounds = builder.build();
        int w = Utils.getScreenWidth();
        int h = Utils.getScreenHeight();
        return CameraUpdateFactory.newLatLngBounds(bounds, w, h, w / 10);
    }

    /**
     * Loads the stop marker layer drawable, paints its circle layer in the route color and turns
     * it into a 6 by 6 marker icon. A single call yields one icon that all markers of a route
     * share.
     */
    private BitmapDescriptor createMarkerIcon(int color) {
        LayerDrawable icon = (LayerDrawable) AppCompatResources.getDrawable(fragment.getContext(),
                R.drawable.bg_marker_stops_simple);
        GradientDrawable shape = (GradientDrawable) icon.findDrawableByLayerId(R.id.circle);
        shape.setColor(color);
        return Utils.toMarkerIcon(icon, 6, 6);
    }

    /**
     * Hides every cached path and stop marker but keeps them, so showRoute can make them visible
     * again without rebuilding them.
     */
    private void clearHighlights() {
        for (int i = 0; i < polylines.size(); i++) {
            polylines.valueAt(i).setVisible(false);
        }
        for (int i = 0; i < stopMarkers.size(); i++) {
            for (Marker marker : stopMarkers.valueAt(i)) {
                marker.setVisible(false);
            }
        }
    }

    /**
     * Hides one route's path and stops; ids that were never drawn are skipped by the null checks.
     */
    void clearRouteHighlight(long id) {
        Polyline polyline = polylines.get(id);
        if (polyline != null) {
            polyline.setVisible(false);
        }
        List<Marker> markers = stopMarkers.get(id);
        if (markers != null) {
            for (Marker marker : markers) {
                marker.setVisible(false);
            }
        }
    }

    /**
     * Shows a route's path and, once the view model is ready, its stops. It reuses cached map
     * objects when they exist and recolors them only when the route color changed. When tiny is
     * true, the camera animates to frame the path.
     */
    final void showRoute(Route route, boolean tiny) {
        if (map == null) return;

        long id = route.getId();
        Integer oldColor = routeColors.get(id);
        // True on first show or when the color moved away from the one last applied; for example,
        // last drawn red and now blue means recolor.
        boolean colored = (oldColor == null || oldColor != route.getColor());
        // Stored right away so the next call compares against the color drawn now.
        routeColors.put(id, route.getColor());

        // Create or use existing polyline
        Polyline polyline = polylines.get(id);
        if (polyline != null) {
            if (colored) polyline.setColor(route.getColor());
            polyline.setVisible(true);
        } else {
            // A new polyline takes its color from the route's own options, so it needs no
            // setColor.
            polyline = map.addPolyline(route.getPolylineOptions());
            polylines.put(id, polyline);
        }
        if (tiny) {
            map.animateCamera(buildBoundsUpdate(polyline.getPoints()));
        }
        // Before the view model is ready only the path is drawn; stops are created by a later
        // showRoute call, such as the replay in the selection observer or in setMap.
        if (!viewModel.ready) return;

        // Create or use existing stop markers
        List<Marker> markers = stopMarkers.get(id);
        if (markers != null) {
            // The icon is built once per recolor and shared by all of the route's markers, and
            // stays null when no recolor is needed.
            BitmapDescriptor icon = null;
            if (colored) {
                icon = createMarkerIcon(route.getColor());
            }
            for (Marker marker : markers) {
                marker.setVisible(true);
                if (colored) {
                    marker.setIcon(icon);
                }
            }
        } else {
            // Stop ids of direction 1 followed by direction 2 are loaded in a single database
            // query.
            ArrayList<Long> stopIds = new ArrayList<>();
            stopIds.addAll(route.getRouteIdsByDirection((byte) 1));
            stopIds.addAll(route.getRouteIdsByDirection((byte) 2));
            TransitDatabase db = CityBusApplication.getInstance().getDatabase();
            List<Stop> stops = db.getStopsByIds(stopIds);
            BitmapDescriptor icon = createMarkerIcon(route.getColor());

            markers = new ArrayList<>(stops.size());
            for (Stop stop : stops) {
                // A z-index of -3 keeps route stops beneath favourite pins (-1) and other markers;
                // the centered anchor puts the dot on the stop position.
                Marker marker = map.addMarker(new MarkerOptions()
                        .position(stop.getPosition()).zIndex(-3f).anchor(0.5f, 0.5f).icon(icon));
                // The Stop tag is what the fragment's marker click listener uses to open the stop
                // screen.
                marker.setTag(stop);
                markers.add(marker);
            }
            stopMarkers.put(id, markers);
        }
    }

    /**
     * The selection observer may run before the map exists, and showRoute skips while map is null,
     * so this replays every selected route without moving the camera.
     */
    void setMap(GoogleMap m) {
        map = m;
        RouteCache routes = CityBusApplication.getInstance().getRouteCache();
        for (int i = 0; i < routeIds.size(); i++) {
            Route route = routes.getRoute(routeIds.get(i));
            if (route != null && route.isSelected()) {
                showRoute(route, false);
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (map == null) return;
        int id = v.getId();
        if (id == R.id.btn_zoom_in) {
            map.animateCamera(CameraUpdateFactory.zoomIn());
        } else if (id == R.id.btn_zoom_out) {
            map.animateCamera(CameraUpdateFactory.zoomOut());
        } else if (id == R.id.btn_location) {
            FragmentActivity activity = fragment.getActivity();
            if (activity == null) return;
            // Proceeds when either fine or coarse location is granted and returns only when both
            // are missing.
            if (ContextCompat.checkSelfPermission(activity,
                    Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                if (ContextCompat.checkSelfPermission(activity,
                        Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    return;
                }
            }
            Utils.requestCurrentLocation(activity, map);
        }
    }

    @Override
    public boolean onLongClick(View v) {
        if (v.getId() == R.id.btn_location) {
            FragmentActivity activity = fragment.getActivity();
            if (activity == null) return false;
            if (ContextCompat.checkSelfPermission(activity,
                    Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                if (ContextCompat.checkSelfPermission(activity,
                        Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }

            // Asks the fused provider for its last known location rather than a new fix.
            Task<Location> task = LocationServices.getFusedLocationProviderClient(activity).getLastLocation();
            if (task == null) return false;
            // The listener is bound to the activity, so Play Services removes it when the activity
            // stops.
            task.addOnCompleteListener(activity, result -> {
                // Both a failed task and a null result, meaning no cached location, show the same
                // toast.
                if (!result.isSuccessful() || result.getResult() == null) {
                    Utils.showCenteredToast(activity, fragment.getString(R.string.search_no_location_message), 0);
                } else {
                    if (fragment == null) return;
                    Location location = result.getResult();
                    LatLng position = new LatLng(location.getLatitude(), location.getLongitude());
                    Bundle args = new Bundle();
                    // StopsFragment receives the position under this key and replaces the main
                    // container; the back stack entry lets Back return to the map.
                    args.putParcelable("position", position);
                    Fragment fragment = new StopsFragment();
                    fragment.setArguments(args);
                    FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
                    transaction.replace(R.id.fragment_container, fragment, "stops_fragment");
                    transaction.addToBackStack("stops_fragment");
                    transaction.commit();
                }
            });
            return true;
        }
        // Reports unhandled unless the lookup was started, so a started one fires no click too.
        return false;
    }
}
