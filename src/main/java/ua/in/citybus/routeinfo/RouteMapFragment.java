/*
 * Draws a route on a map page, with its path as one or two polylines and its stops as markers, and
 * offers two buttons that switch between the forward and backward direction. onResume puts a fresh
 * map fragment into the container and asks for its map. onMapReady then applies UI settings, binds
 * map type and traffic to the activity-wide view model, builds icons, polylines and markers, and
 * fits the camera to the path. setDirection and onClick later toggle the visibility of what
 * onMapReady built, so they depend on it having run for the current map.
 */
package ua.in.citybus.routeinfo;

import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProviders;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

import ua.in.citybus.CityBusApplication;
import ua.in.citybus.model.Route;
import ua.in.citybus.model.Schedule;
import ua.in.citybus.model.Stop;
import ua.in.citybus.model.TrackPoint;
import ua.in.citybus.sumy.R;
import ua.in.citybus.util.Prefs;
import ua.in.citybus.util.Utils;
import ua.in.citybus.tracking.TrackingViewModel;

public class RouteMapFragment extends Fragment implements OnMapReadyCallback, View.OnClickListener {
    private TrackingViewModel viewModel;
    private View buttonContainer;
    private ImageView forwardButton, backwardButton;

    private Route route;
    /**
     * The backward polyline and markers stay null in loop mode, where the direction buttons are
     * hidden.
     */
    private Polyline forwardPolyline, backwardPolyline;
    private List<Marker> forwardMarkers, backwardMarkers;
    private BitmapDescriptor stopIcon, firstStopIcon, lastStopIcon;

    /**
     * Builds bounds covering every point and a camera update fitting them with 20 pixels of
     * padding; the list needs at least one point, because building empty bounds throws.
     */
    private CameraUpdate buildCameraUpdate(List<LatLng> pointList) {
        LatLngBounds.Builder builder = new LatLngBounds.Builder();

        for (int i = 0; i < pointList.size(); i++) {
            builder.include(pointList.get(i));
        }

        int padding = 20;
        return CameraUpdateFactory.newLatLngBounds(builder.build(), padding);
    }

    public static RouteMapFragment newInstance(long routeId) {
        RouteMapFragment fragment = new RouteMapFragment();
        Bundle args = new Bundle();
        args.putLong("route_id", routeId);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Create polyline.
     *
     * @param map Google Map
     * @param pointList Points of route line
     * @return Polyline object
     */
    public Polyline buildPolyline(GoogleMap map, List<TrackPoint> pointList) {
        PolylineOptions options = new PolylineOptions();
        // Width is two density-scaled units, so the line keeps a similar thickness across screen
        // densities.
        options.width(2.0f * Utils.getDensity());
        options.color(ContextCompat.getColor(getContext(), R.color.markerColor1));

        for (int i = 0; i < pointList.size(); i++) {
            options.add(pointList.get(i).getPosition());
        }

        return map.addPolyline(options);
    }

    /**
     * Create route markers.
     *
     * @param map Google Map
     * @param stopIdList Route stops
     * @param showLastStop Use the regular icon for the last stop
     * @param visible Initial visibility of markers
     */
    public List<Marker> buildStopMarkers(
            GoogleMap map, ArrayList<Long> stopIdList, boolean showLastStop, boolean visible) {
        List<Stop> stopList = CityBusApplication.getInstance().getDatabase().getStops(stopIdList);
        List<Marker> result = new ArrayList<>(stopList.size());
        // For an empty stop list this is -1, and the loop adds nothing.
        int lastStopPosition = stopList.size() - 1;

        for (int i = 0; i <= lastStopPosition; i++) {
            Stop stop = stopList.get(i);

            MarkerOptions options = new MarkerOptions();
            options.position(stop.getPosition());
            // Centres the icon on the stop position instead of using the default bottom-centre
            // anchor.
            options.anchor(0.5f, 0.5f);
            // The first stop always gets the first-stop icon, even when it is also the last; the
            // last stop gets the last-stop icon only when showLastStop is false. For example,
            // three stops with showLastStop false get the first, regular and last icons.
            options.icon(i == 0 ? firstStopIcon : (!showLastStop && i == lastStopPosition ?
                    lastStopIcon : stopIcon));
            options.title(stop.getName());

            Marker marker = map.addMarker(options);
            marker.setVisible(visible);
            result.add(marker);
        }

        return result;
    }

    @Override
    public void onMapReady(GoogleMap map) {
        View rootView = getView();
        // The map arrives asynchronously, so the view may already be gone; in that case nothing is
        // drawn.
        if (rootView == null) return;

        /* Setup map UI settings */

        map.getUiSettings().setZoomControlsEnabled(false);
        map.getUiSettings().setCompassEnabled(Prefs.isMapRotationEnabled());
        map.getUiSettings().setRotateGesturesEnabled(Prefs.isMapRotationEnabled());

        /* Setup event handlers */

        // Each resume builds a new map, so the last map's observers go before this one's come.
        viewModel.mapType.removeObservers(getViewLifecycleOwner());
        viewModel.trafficEnabled.removeObservers(getViewLifecycleOwner());
        viewModel.mapType.observe(getViewLifecycleOwner(), map::setMapType);
        viewModel.trafficEnabled.observe(getViewLifecycleOwner(), map::setTrafficEnabled);

        // Returning true consumes the click, so the map's default handling is replaced by showing
        // the info window and animating the camera to the marker.
        map.setOnMarkerClickListener(marker -> {
            marker.showInfoWindow();
            map.animateCamera(CameraUpdateFactory.newLatLng(marker.getPosition()));
            return true;
        });

        /* Preload marker icons */

        LayerDrawable markerTemplate = (LayerDrawable) AppCompatResources.getDrawable(getContext(), R.drawable.bg_marker_stops);
        // One template drawable is recoloured before each conversion, so each icon takes the
        // colour set just before its toMarkerIcon call; reordering these lines swaps the colours.
        GradientDrawable dot = (GradientDrawable) markerTemplate.findDrawableByLayerId(R.id.circle);
        dot.setColor(ContextCompat.getColor(getContext(), R.color.markerColor1));
        stopIcon = Utils.toMarkerIcon(markerTemplate, 10, 10);
        dot.setColor(ContextCompat.getColor(getContext(), R.color.markerColor2));
        firstStopIcon = Utils.toMarkerIcon(markerTemplate, 10, 10);
        dot.setColor(ContextCompat.getColor(getContext(), R.color.markerColor0));
        lastStopIcon = Utils.toMarkerIcon(markerTemplate, 10, 10);

        /* Draw route path */

        Schedule stops = route.getStops();
        ArrayList<Long> forwardStops = stops.getForwardIds();
        ArrayList<Long> backwardStops = stops.getBackwardIds();
        List<TrackPoint> pointList = new ArrayList<>(route.getPath().getSegments());

        // This flag selects loop mode: one closed polyline and one marker set, with the direction
        // buttons hidden.
        if (route.hasIncompleteLength()) {
            buttonContainer.setVisibility(View.GONE);
            // Closes the loop by appending the first point again. This changes only a copy of the route's
            // point list.
            pointList.add(pointList.get(0)); // Clone first point

            forwardPolyline = buildPolyline(map, pointList);
            // Uses the forward stops, falling back to the backward stops when there are none, with
            // the regular icon on the last stop and all markers visible.
            forwardMarkers = buildStopMarkers(map,
                    forwardStops.size() != 0 ? forwardStops : backwardStops, true, true);
        } else {
            forwardButton.setSelected(true); // Set default display mode for route

            // The midpoint index belongs to both halves: with ten points and midpoint 4, forward
            // draws points 0 to 4, and backward draws points 4 to 9 plus a copy of point 0, which
            // closes the route.
            forwardPolyline = buildPolyline(map, pointList.subList(0, route.getMidpoint() + 1));
            List<TrackPoint> backwardPoints = pointList.subList(route.getMidpoint(), pointList.size());
            // subList is a view of that copy, so this add inserts into the underlying list
            // after the backward part.
            backwardPoints.add(pointList.get(0)); // Clone first point

            backwardPolyline = buildPolyline(map, backwardPoints);
            // Forward is the default, so the backward polyline and markers start hidden to match
            // the selected forward button.
            backwardPolyline.setVisible(false);

            forwardMarkers = buildStopMarkers(map, forwardStops, false, true);
            backwardMarkers = buildStopMarkers(map, backwardStops, false, false);
        }

        // The bounds cover both polylines' points, so the camera frames the whole route in either
        // direction.
        List<LatLng> pathLatLng = forwardPolyline.getPoints();
        if (backwardPolyline != null) {
            pathLatLng.addAll(backwardPolyline.getPoints());
        }

        map.moveCamera(buildCameraUpdate(pathLatLng));
    }

    /**
     * Set map mode.
     *
     * @param forwardDirection Direction flag (forward/backward)
     */
    public void setDirection(boolean forwardDirection) {
        // Only the direction buttons call this, and they are shown only when onMapReady has built
        // both polylines and both marker lists.
        forwardButton.setSelected(forwardDirection);
        backwardButton.setSelected(!forwardDirection);

        forwardPolyline.setVisible(forwardDirection);
        backwardPolyline.setVisible(!forwardDirection);

        for (Marker marker : forwardMarkers) {
            marker.setVisible(forwardDirection);
        }

        for (Marker marker : backwardMarkers) {
            marker.setVisible(!forwardDirection);
        }
    }

    @Override
    public void onClick(View v) {
        // A tap on the already selected direction does nothing.
        if (v.isSelected()) return;
        // Any button other than forward selects backward.
        setDirection(v.getId() == R.id.route_info_btn_forward);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The model is scoped to the activity, so map type and traffic settings are shared with
        // the activity's other fragments.
        viewModel = ViewModelProviders.of(getActivity()).get(TrackingViewModel.class);

        Bundle args = getArguments();
        // Instances from newInstance always carry the id; without arguments route stays null.
        if (args != null) {
            long routeId = args.getLong("route_id");
            route = CityBusApplication.getInstance().getRoutes().get(routeId);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_routes_info_map, container, false);

        buttonContainer = view.findViewById(R.id.route_info_btn_container);
        forwardButton = (ImageView) view.findViewById(R.id.route_info_btn_forward);
        backwardButton = (ImageView) view.findViewById(R.id.route_info_btn_backward);
        forwardButton.setOnClickListener(this);
        backwardButton.setOnClickListener(this);

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        // A new map fragment replaces the one in the container on every resume, and getMapAsync
        // delivers its map to onMapReady, which rebuilds the icons, polylines and markers for it.
        SupportMapFragment mapFragment = SupportMapFragment.newInstance();
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.replace(R.id.map_container, mapFragment, "routes_info_map");
        transaction.commit();

        mapFragment.getMapAsync(this);
    }
}
