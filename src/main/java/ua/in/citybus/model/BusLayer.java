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

/**
 * Owns the map markers for live vehicles, keyed by vehicle id, plus per-route icon caches for the
 * normal and selected states.
 */
public class BusLayer {

    // 5 minutes
    static int staleMillis = 300 * 1000;

    /**
     * Keyed by vehicle id; iterated by position, so removing while looping must step the index
     * back.
     */
    private b.e.f_2<MarkerAnimator> markers = new b.e.f_2<>();
    private b.e.f_2<Bitmap> normalIcons = new b.e.f_2<>();
    private b.e.f_2<Bitmap> selectedIcons = new b.e.f_2<>();
    private MarkerIconFactory iconFactory;
    /**
     * Order matters: a route's position in this list sets both its color slot and its z-index.
     */
    private ArrayList<Long> routeIds = new ArrayList<>();
    private LatLngBounds visibleBounds;
    private float zoom;
    private boolean zoomHidden = false;


    public BusLayer() {
    }

    /**
     * Returns the cached icon for the route and state, building and caching one on a miss.
     */
    private Bitmap loadIcon(Long routeId, boolean selected) {
        b.e.f_2<Bitmap> iconMap = selected ? selectedIcons : normalIcons;
        Bitmap icon = iconMap.b(routeId);

        if (icon != null) {
            return icon;
        } else {
            MarkerIconFactory factory = getIconFactory();
            // Index -1 is used for routes not in routeIds, which are not given a slot color.
            factory.setColorIndex(-1);
            if (selected) {
                icon = factory.createIcon(routeNameOf(routeId), -0x0a63);
                selectedIcons.c(routeId, icon);
            } else {
                icon = factory.createIcon(routeNameOf(routeId));
                normalIcons.c(routeId, icon);
            }
            return icon;
        }
    }

    private String routeNameOf(Long routeId) {
        RouteCache cache = CityBusApplication.getInstance().getRouteCache();
        Route route = cache.getRoute(routeId);
        return route == null ? "" : route.getName();
    }


    private MarkerAnimator createMarker(VehiclePosition vehicle, Route route, com.google.android.gms.maps.c_2 map) {
        Vehicle data = new Vehicle(vehicle);
        long routeId = route.getId();

        data.setRoute(route);

        MarkerAnimator marker = new MarkerAnimator(data);
        Bitmap icon = loadIcon(routeId, data.isSelected());
        com.google.android.gms.maps.model.k opts = new com.google.android.gms.maps.model.k();
        opts.a(data.getPosition());
        opts.a(com.google.android.gms.maps.model.b_2.a(icon));
        opts.a(0.5f, 0.5f);

        // Earlier routes in routeIds draw on top. With 3 routes, index 0 gets z 3 and index 2 gets
        // z 1; routes not in the list get 0.
        float zIndex = routeIds.contains(routeId) ? (routeIds.size() - routeIds.indexOf(routeId)) : 0f;
        opts.a(zIndex);

        com.google.android.gms.maps.model.j _marker = map.a(opts);
        _marker.a(data);
        marker.setMarker(_marker);
        marker.setBitmap(icon);
        marker.onVehicleUpdate(vehicle);
        return marker;
    }


    public static void setStaleMillis(int staleMillis) {
        BusLayer.staleMillis = staleMillis;
    }


    /**
     * Like createMarker's z-index, plus 1000 when the route is selected so it stays above every
     * unselected route.
     */
    private float zIndexFor(Route route) {
        int i = routeIds.indexOf(route.getId());
        int isSelected = route.isSelected() ? 1000 : 0;
        return i >= 0 ? (routeIds.size() - i) + isSelected : 0;
    }

    /**
     * Rebuilds both icons for every new route before purging routes that were dropped, so shared
     * ids keep valid icons throughout.
     */
    private void updateRoutes(ArrayList<Long> newRouteIds) {
        RouteCache routes = CityBusApplication.getInstance().getRouteCache();
        MarkerIconFactory factory = getIconFactory();
        Bitmap normalIcon;
        Bitmap selectedIcon;

        for (int i = 0; i < newRouteIds.size(); i++) {
            Long routeId = newRouteIds.get(i);
            Route route = routes.getRoute(routeId);

            // Colors cycle every 12 routes, so the 13th route reuses the first color.
            route.setColor(factory.getColor(i % 12));

            factory.setColorIndex(i);
            normalIcon = factory.createIcon(routeNameOf(routeId));
            normalIcons.c(routeId, normalIcon);
            selectedIcon = factory.createIcon(routeNameOf(routeId), -0x0a63);
            selectedIcons.c(routeId, selectedIcon);
        }

        // 1) remove from cache icons of all previous unselected routes
        // 2) reset their icon colors
        for (int i = 0; i < routeIds.size(); i++) {
            Long routeId = routeIds.get(i);
            if (!newRouteIds.contains(routeId)) {
                normalIcons.d(routeId);
                selectedIcons.d(routeId);
                Route route = routes.getRoute(routeId);
                if (route != null) {
                    route.setColor(factory.getColor(0xffffffff));
                }
            }
        }

        routeIds.clear();
        routeIds.addAll(newRouteIds);
    }

    private MarkerIconFactory getIconFactory() {
        if (iconFactory == null) {
            iconFactory = new MarkerIconFactory(CityBusApplication.getInstance());
        }
        return iconFactory;
    }

    /**
     * Reapplies icons and z-indexes after the route list or selection changes.
     */
    private void refreshMarkers() {
        int i, count = markers.e();
        for (i = 0; i < count; i++) {
            MarkerAnimator markerAnim = markers.c(i);
            Vehicle vehicle = markerAnim.getVehicle();
            Route route = vehicle.getRoute();

            markerAnim.setBitmap(loadIcon(route.getId(), vehicle.isSelected()));
            com.google.android.gms.maps.model.j marker = markerAnim.getMarker();

            if (marker != null) {
                float zIndex = zIndexFor(route);
                marker.b(zIndex);
            }
        }
    }

    public void updateMarkers() {
        int i, count = markers.e();
        for (i = 0; i < count; i++) {
            MarkerAnimator markerAnim = markers.c(i);
            markerAnim.update();
        }
    }

    public void onZoomChanged(float newZoom) {
        if (MarkerAnimator.needsRefresh(newZoom)) {
            int i, count = markers.e();
            for (i = 0; i < count; i++) {
                MarkerAnimator markerAnim = markers.c(i);
                markerAnim.refresh();
            }
        }
    }

    /**
     * Re-adds every marker to the given map, removing the old one only after the new one exists,
     * and keeps the animator state.
     */
    public void refreshOnMap(com.google.android.gms.maps.c_2 map) {
        synchronized (this) {
            int i, count = markers.e();

            for (i = 0; i < count; i++) {
                MarkerAnimator markerAnim = markers.c(i);
                Vehicle vehicle = markerAnim.getVehicle();

                Bitmap icon = loadIcon(vehicle.getRoute().getId(), vehicle.isSelected());

                com.google.android.gms.maps.model.k opts = new com.google.android.gms.maps.model.k();
                opts.a(vehicle.getPosition());
                opts.a(com.google.android.gms.maps.model.b_2.a(icon));
                opts.a(0.5f, 0.5f);
                opts.a(zIndexFor(vehicle.getRoute()));
                com.google.android.gms.maps.model.j _marker = map.a(opts);
                _marker.a(vehicle);

                if (markerAnim.getMarker() != null) {
                    markerAnim.getMarker().c();
                }

                markerAnim.setMarker(_marker);
                markerAnim.setBitmap(icon);
            }
        }
    }

    /**
     * Widens the bounds by 25% of their span on each side. A span of 0.04 degrees of latitude
     * grows by 0.01 at both top and bottom, so nearby markers are kept before they scroll into
     * view.
     */
    public void setViewport(LatLngBounds bounds, float zoom) {
        final double FACTOR = 0.25;
        double latDiff = FACTOR * (bounds.b.a - bounds.a.a);
        double lngDiff = FACTOR * (bounds.b.b - bounds.a.b);

        LatLng ne = bounds.b;
        ne = new LatLng(ne.a + latDiff, ne.b + lngDiff);

        LatLng sw = bounds.a;
        sw = new LatLng(sw.a - latDiff, sw.b - lngDiff);

        this.visibleBounds = bounds.b(ne).b(sw);
        this.zoom = zoom;
        this.zoomHidden = Prefs.isSmartViewActive(zoom);
    }

    public void setRoutes(ArrayList<Long> newRouteIds) {
        updateRoutes(newRouteIds);
        updateVisibility(false);
        refreshMarkers();
    }

    /**
     * Adds, updates or drops markers from a server batch, then applies visibility with force set.
     */
    public void updateVehicles(List<VehiclePosition> newVehicles, com.google.android.gms.maps.c_2 map) {
        boolean exists, added;
        VehiclePosition v;
        MarkerAnimator markerAnim;
        Long vehicleId;

        long serverTime = Utils.getServerTime();

        for (int i = 0, count = newVehicles.size(); i < count; i++) {
            v = newVehicles.get(i);

            vehicleId = v.getId();
            exists = markers.c(vehicleId) >= 0;
            added = !exists;

            // A time of 0 means no send time, so the vehicle is never treated as stale on arrival.
            if (v.getTimeMs() != 0 && serverTime - v.getTimeMs() >= BusLayer.staleMillis) {
                if (exists) {
                    markerAnim = markers.b(vehicleId);
                    markerAnim.remove();
                    markers.d(vehicleId);
                }
                continue;
            }

            if (added) {
                if (v.getTimeMs() == 0) {
                    // Vehicle has no send time at all; set current time minus 5 secs
                    // to allow this marker to be removed in some time if no new info is provided.
                    v.setCachedTimeMs(serverTime - 5000);
                }
                RouteCache routes = CityBusApplication.getInstance().getRouteCache();
                Route route = routes.getRoute(v.getRouteId());
                // Vehicles on routes not in the cache are skipped and get no marker.
                if (route == null) {
                    continue;
                }
                markerAnim = createMarker(v, route, map);
                markers.c(vehicleId, markerAnim);
            } else {
                markerAnim = markers.b(vehicleId);
                markerAnim.onVehicleUpdate(v);
            }
        }

        updateVisibility(true);
    }

    public void refreshRoute(Route route) {
        for (int i = 0, count = markers.e(); i < count; i++) {
            MarkerAnimator markerAnimator = markers.c(i);

            if (!route.equals(markerAnimator.getVehicle().getRoute())) {
                continue;
            }

            com.google.android.gms.maps.model.j marker = markerAnimator.getMarker();

            if (marker != null) {
                float zIndex = zIndexFor(route);
                marker.b(zIndex);
            }
        }
    }

    /**
     * Index is decremented after removal because removal shifts later entries down by one.
     */
    public void updateVisibility(boolean force) {
        for (int i = 0; i < markers.e(); i++) {
            MarkerAnimator markerAnim = markers.c(i);
            boolean lastVisible = markerAnim.isInBounds(visibleBounds);
            if (markerAnim.shouldRemove(routeIds, zoomHidden, lastVisible, force)) {
                markerAnim.remove();
                markers.b(i);
                i--;
            } else {
                markerAnim.setVisible(lastVisible, zoom);
            }
        }
    }

    /**
     * Removes markers from the map only; the entries stay in the collection.
     */
    public void removeAll() {
        for (int i = 0, count = markers.e(); i < count; i++) {
            markers.c(i).remove();
        }
    }

    /**
     * @return Number of vehicles per route id.
     */
    public b.e.f_2<Integer> countByRoute() {
        b.e.f_2<Integer> counts = new b.e.f_2<>();

        for (int i = 0, count = markers.e(); i < count; i++) {
            Vehicle v = markers.c(i).getVehicle();
            long routeId = v.getRoute().getId();
            Integer routeCount = counts.b(routeId);
            routeCount = routeCount == null ? 1 : (1 + routeCount);
            counts.c(routeId, routeCount);
        }

        return counts;
    }

    public boolean isZoomHidden() {
        return zoomHidden;
    }
}
