/*
 * Keeps routes loaded from TransitDatabase by id in a LongSparseArray, tinting each newly loaded
 * route with the marker color resource before storing it. retainSelectedRoutes evicts the given
 * ids and then checks them against the application's current selection.
 */
package ua.in.citybus.util;

import androidx.collection.LongSparseArray;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

import ua.in.citybus.CityBusApplication;
import ua.in.citybus.model.Route;
import ua.in.citybus.sumy.R;

public class RouteCache {

    private final TransitDatabase repository;
    private LongSparseArray<Route> routeCache = new LongSparseArray<>();

    public RouteCache(TransitDatabase repository) {
        this.repository = repository;
    }

    public Route getRoute(Long id) {
        // A null from the repository is returned but not cached, so the next call for that id asks
        // the repository again.
        if (routeCache.indexOfKey(id) < 0) {
            Route route = repository.getRoute(id);
            if (route != null) {
                route.setColor(ContextCompat.getColor(CityBusApplication.getInstance(), R.color.markerColor));
                routeCache.put(id, route);
            }
            return route;
        } else {
            return routeCache.get(id);
        }
    }

    public void retainSelectedRoutes(List<Long> routeIds) {
        // The passed list is changed in place: after eviction it keeps only the ids still
        // selected, and the application is updated only when at least one remains.
        for (Long routeId: routeIds) routeCache.remove(routeId);

        ArrayList<Long> actualSelectedRouteIds = CityBusApplication.getInstance().getSelectedRouteIds();
        routeIds.retainAll(actualSelectedRouteIds);

        if (!routeIds.isEmpty()) CityBusApplication.getInstance().updateSelectedRoutes(actualSelectedRouteIds);
    }

    public Route get(Long id) {
        return getRoute(id);
    }
}
