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

import androidx.lifecycle.B;
import androidx.recyclerview.widget.RecyclerView;

import b.e.f_2;
import b.k.a.C;
import b.k.a.h_2;

import com.google.android.gms.maps.a_2;
import com.google.android.gms.maps.b_2;
import com.google.android.gms.maps.c_2;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.j;
import com.google.android.gms.maps.model.k;
import com.google.android.gms.maps.model.m;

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

/**
 * Owns the route polylines and stop markers on the map, keyed by route id, and keeps them across
 * highlight toggles so they are reused instead of re-added.
 */
public class RoutesMapController implements View.OnClickListener, View.OnLongClickListener {

    private c_2 map;
    private f_2<m> polylines = new f_2<>();
    private f_2<List<j>> stopMarkers = new f_2<>();
    /**
     * Last color each route was drawn with, so polylines and icons are recolored only when the
     * route's color changes.
     */
    private f_2<Integer> routeColors = new f_2<>();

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
        // Scoped to the fragment, so it shares the TrackingStateViewModel instance the fragment
        // uses.
        viewModel = B.a(fragment).a(TrackingStateViewModel.class);

        // List of active routes
        routesRecycler = view.findViewById(R.id.map_routes_recycler);
        adapter = new RoutesAdapter(routeIds, new RouteItemListener(this));
        routesRecycler.setAdapter(adapter);
        // Updates on active routes changes
        viewModel.selectedRouteIds.a(fragment.getViewLifecycleOwner(), (ids) -> {
            routeIds = ids;
            adapter.setRouteIds(ids);
            adapter.notifyDataSetChanged();
            clearHighlights();
            RouteCache routes = CityBusApplication.getInstance().getRouteCache();
            for (Long id : routeIds) {
                Route route = routes.getRoute(id);
                if (route != null) {
                    // Auto-select applies only when both multiple paths and auto-show are on.
                    if (Prefs.isMultiplePathsEnabled() && Prefs.isPathsAutoShow()) {
                        // Auto-select when auto-show is on
                        route.setSelected(true);
                    }
                    if (route.isSelected()) {
                        showRoute(route, false);
                    }
                }
            }
        });
        if (Prefs.isShowBusesCount()) {
            // Updates from bus messages on routes
            viewModel.messages.a(fragment.getViewLifecycleOwner(), (counts) -> {
                // Assumes the selected ids were posted before any count message and that every id
                // is in the cache.
                ArrayList<Long> ids = viewModel.selectedRouteIds.getValue();
                RouteCache routes = CityBusApplication.getInstance().getRouteCache();
                for (int i = 0; i < ids.size(); i++) {
                    Long id = ids.get(i);
                    Route r = routes.getRoute(id);
                    Integer count = counts.b(id, 0);
                    // Compares Integer references with !=, so equal counts outside the small
                    // Integer cache still compare as different and trigger a redraw.
                    if (r.getCount() != count) {
                        r.setCount(count);
                        adapter.notifyItemChanged(i);
                    }
                }
            });
        }

        // Slide the buttons container in and out
        viewModel.autoRefresh.a(fragment.getViewLifecycleOwner(), (enabled) ->
                view.animate().setDuration(viewModel.skipAnimation ? 0 : 200)
                        .translationX(enabled ? 0.0f : view.getWidth()));
        // Buttons to pan to GPS location and zoom-in/out
        View locationButtons = view.findViewById(R.id.btn_location_container);
        viewModel.refreshing.a(fragment.getViewLifecycleOwner(), (enabled) ->
                locationButtons.setVisibility(enabled ? View.VISIBLE : View.GONE));
        ImageView location = view.findViewById(R.id.btn_location);
        location.setOnClickListener(this);
        location.setOnLongClickListener(this);
        LinearLayout zoom = view.findViewById(R.id.btn_zoom);
        View in = zoom.findViewById(R.id.btn_zoom_in);
        View out = zoom.findViewById(R.id.btn_zoom_out);
        in.setOnClickListener(this);
        out.setOnClickListener(this);
    }

    /**
     * Padding is a tenth of screen width, e.g. 108 px on a 1080 px wide screen.
     */
    private a_2 buildBoundsUpdate(List<LatLng> points) {
        LatLngBounds.a_2 builder = new LatLngBounds.a_2();
        for (int i = 0; i < points.size(); i++) {
            builder.a(points.get(i));
        }
        LatLngBounds bounds = builder.a();
        int w = Utils.getScreenWidth();
        int h = Utils.getScreenHeight();
        return b_2.a(bounds, w, h, w / 10);
    }

    /**
     * Each call builds a fresh icon from the stop drawable tinted with the route color.
     */
    private com.google.android.gms.maps.model.a_2 createMarkerIcon(int color) {
        LayerDrawable icon = (LayerDrawable) b.a.a.a.a_2.b(fragment.getContext(),
                R.drawable.bg_marker_stops_simple);
        GradientDrawable shape = (GradientDrawable) icon.findDrawableByLayerId(R.id.circle);
        shape.setColor(color);
        return Utils.toMarkerIcon(icon, 6, 6);
    }

    /**
     * Hides, not removes, every polyline and marker so showRoute can bring them back.
     */
    private void clearHighlights() {
        for (int i = 0; i < polylines.e(); i++) {
            m polyline = polylines.c(i);
            polyline.a(false);
        }
        for (int i = 0; i < stopMarkers.e(); i++) {
            for (j marker : stopMarkers.c(i)) {
                marker.a(false);
            }
        }
    }

    void clearRouteHighlight(long id) {
        m polyline = polylines.b(id);
        if (polyline != null) {
            polyline.a(false);
        }
        List<j> markers = stopMarkers.b(id);
        if (markers != null) {
            for (j marker : markers) {
                marker.a(false);
            }
        }
    }

    /**
     * When tiny is true the camera zooms to fit the polyline; returns early without a map, and
     * skips stop markers until the view model is ready.
     */
    final void showRoute(Route route, boolean tiny) {
        if (map == null) return;

        long id = route.getId();
        Integer oldColor = routeColors.b(id);
        // True on the first draw and whenever the color changed since the last draw.
        boolean colored = (oldColor == null || oldColor != route.getColor());
        routeColors.c(id, route.getColor());

        // Create or use existing polyline
        m polyline = polylines.b(id);
        if (polyline != null) {
            if (colored) polyline.a(route.getColor());
            polyline.a(true);
        } else {
            // A new polyline takes its color from the route's options, so no recolor is needed.
            polyline = map.a(route.getPolylineOptions());
            polylines.c(id, polyline);
        }
        if (tiny) {
            a_2 update = buildBoundsUpdate(polyline.a());
            map.a(update);
        }
        if (!viewModel.ready) return;

        // Create or use existing stop markers
        List<j> markers = stopMarkers.b(id);
        // Reused markers are reshown and get a new icon only when the color changed.
        if (markers != null) {
            com.google.android.gms.maps.model.a_2 icon = null;
            if (colored) {
                icon = createMarkerIcon(route.getColor());
            }
            for (j marker : markers) {
                marker.a(true);
                if (colored) {
                    marker.a(icon);
                }
            }
        } else {
            // Stops from direction 1 then direction 2; shared stops may be added twice.
            ArrayList<Long> stopIds = new ArrayList<>();
            stopIds.addAll(route.getRouteIdsByDirection((byte) 1));
            stopIds.addAll(route.getRouteIdsByDirection((byte) 2));
            TransitDatabase db = CityBusApplication.getInstance().getDatabase();
            List<Stop> stops = db.getStopsByIds(stopIds);
            com.google.android.gms.maps.model.a_2 icon = createMarkerIcon(route.getColor());

            markers = new ArrayList<>(stops.size());
            for (Stop stop : stops) {
                // Centered anchor with a negative z-index, placing stop markers below the
                // favourite pins drawn at -1.
                com.google.android.gms.maps.model.j marker = map.a(new k()
                        .a(stop.getPosition()).a(-3f).a(0.5f, 0.5f).a(icon));
                // The Stop is attached as the marker's tag for the map click handler.
                marker.a(stop);
                markers.add(marker);
            }
            stopMarkers.c(id, markers);
        }
    }

    /**
     * Routes selected before the map existed were skipped by showRoute, so they are drawn here.
     */
    void setMap(c_2 m) {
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
            map.a(b_2.a());
        } else if (id == R.id.btn_zoom_out) {
            map.a(b_2.b());
        } else if (id == R.id.btn_location) {
            b.k.a.k activity = fragment.getActivity();
            if (activity == null) return;
            // Either fine or coarse location permission is enough.
            if (b.h.a.a_2.a(activity,
                    Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                if (b.h.a.a_2.a(activity,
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
            b.k.a.k activity = fragment.getActivity();
            if (activity == null) return false;
            if (b.h.a.a_2.a(activity,
                    Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                if (b.h.a.a_2.a(activity,
                        Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }

            // The task's result callback is bound to the activity.
            c.c.b.a.g.k<Location> task = com.google.android.gms.location.f_2.a(activity).f();
            if (task == null) return false;
            task.a(activity, result -> {
                if (!result.e() || result.b() == null) {
                    Utils.showCenteredToast(activity, fragment.getString(R.string.search_no_location_message), 0);
                } else {
                    if (fragment == null) return;
                    Location location = result.b();
                    LatLng position = new LatLng(location.getLatitude(), location.getLongitude());
                    Bundle args = new Bundle();
                    args.putParcelable("position", position);
                    // Shadows the field; the stops screen opens at the last known position and is
                    // added to the back stack.
                    h_2 fragment = new StopsFragment();
                    fragment.setArguments(args);
                    C transaction = activity.getSupportFragmentManager().a();
                    transaction.b(R.id.fragment_container, fragment, "stops_fragment");
                    transaction.a("stops_fragment");
                    transaction.a();
                }
            });
        }
        // Always reports unhandled, even after starting the lookup.
        return false;
    }
}
