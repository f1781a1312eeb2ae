/*
 * Maintains the live vehicle markers drawn on a Google map, one MarkerAnimator per vehicle id,
 * along with per-route marker icons cached in a normal and a selected variant. updateVehicles
 * adds, updates or drops vehicles from each server batch. setRoutes assigns each listed route a
 * color, icons and a z-order position, then re-skins the existing markers. setViewport stores
 * padded bounds, the zoom and a zoom-hidden flag, and updateVisibility uses them to show, hide or
 * remove markers. updateVehicles and setRoutes both finish by calling updateVisibility, so a
 * setViewport call should come before them.
 */
package ua.in.citybus.model;

import android.graphics.Bitmap;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;
import java.util.List;

import ua.in.citybus.CityBusApplication;
import ua.in.citybus.util.MarkerIconFactory;
import ua.in.citybus.util.Prefs;
import ua.in.citybus.util.RouteCache;
import ua.in.citybus.util.Utils;
import androidx.collection.LongSparseArray;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

public class BusLayer {

    // 5 minutes
    static int staleMillis = 300 * 1000;

    /**
     * Keyed by vehicle id. Entries are added in updateVehicles and removed there when a vehicle
     * goes stale, or in updateVisibility when shouldRemove says so.
     */
    private LongSparseArray<MarkerAnimator> markers = new LongSparseArray<>();
    /**
     * Icon caches keyed by route id. updateRoutes fills both for the listed routes, and loadIcon
     * fills them lazily for any other route. Entries are deleted when a route leaves the list.
     */
    private LongSparseArray<Bitmap> normalIcons = new LongSparseArray<>();
    private LongSparseArray<Bitmap> selectedIcons = new LongSparseArray<>();
    private MarkerIconFactory iconFactory;
    /**
     * Route order set by the last setRoutes call. A route's index picks its color, and earlier
     * entries get a higher z-index, so they draw on top.
     */
    private ArrayList<Long> routeIds = new ArrayList<>();
    /**
     * Padded viewport from setViewport. It stays null until the first call, and zoom stays 0.
     */
    private LatLngBounds visibleBounds;
    private float zoom;
    /**
     * Copied from Prefs.isSmartViewActive(zoom) on each setViewport call. It is passed to
     * shouldRemove to decide whether markers are dropped at this zoom.
     */
    private boolean zoomHidden = false;


    public BusLayer() {
    }

    /**
     * Returns the cached bitmap for the route and variant. On a miss it builds the bitmap with the
     * shared factory and stores it in the matching cache, so each route and variant is built once
     * until updateRoutes deletes or replaces it.
     */
    private Bitmap loadIcon(Long routeId, boolean selected) {
        LongSparseArray<Bitmap> iconMap = selected ? selectedIcons : normalIcons;
        Bitmap icon = iconMap.get(routeId);

        if (icon != null) {
            return icon;
        } else {
            MarkerIconFactory factory = getIconFactory();
            // The factory is shared and stateful. Setting index -1 keeps a lazily built icon from
            // taking the color index left over from the factory's last use in updateRoutes.
            factory.setColorIndex(-1);
            if (selected) {
                icon = factory.createIcon(routeNameOf(routeId), -0x0a63);
                selectedIcons.put(routeId, icon);
            } else {
                icon = factory.createIcon(routeNameOf(routeId));
                normalIcons.put(routeId, icon);
            }
            return icon;
        }
    }

    /**
     * Falls back to an empty label when the route id is not in the route cache, so icon creation
     * still gets a non-null name.
     */
    private String routeNameOf(Long routeId) {
        RouteCache cache = CityBusApplication.getInstance().getRouteCache();
        Route route = cache.getRoute(routeId);
        return route == null ? "" : route.getName();
    }


    /**
     * Wraps the feed position in a Vehicle bound to its route and adds an anchored marker at its
     * position. The marker and its icon are attached to a new MarkerAnimator.
     */
    private MarkerAnimator createMarker(VehiclePosition vehicle, Route route, GoogleMap map) {
        Vehicle data = new Vehicle(vehicle);
        long routeId = route.getId();

        data.setRoute(route);

        MarkerAnimator marker = new MarkerAnimator(data);
        Bitmap icon = loadIcon(routeId, data.isSelected());
        MarkerOptions opts = new MarkerOptions();
        opts.position(data.getPosition());
        opts.icon(BitmapDescriptorFactory.fromBitmap(icon));
        opts.anchor(0.5f, 0.5f);

        // Uses the same ordering as zIndexFor but without the selection bonus. With routeIds [10,
        // 20, 30], route 20 gets 3 - 1 = 2, and a route not in the list gets 0.
        float zIndex = routeIds.contains(routeId) ? (routeIds.size() - routeIds.indexOf(routeId)) : 0f;
        opts.zIndex(zIndex);

        Marker _marker = map.addMarker(opts);
        // The Vehicle is stored as the tag so it can be read back from the Marker object.
        _marker.setTag(data);
        marker.setMarker(_marker);
        marker.setBitmap(icon);
        // Runs after the marker is attached, so the animator's first update has a marker to act
        // on.
        marker.onVehicleUpdate(vehicle);
        return marker;
    }


    /**
     * Static, so the threshold applies to every BusLayer at once. It is read on each
     * updateVehicles call.
     */
    public static void setStaleMillis(int staleMillis) {
        BusLayer.staleMillis = staleMillis;
    }


    /**
     * Earlier routes rank higher, and a selected route gets 1000 more. With routeIds [10, 20, 30],
     * selected route 10 gets 3 - 0 + 1000 = 1003, unselected 30 gets 1, and an unlisted route gets
     * 0.
     */
    private float zIndexFor(Route route) {
        int i = routeIds.indexOf(route.getId());
        int isSelected = route.isSelected() ? 1000 : 0;
        return i >= 0 ? (routeIds.size() - i) + isSelected : 0;
    }

    /**
     * Rebuilds both icons for every new route using its list position as the color index. It then
     * drops cached icons and resets the color of routes that were listed before but not now. Every
     * new id is looked up in the route cache and used directly, so each must be present there.
     */
    private void updateRoutes(ArrayList<Long> newRouteIds) {
        RouteCache routes = CityBusApplication.getInstance().getRouteCache();
        MarkerIconFactory factory = getIconFactory();
        Bitmap normalIcon;
        Bitmap selectedIcon;

        for (int i = 0; i < newRouteIds.size(); i++) {
            Long routeId = newRouteIds.get(i);
            Route route = routes.getRoute(routeId);

            // Colors cycle through 12 slots, so index 13 gets the same color as index 1.
            route.setColor(factory.getColor(i % 12));

            factory.setColorIndex(i);
            normalIcon = factory.createIcon(routeNameOf(routeId));
            normalIcons.put(routeId, normalIcon);
            selectedIcon = factory.createIcon(routeNameOf(routeId), -0x0a63);
            selectedIcons.put(routeId, selectedIcon);
        }

        // 1) remove from cache icons of all previous unselected routes
        // 2) reset their icon colors
        for (int i = 0; i < routeIds.size(); i++) {
            Long routeId = routeIds.get(i);
            if (!newRouteIds.contains(routeId)) {
                normalIcons.delete(routeId);
                selectedIcons.delete(routeId);
                Route route = routes.getRoute(routeId);
                if (route != null) {
                    route.setColor(factory.getColor(0xffffffff));
                }
            }
        }

        // This replacement must come after the loop above, because that loop compares the old list
        // against the new one.
        routeIds.clear();
        routeIds.addAll(newRouteIds);
    }

    /**
     * Created on first use, so no factory exists until an icon is needed.
     */
    private MarkerIconFactory getIconFactory() {
        if (iconFactory == null) {
            iconFactory = new MarkerIconFactory(CityBusApplication.getInstance());
        }
        return iconFactory;
    }

    /**
     * Re-applies cached icons and z-indexes to every existing marker. It is called after
     * updateRoutes has rebuilt the caches and route order. A marker without a Marker object still
     * gets its bitmap but no z-index.
     */
    private void refreshMarkers() {
        int i, count = markers.size();
        for (i = 0; i < count; i++) {
            MarkerAnimator markerAnim = markers.valueAt(i);
            Vehicle vehicle = markerAnim.getVehicle();
            Route route = vehicle.getRoute();

            markerAnim.setBitmap(loadIcon(route.getId(), vehicle.isSelected()));
            Marker marker = markerAnim.getMarker();

            if (marker != null) {
                float zIndex = zIndexFor(route);
                marker.setZIndex(zIndex);
            }
        }
    }

    /**
     * Calls update on each animator once per call. It does not add or remove markers.
     */
    public void updateMarkers() {
        int i, count = markers.size();
        for (i = 0; i < count; i++) {
            MarkerAnimator markerAnim = markers.valueAt(i);
            markerAnim.update();
        }
    }

    /**
     * Only when MarkerAnimator.needsRefresh reports the new zoom as needing it, every animator is
     * refreshed. The zoom itself is stored only by setViewport.
     */
    public void onZoomChanged(float newZoom) {
        if (MarkerAnimator.needsRefresh(newZoom)) {
            int i, count = markers.size();
            for (i = 0; i < count; i++) {
                MarkerAnimator markerAnim = markers.valueAt(i);
                markerAnim.refresh();
            }
        }
    }

    /**
     * Re-creates every marker on the given map from each Vehicle's current position, icon and
     * z-index, replacing any Marker the animator held. It is synchronized on this layer.
     */
    public void refreshOnMap(GoogleMap map) {
        synchronized (this) {
            int i, count = markers.size();

            for (i = 0; i < count; i++) {
                MarkerAnimator markerAnim = markers.valueAt(i);
                Vehicle vehicle = markerAnim.getVehicle();

                Bitmap icon = loadIcon(vehicle.getRoute().getId(), vehicle.isSelected());

                MarkerOptions opts = new MarkerOptions();
                opts.position(vehicle.getPosition());
                opts.icon(BitmapDescriptorFactory.fromBitmap(icon));
                opts.anchor(0.5f, 0.5f);
                opts.zIndex(zIndexFor(vehicle.getRoute()));
                // The new marker is added before the old one is removed, so each vehicle stays
                // drawn throughout.
                Marker _marker = map.addMarker(opts);
                _marker.setTag(vehicle);

                if (markerAnim.getMarker() != null) {
                    markerAnim.getMarker().remove();
                }

                markerAnim.setMarker(_marker);
                markerAnim.setBitmap(icon);
            }
        }
    }

    /**
     * Pads the bounds by a quarter of their span on each side. A latitude span of 0.04 gives
     * latDiff 0.01, so the box grows to 0.06. Markers slightly outside the screen then count as in
     * bounds.
     */
    public void setViewport(LatLngBounds bounds, float zoom) {
        final double FACTOR = 0.25;
        double latDiff = FACTOR * (bounds.northeast.latitude - bounds.southwest.latitude);
        double lngDiff = FACTOR * (bounds.northeast.longitude - bounds.southwest.longitude);

        LatLng ne = bounds.northeast;
        ne = new LatLng(ne.latitude + latDiff, ne.longitude + lngDiff);

        LatLng sw = bounds.southwest;
        sw = new LatLng(sw.latitude - latDiff, sw.longitude - lngDiff);

        this.visibleBounds = bounds.including(ne).including(sw);
        this.zoom = zoom;
        this.zoomHidden = Prefs.isSmartViewActive(zoom);
    }

    /**
     * The order matters. Caches and routeIds must be current before updateVisibility removes
     * markers of dropped routes, and refreshMarkers then re-skins only the survivors.
     */
    public void setRoutes(ArrayList<Long> newRouteIds) {
        updateRoutes(newRouteIds);
        updateVisibility(false);
        refreshMarkers();
    }

    /**
     * Merges one server batch into the markers. Stale reports remove their marker and are skipped,
     * new ids get a marker if their route is cached, and known ids are forwarded to their
     * animator. Visibility is then re-evaluated with force set.
     */
    public void updateVehicles(List<VehiclePosition> newVehicles, GoogleMap map) {
        boolean exists, added;
        VehiclePosition v;
        MarkerAnimator markerAnim;
        Long vehicleId;

        long serverTime = Utils.getServerTime();

        for (int i = 0, count = newVehicles.size(); i < count; i++) {
            v = newVehicles.get(i);

            vehicleId = v.getId();
            exists = markers.indexOfKey(vehicleId) >= 0;
            added = !exists;

            // A time of 0 means unknown and skips this check. With serverTime 1,000,000 and timeMs
            // 690,000, the age is 310,000 ≥ 300,000, so the vehicle is dropped.
            if (v.getTimeMs() != 0 && serverTime - v.getTimeMs() >= BusLayer.staleMillis) {
                if (exists) {
                    markerAnim = markers.get(vehicleId);
                    markerAnim.remove();
                    markers.delete(vehicleId);
                }
                continue;
            }

            if (added) {
                // Only reached when the time is still unknown. setCachedTimeMs makes later
                // getTimeMs calls on this object return the substitute instead of 0.
                if (v.getTimeMs() == 0) {
                    // Vehicle has no send time at all; set current time minus 5 secs
                    // to allow this marker to be removed in some time if no new info is provided.
                    v.setCachedTimeMs(serverTime - 5000);
                }
                RouteCache routes = CityBusApplication.getInstance().getRouteCache();
                Route route = routes.getRoute(v.getRouteId());
                // Vehicles whose route id is missing from the route cache get no marker until a
                // later batch.
                if (route == null) {
                    continue;
                }
                markerAnim = createMarker(v, route, map);
                markers.put(vehicleId, markerAnim);
            } else {
                markerAnim = markers.get(vehicleId);
                markerAnim.onVehicleUpdate(v);
            }
        }

        // Runs once after the whole batch rather than per vehicle.
        updateVisibility(true);
    }

    /**
     * Recomputes the z-index, including the selection bonus, only for markers whose Vehicle route
     * equals the given one. Icons are left unchanged.
     */
    public void refreshRoute(Route route) {
        for (int i = 0, count = markers.size(); i < count; i++) {
            MarkerAnimator markerAnimator = markers.valueAt(i);

            if (!route.equals(markerAnimator.getVehicle().getRoute())) {
                continue;
            }

            Marker marker = markerAnimator.getMarker();

            if (marker != null) {
                float zIndex = zIndexFor(route);
                marker.setZIndex(zIndex);
            }
        }
    }

    /**
     * Reads the bounds, zoom, routeIds and zoomHidden from the last setViewport and setRoutes
     * calls. Markers that shouldRemove rejects leave both the map and the array, and the rest are
     * shown or hidden by whether they lie in the padded bounds.
     */
    public void updateVisibility(boolean force) {
        for (int i = 0; i < markers.size(); i++) {
            MarkerAnimator markerAnim = markers.valueAt(i);
            boolean lastVisible = markerAnim.isInBounds(visibleBounds);
            if (markerAnim.shouldRemove(routeIds, zoomHidden, lastVisible, force)) {
                markerAnim.remove();
                // removeAt shifts later entries down by one. Stepping i back re-checks the same
                // index, and the loop re-reads size each pass.
                markers.removeAt(i);
                i--;
            } else {
                markerAnim.setVisible(lastVisible, zoom);
            }
        }
    }

    /**
     * Calls remove on each animator. The entries stay in markers, so later calls still iterate
     * them.
     */
    public void removeAll() {
        for (int i = 0, count = markers.size(); i < count; i++) {
            markers.valueAt(i).remove();
        }
    }

    /**
     * @return Number of vehicles per route id.
     */
    public LongSparseArray<Integer> countByRoute() {
        // Routes with no markers are absent from the result. Three vehicles on route 5 and one on
        // route 7 give {5: 3, 7: 1}.
        LongSparseArray<Integer> counts = new LongSparseArray<>();

        for (int i = 0, count = markers.size(); i < count; i++) {
            Vehicle v = markers.valueAt(i).getVehicle();
            long routeId = v.getRoute().getId();
            Integer routeCount = counts.get(routeId);
            routeCount = routeCount == null ? 1 : (1 + routeCount);
            counts.put(routeId, routeCount);
        }

        return counts;
    }

    /**
     * Value from the last setViewport call, false before any.
     */
    public boolean isZoomHidden() {
        return zoomHidden;
    }

    /**
     * Stops every marker's animation; the markers stay on the map.
     */
    public void stop() {
        for (int i = 0, count = markers.size(); i < count; i++) {
            markers.valueAt(i).stop();
        }
    }
}
