/*
 * Shows a found journey on a map inside a dialog: each ridden stretch is drawn as a solid line,
 * the rest of the route as faded dashes, dotted walking lines join points A and B to their stops,
 * and stop markers are colored per trip. onCreate reads the journey and both points from the
 * arguments, and onResume attaches a fresh map fragment and asks it for the map. onMapReady then
 * draws everything in a fixed order: icons first, because drawStopMarkers needs them, then route
 * segments, whose points together with A and B set the camera bounds, then markers.
 * findSharedStops supplies the stops common to both routes next to the transfer, so each of them
 * is drawn only once, with the second trip.
 */
package ua.in.citybus.search;

import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.collection.LongSparseArray;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProviders;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Dot;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PatternItem;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.Gap;
import com.google.android.gms.maps.model.Dash;
import com.google.maps.android.SphericalUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import ua.in.citybus.CityBusApplication;
import ua.in.citybus.dialogs.BaseDialogFragment;
import ua.in.citybus.tracking.TrackingViewModel;
import ua.in.citybus.util.MarkerIconFactory;
import ua.in.citybus.util.Prefs;
import ua.in.citybus.util.Utils;
import ua.in.citybus.model.Journey;
import ua.in.citybus.model.Route;
import ua.in.citybus.model.RouteInfo;
import ua.in.citybus.model.RoutePath;
import ua.in.citybus.model.Stop;
import ua.in.citybus.model.TrackPoint;
import ua.in.citybus.sumy.R;

public class RouteMapFragment extends BaseDialogFragment implements OnMapReadyCallback, View.OnClickListener {

    private TrackingViewModel mapViewModel;

    /**
     * Journey from the arguments, with either one route or two joined by a transfer; index 0 is
     * the first trip and index 1 the second.
     */
    private Journey routeFound;

    private LatLng positionA;
    private LatLng positionB;

    /**
     * Set in onCreateView and used to scale every line width, so all drawing must happen after the
     * view is created.
     */
    private float density;

    /**
     * Built by createStopIcons and cleared in onDestroyView: color 1 is the first trip, color 2
     * the second trip or final alighting, color 3 transfer and shared stops, and the small icons
     * mark stops outside the ridden stretch.
     */
    private BitmapDescriptor iconColor1;
    private BitmapDescriptor iconColor2;
    private BitmapDescriptor iconColor3;
    private BitmapDescriptor iconSmallColor1;
    private BitmapDescriptor iconSmallColor2;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        density = Utils.getDensity();
        return LayoutInflater.from(getActivity()).inflate(R.layout.fragment_map, container, false);
    }

    @Override
    public void onDestroyView() {
        iconColor1 = null;
        iconColor2 = null;
        iconColor3 = null;
        iconSmallColor1 = null;
        iconSmallColor2 = null;
        super.onDestroyView();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Scoped to the activity, so map type and traffic settings are shared with other fragments
        // of the same activity.
        mapViewModel = ViewModelProviders.of(getActivity()).get(TrackingViewModel.class);
        Bundle args = getArguments();
        // Arguments must carry these three keys; onMapReady uses all three values without null
        // checks.
        routeFound = args.getParcelable("route_found");
        positionA = args.getParcelable("position_a");
        positionB = args.getParcelable("position_b");
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume puts a new map fragment into the container, and onMapReady then redraws
        // everything from scratch on the new map.
        SupportMapFragment mapFragment = SupportMapFragment.newInstance();
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.replace(R.id.map_container, mapFragment, "routes_map_dialog_map");
        transaction.commit();
        mapFragment.getMapAsync(this);
    }


    @Override
    public void onMapReady(final GoogleMap map) {

        // The map can arrive after the view is gone; nothing is drawn then, since
        // getViewLifecycleOwner below needs a live view.
        if (getView() == null) {
            return;
        }

        map.getUiSettings().setRotateGesturesEnabled(Prefs.isMapRotationEnabled());
        map.getUiSettings().setCompassEnabled(Prefs.isMapRotationEnabled());
        map.getUiSettings().setZoomControlsEnabled(true);
        mapViewModel.mapType.observe(getViewLifecycleOwner(), map::setMapType);
        mapViewModel.trafficEnabled.observe(getViewLifecycleOwner(), map::setTrafficEnabled);

        // Returning true consumes the click, so the default marker behaviour is replaced by the
        // info window plus an animated recentering.
        map.setOnMarkerClickListener(target -> {          // center map on marker
            target.showInfoWindow();
            map.animateCamera(CameraUpdateFactory.newLatLng(target.getPosition()));
            return true;
        });

        // Must run before drawStopMarkers, which reads the icon fields.
        createStopIcons();

        // Points of each ridden stretch plus A and B are collected so the camera frames the whole
        // trip, including both walking ends.
        List<LatLng> visiblePoints = drawRouteSegment(map, 0).getPoints();

        if (routeFound.isTransfer()) {
            visiblePoints.addAll(drawRouteSegment(map, 1).getPoints());
        }
        visiblePoints.add(positionA);
        visiblePoints.add(positionB);
        CameraUpdate bounds = zoomToPoints(visiblePoints);
        map.moveCamera(bounds);

        MarkerIconFactory iconFactory = new MarkerIconFactory(CityBusApplication.getInstance());
        iconFactory.applyColorIndex(1);
        BitmapDescriptor iconA = BitmapDescriptorFactory.fromBitmap(iconFactory.drawLabel(getString(R.string.search_marker_name_a)));
        iconFactory.applyColorIndex(2);
        BitmapDescriptor iconB = BitmapDescriptorFactory.fromBitmap(iconFactory.drawLabel(getString(R.string.search_marker_name_b)));

        // Dotted walking line from A to the first boarding stop.
        map.addPolyline(createDashedLine(positionA, routeFound.getFirstBoard().getPosition(), R.color.markerColor1));
        MarkerOptions markerA = new MarkerOptions();
        markerA.position(positionA);
        markerA.anchor(0.5F, 0.5F);
        // Z-index 3 keeps A and B above the stop markers, which use 1 or 2.
        markerA.zIndex(3F);
        markerA.icon(iconA);
        map.addMarker(markerA);

        Stop stopB;
        // With a transfer, the journey ends at the second trip's alighting stop; otherwise at the
        // first trip's.
        if (routeFound.isTransfer()) {
            stopB = routeFound.getSecondAlight();
        } else {
            stopB = routeFound.getFirstAlight();
        }
        map.addPolyline(createDashedLine(positionB, stopB.getPosition(), R.color.markerColor2));
        MarkerOptions markerB = new MarkerOptions();
        markerB.position(positionB);
        markerB.anchor(0.5F, 0.5F);
        markerB.zIndex(3F);
        markerB.icon(iconB);
        map.addMarker(markerB);

        // The walking line between trips is drawn only when alighting and reboarding happen at
        // different stops.
        if (routeFound.isTransfer() && !routeFound.getFirstAlight().equals(routeFound.getSecondBoard())) {
            /* add dashed line connecting the transfer stops */
            map.addPolyline(createDashedLine(routeFound.getFirstAlight().getPosition(), routeFound.getSecondBoard().getPosition(), R.color.markerColor3));
        }

        // Computed before either trip's markers so the first trip can skip the stops that the
        // second trip will draw.
        List<Long> transferStops = findSharedStops();
        drawStopMarkers(map, 0, transferStops);

        if (routeFound.isTransfer()) {
            drawStopMarkers(map, 1, transferStops);
        }
    }

    /**
     * Returns camera update bounding listed points. Used to zoom to points region.
     *
     * @param points Geographical points to get bounds for
     * @return Updated map position bounding listed points
     */
    private CameraUpdate zoomToPoints(List<LatLng> points) {

        // The list always holds at least A and B, so build never gets an empty builder.
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        for (int i = 0; i < points.size(); i++) {
            builder.include(points.get(i));
        }
        LatLngBounds bounds = builder.build();
        // Leaves 40 pixels of padding around the bounds so edge markers are not cut off.
        return CameraUpdateFactory.newLatLngBounds(bounds, 40);
    }

    /**
     * Projects geographical point onto route.
     *
     * @param position   Position to project onto route
     * @param routePath  Route extended path
     * @param startPoint Start track point (is also near stop) index
     * @return Position of projected point
     */
    private LatLng projectOntoRoute(LatLng position, RoutePath routePath, int startPoint) {

        // The projection uses the path segment starting at startPoint; the value from getSpeed
        // serves as its heading, and the value from getAccuracy limits how far along it a
        // projection may go.
        TrackPoint startTrackPointByRoute = routePath.segmentAt(startPoint);
        TrackPoint endTrackPointByRoute = routePath.nextSegment(startPoint);

        double distanceFromStart = SphericalUtil.computeDistanceBetween(startTrackPointByRoute.getPosition(), position);      // distance to center (A) from searched location (X)
        double heading = startTrackPointByRoute.getSpeed();
        double bearing = SphericalUtil.computeHeading(startTrackPointByRoute.getPosition(), position);
        /* Lets take map angle 135deg (as heading), stop A located at [0,0] and track coming 90 deg to A.
         * Lets point stop X located at [0,-5] (bearing is 180deg).
         * So we need to move stop X to point Y on route. First calculate angle AY-AX: 135-180=-45, keep as positive distance.
         * And AY distance will be AY=cos(45)*5=3.53. Triangle with angle 45deg is special and its y equals x */

        double angleDifference = RoutePath.angularDistance(heading, bearing);

        // Below 90 degrees the point lies ahead of the segment start, and the distance along the
        // heading is cos(angle) times the straight distance; for example 100 m at 60 degrees gives
        // 50 m. At 90 or more the point is beside or behind the start, so the start itself is
        // returned.
        if (angleDifference < 90.0d) {
            LatLng positionProjected;
            double distanceToY = Math.cos(Math.toRadians(angleDifference)) * distanceFromStart;
            /*
             * Check if projected point is past the segment end
             */
            if (distanceToY >= startTrackPointByRoute.getAccuracy()) {
                positionProjected = endTrackPointByRoute.getPosition();   // picked point is most probably after ending stop
            } else {
                positionProjected = SphericalUtil.computeOffset(startTrackPointByRoute.getPosition(), distanceToY, heading);     // else move along the segment direction
            }
            return positionProjected;
        } else {
            return startTrackPointByRoute.getPosition();
        }
    }

    /**
     * color is a resource id resolved against the context; the width uses density, so three units
     * scale with the screen.
     */
    private PolylineOptions createDashedLine(LatLng latLngA, LatLng latLngB, int color) {
        PolylineOptions line = new PolylineOptions();
        line.add(latLngA);
        line.add(latLngB);
        line.pattern(Collections.singletonList(new Dot()));
        line.zIndex(1F);
        line.color(ContextCompat.getColor(getContext(), color));
        line.width(3F * density);
        return line;
    }


    /**
     * Draws route segment from boarding stop to alighting stop.
     *
     * @param map        Map to draw in
     * @param routeIndex Index of boarding route (in {@link Journey})
     * @return Route segment polyline
     */
    public PolylineOptions drawRouteSegment(final GoogleMap map, int routeIndex) {

        Route route = routeFound.getRoute(routeIndex);
        RoutePath routePath = route.getPath();
        Stop stopBoard = routeFound.getBoardStop(routeIndex);
        Stop stopAlight = routeFound.getAlightStop(routeIndex);
        LongSparseArray<RouteInfo> routeStops;
        routeStops = route.getStopInfo(routeFound.getDirection(routeIndex));

        // When the route starts at the boarding stop, the path index is looked up under key 0
        // instead of the stop id; both lookups here must find an entry.
        int startPointIndex = routeStops.get(route.startsAtStop(stopBoard.getId()) ? 0L : stopBoard.getId()).getIndex();
        int endPointIndex = routeStops.get(stopAlight.getId()).getIndex();
        // An alighting index before the boarding index means the ride crosses the end of the path.
        // For a 100-point path, start 99 with end 5 moves the start to 0, while start 80 with end
        // 5 moves the end to 99.
        if (endPointIndex < startPointIndex) {
            if (startPointIndex == routePath.getPointCount() - 1) {
                startPointIndex = 0;
            } else {
                endPointIndex = routePath.getPointCount() - 1;
            }
        }

        // Stops lie off the path, so the ridden stretch is framed by the projected points where
        // each stop meets the path.
        LatLng startTrackPointCenter = projectOntoRoute(stopBoard.getPosition(), routePath, startPointIndex);
        LatLng endTrackPointCenter = projectOntoRoute(stopAlight.getPosition(), routePath, endPointIndex);

        int curveStartPoint;
        int curveEndPoint;
        // Range for the faded context lines: the whole path on a circular route, 0 up to the turn
        // index for direction 1, and the turn index up to the last point otherwise.
        if (route.isCircular()) {
            curveStartPoint = 0;
            curveEndPoint = routePath.getPointCount();
        } else if (routeFound.getDirection(routeIndex) == 1) {
            curveStartPoint = 0;
            curveEndPoint = route.getTurnIndex();
        } else {
            curveStartPoint = route.getTurnIndex();
            curveEndPoint = routePath.getPointCount() - 1;
        }

        // At density 2 the small width is 3 and the large width 6, so the pattern is a 6-long dash
        // followed by a 9-long gap.
        float smallWidth = 1.5f * density;
        float largeWidth = smallWidth * 2;
        List<PatternItem> alphaDash = Arrays.asList(
                new Dash(largeWidth),
                new Gap(smallWidth * 3));

        int baseColor;
        if (routeIndex == 0) {
            baseColor = ContextCompat.getColor(getContext(), R.color.markerColor1);
        } else {
            baseColor = ContextCompat.getColor(getContext(), R.color.markerColor2);
        }
        // Alpha 128 makes the context lines a half-transparent copy of the trip color.
        int alphaBleach = ColorUtils.setAlphaComponent(baseColor, 128);

        /* plot route before boarding */
        final PolylineOptions areaValidity = new PolylineOptions();
        areaValidity.width(smallWidth);
        areaValidity.pattern(alphaDash);
        areaValidity.color(alphaBleach);
        // Runs from the context start up to and including the boarding point, then ends at the
        // projected boarding point so it meets the solid line.
        for (int i = curveStartPoint; i <= startPointIndex; i++) {
            areaValidity.add(routePath.segmentAt(i).getPosition());
        }
        areaValidity.add(startTrackPointCenter);
        map.addPolyline(areaValidity);

        /* plot route after alighting */
        final PolylineOptions areaNonValidity = new PolylineOptions();
        areaNonValidity.width(smallWidth);
        areaNonValidity.pattern(alphaDash);
        areaNonValidity.color(alphaBleach);
        areaNonValidity.add(endTrackPointCenter);
        // Starts at the projected alighting point and continues past endPointIndex up to the
        // context end.
        for (int i = endPointIndex + 1; i <= curveEndPoint; i++) {
            areaNonValidity.add(routePath.segmentAt(i).getPosition());
        }
        map.addPolyline(areaNonValidity);

        /* mark riding segment */
        final PolylineOptions curve = new PolylineOptions();
        curve.width(3F * density);
        curve.zIndex(1F);
        curve.color(baseColor);
        // The solid line begins and ends at the real stop positions, so it visibly reaches the
        // stop markers rather than stopping at the path.
        curve.add(stopBoard.getPosition());
        curve.add(startTrackPointCenter);
        for (int i = startPointIndex + 1; i <= endPointIndex; i++) {
            curve.add(routePath.segmentAt(i).getPosition());
        }
        curve.add(endTrackPointCenter);
        curve.add(stopAlight.getPosition());
        map.addPolyline(curve);

        // onMapReady reads this line's points to compute the camera bounds.
        return curve;
    }

    /**
     * Draw markers of stops on route
     */
    public void drawStopMarkers(GoogleMap map, int routeIndex, List<Long> transferStops) {

        final boolean isFirstTrip = routeIndex == 0;
        ArrayList<Long> stopIds = routeFound.getRoute(routeIndex).getStopIds(routeFound.getDirection(routeIndex));
        List<Stop> stops = CityBusApplication.getInstance().getDatabase().getStops(stopIds);
        // getStopsByIds gives each stop once, so the list is rebuilt to follow stopIds position
        // by position, with a repeated id giving the same stop again.
        LongSparseArray<Stop> stopsById = new LongSparseArray<>();
        for (Stop found : stops) {
            stopsById.put(found.getId(), found);
        }
        stops = new ArrayList<>();
        for (Long id : stopIds) {
            stops.add(stopsById.get(id));
        }

        // indexOf finds the first occurrence of the boarding stop and lastIndexOf the last
        // occurrence of the alighting stop, so a stop listed twice gives the widest span.
        final int startStopIndex = stopIds.indexOf(routeFound.getBoardStop(routeIndex).getId());
        final int stopStopIndex = stopIds.lastIndexOf(routeFound.getAlightStop(routeIndex).getId());

        for (int i = 0; i < stops.size(); i++) {
            final Stop stop = stops.get(i);         // for each stop on route (including segment boarding/alighting)

            // On the first trip shared stops are skipped entirely; the second trip draws them with
            // icon 3.
            boolean drawnWithSecondTrip = transferStops.contains(stop.getId()) && isFirstTrip;
            if (!drawnWithSecondTrip) {          // shared stops are plotted with the second trip
                BitmapDescriptor stopMarkerIcon;
                // Inside the ridden stretch, the boarding stop is color 1 on the first trip and
                // color 3 on the second. The last stop is color 2 when the journey ends there and
                // color 3 at a transfer. Stops between are color 1 on the first trip, and color 2
                // or, when shared, color 3 on the second.
                if (i >= startStopIndex && i <= stopStopIndex) {                                                            // stop is inside riding segment
                    if (i == startStopIndex) {                                                                              // stop is first on segment
                        if (!isFirstTrip) {
                            stopMarkerIcon = iconColor3;
                        } else {
                            stopMarkerIcon = iconColor1;
                        }
                    } else if (i == stopStopIndex) {                                                                        // stop is last on segment
                        if (routeFound.isSingleRoute() || routeIndex == 1) {
                            stopMarkerIcon = iconColor2;
                        } else {
                            stopMarkerIcon = iconColor3;
                        }
                    } else {                                                                                                // stops are in between
                        if (isFirstTrip) {
                            stopMarkerIcon = iconColor1;
                        } else {
                            if (transferStops.contains(stop.getId()))
                                stopMarkerIcon = iconColor3;                                                                // shared stops: icon 3
                            else
                                stopMarkerIcon = iconColor2;
                        }
                    }
                } else {                                                                                                    // stop is outside riding segment
                    // Outside the ridden stretch, stops get the faded small icon of their trip,
                    // except shared stops on the second trip, which keep icon 3.
                    if (isFirstTrip) {
                        stopMarkerIcon = iconSmallColor1;
                    } else {
                        if (transferStops.contains(stop.getId()))
                            stopMarkerIcon = iconColor3;                                                                    // shared stops: icon 3
                        else
                            stopMarkerIcon = iconSmallColor2;
                    }
                }
                MarkerOptions markerOptions = new MarkerOptions();
                markerOptions.position(stop.getPosition());
                markerOptions.anchor(0.5F, 0.5F);
                markerOptions.icon(stopMarkerIcon);
                // Small icons get z-index 1 so full-size stop icons, at 2, are drawn above them
                // where they overlap.
                boolean smallIcon = stopMarkerIcon.equals(iconSmallColor1) || stopMarkerIcon.equals(iconSmallColor2);
                markerOptions.zIndex(smallIcon ? 1F : 2F);
                markerOptions.title(stop.getName());
                map.addMarker(markerOptions);
            }
        }
    }

    public void createStopIcons() {

        // One layered drawable is recolored between calls, so each setColor must come before the
        // toMarkerIcon call that should use that color.
        LayerDrawable markerDrawableDefaultSize = (LayerDrawable) AppCompatResources.getDrawable(getContext(), R.drawable.bg_marker_stops);
        GradientDrawable circle = (GradientDrawable) markerDrawableDefaultSize.findDrawableByLayerId(R.id.circle);
        GradientDrawable ring = (GradientDrawable) markerDrawableDefaultSize.findDrawableByLayerId(R.id.ring);
        ring.setAlpha(255);
        int mapMarkerIconSize = 10;

        circle.setColor(ContextCompat.getColor(getContext(), R.color.markerColor1));
        iconColor1 = Utils.toMarkerIcon(markerDrawableDefaultSize, mapMarkerIconSize, mapMarkerIconSize);
        circle.setColor(ContextCompat.getColor(getContext(), R.color.markerColor2));
        iconColor2 = Utils.toMarkerIcon(markerDrawableDefaultSize, mapMarkerIconSize, mapMarkerIconSize);
        circle.setColor(ContextCompat.getColor(getContext(), R.color.markerColor3));
        iconColor3 = Utils.toMarkerIcon(markerDrawableDefaultSize, mapMarkerIconSize, mapMarkerIconSize);

        // The small size shrinks as density falls: density 2 gives 8 - 1 = 7, density 1.5 gives 8
        // - 2 = 6, and density 3 gives 7.
        mapMarkerIconSize = 8 - (int) Math.ceil(2.0F / Utils.getDensity());
        // The small icons hide the ring and use a half-transparent circle, matching the faded
        // context lines.
        ring.setAlpha(0);
        circle.setAlpha(128);
        circle.setColor(ContextCompat.getColor(getContext(), R.color.markerColor1));
        iconSmallColor1 = Utils.toMarkerIcon(markerDrawableDefaultSize, mapMarkerIconSize, mapMarkerIconSize);
        circle.setColor(ContextCompat.getColor(getContext(), R.color.markerColor2));
        iconSmallColor2 = Utils.toMarkerIcon(markerDrawableDefaultSize, mapMarkerIconSize, mapMarkerIconSize);
    }

    /**
     * Walks both stop lists outward from the transfer point, backward and then forward, adding ids
     * while the stops at the same offset match and stopping at the first mismatch or at the end of
     * either list. The transfer stops themselves are never added, and the result is empty without
     * a transfer. For example, first [5, 6, 7, 8] alighting at 7 and second [4, 6, 7, 9] boarding
     * at 7 give [6].
     */
    public List<Long> findSharedStops() {
        List<Long> transferStops = new ArrayList<>();
        if (routeFound.isTransfer()) {
            List<Long> firstStops = routeFound.getFirstRoute().getStopIds(routeFound.getDirection(0));
            List<Long> secondStops = routeFound.getSecondRoute().getStopIds(routeFound.getDirection(1));

            int firstStopIndexForward = firstStops.indexOf(routeFound.getFirstAlight().getId());
            int secondStopIndexForward = secondStops.indexOf(routeFound.getSecondBoard().getId());

            int i = 1;
            while (true) {
                if (firstStopIndexForward - i >= 0 && secondStopIndexForward - i >= 0) {
                    if (firstStops.get(firstStopIndexForward - i).equals(secondStops.get(secondStopIndexForward - i))) {
                        transferStops.add(firstStops.get(firstStopIndexForward - i));
                    } else {
                        break;
                    }
                } else {
                    break;
                }
                i++;
            }

            i = 1;
            while (true) {
                if (firstStopIndexForward + i < firstStops.size() && secondStopIndexForward + i < secondStops.size()) {
                    if (firstStops.get(firstStopIndexForward + i).equals(secondStops.get(secondStopIndexForward + i))) {
                        transferStops.add(firstStops.get(firstStopIndexForward + i));
                    } else {
                        break;
                    }
                } else {
                    break;
                }
                i++;
            }
        }
        return transferStops;
    }

    @Override
    public void onClick(View v) {
        // Only the view with id button1 dismisses the dialog; clicks on any other view are
        // ignored.
        if (v.getId() == android.R.id.button1) {
            dismiss();
        }
    }
}
