/*
 * Opens the ObjectBox store that holds routes, stops and the user's favourite routes and stops. On
 * construction it refills the route and stop boxes from a zipped JSON asset when the stored data
 * version calls for it or the route box is empty. Each box is fetched lazily through a getter that
 * caches it in a field. Queries select by ids, transport types, map bounds or name text, and some
 * of them restore the caller's id order after the query. The public methods at the end delegate
 * unchanged to the ones above them.
 */
package ua.in.citybus.util;

import android.content.Context;
import android.util.Log;
import android.util.SparseArray;

import com.google.gson.FieldNamingPolicy;
import com.google.maps.android.SphericalUtil;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import io.objectbox.BoxStore;
import io.objectbox.Box;
import io.objectbox.BoxStoreBuilder;
import io.objectbox.query.Query;
import io.objectbox.query.QueryBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import ua.in.citybus.model.FavRoute;
import ua.in.citybus.model.FavRouteInfo;
import ua.in.citybus.model.FavStop;
import ua.in.citybus.model.FavStopInfo;
import ua.in.citybus.model.ObjectBoxModel;
import ua.in.citybus.model.Route;
import ua.in.citybus.model.RouteEntityInfo;
import ua.in.citybus.model.Stop;
import ua.in.citybus.model.StopEntityInfo;

public class TransitDatabase {
    /**
     * Built in importData before any box is fetched; every box getter depends on it.
     */
    private BoxStore boxStore;

    private Box<Route> routeBox;
    private Box<Stop> stopBox;
    private Box<FavStop> favStopBox;
    private Box<FavRoute> favRouteBox;

    private static final String TAG = "v";

    /**
     * An IOException from the import, such as a missing asset, is only printed, so the object is
     * still created with whatever the store already holds.
     */
    public TransitDatabase(Context context) {
        try {
            importData(context);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void importData(Context context) throws IOException {
        BoxStoreBuilder storeBuilder = ObjectBoxModel.createModel();
        storeBuilder.androidContext(context);
        boxStore = storeBuilder.build();

        long boxVersion = Prefs.getDataBoxVersion();
        long currVersion = Prefs.getDbVersion();
        // The import runs when the box version is at or below the first threshold, or when it is
        // below the second threshold and the database version is at or below that same value.
        // Otherwise it runs only if the route box is empty.
        boolean needUpdate = boxVersion <= 1554000000L || (boxVersion < 1558000000L && currVersion <= 1558000000L);
        if (!needUpdate && !getRouteBox().isEmpty()) return;

        GsonBuilder gsonBuilder = new GsonBuilder();
        // Only fields marked with @Expose are read, and Java field names such as fooBar map to
        // JSON keys such as foo_bar.
        gsonBuilder.excludeFieldsWithoutExposeAnnotation();
        gsonBuilder.setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES);
        Gson gson = gsonBuilder.create();

        InputStream is;
        is = openAsset(context, "databases/sumy");

        ZipInputStream zis = new ZipInputStream(is);

        ZipEntry ze;
        // Entries are handled in archive order, and any entry other than the two JSON files is
        // skipped.
        while ((ze = zis.getNextEntry()) != null) {
            Log.i(TAG, String.format("extracting file: '%s'...", ze.getName()));

            Object entity;
            Box box;

            switch (ze.getName()) {
                case "routes.json":
                    // The reader wraps the zip stream, so it reads only the current entry. It is
                    // left open because closing it would close the whole archive.
                    entity = gson.fromJson(new InputStreamReader(zis), new RouteListTypeToken(this).getType());
                    box = getRouteBox();
                    break;
                case "stops.json":
                    entity = gson.fromJson(new InputStreamReader(zis), new StopListTypeToken(this).getType());
                    box = getStopBox();
                    break;
                default:
                    continue;
            }
            // Existing rows are cleared before the put, so a rerun replaces the data instead of
            // merging with it.
            box.removeAll();
            box.put((List) entity);
        }
        zis.close();
        // This runs only after the loop finishes without an exception. 1558000000 is neither at or
        // below 1554000000 nor below 1558000000, so needUpdate is false on the next start.
        Prefs.setDataBoxVersion(1558000000);
        Log.i(TAG, "database copy complete");
    }

    /**
     * Parses each string in the set's iteration order. A non-numeric entry throws
     * NumberFormatException.
     */
    private int[] toIntArray(Set<String> strings) {
        int i = 0;
        int[] result = new int[strings.size()];
        for (String numStr : strings) {
            result[i] = Integer.parseInt(numStr);
            i++;
        }
        return result;
    }

    /**
     * Appends .zip to the path. If the open fails, it throws a new IOException that names the
     * archive but keeps the original stack trace.
     */
    private InputStream openAsset(Context context, String path) throws IOException {
        InputStream is;
        Log.i(TAG, "copying archive from assets...");
        try {
            is = context.getAssets().open(path + ".zip");
        } catch (IOException e) {
            IOException missing = new IOException("Missing " + path + ".zip archive in assets");
            missing.setStackTrace(e.getStackTrace());
            throw missing;
        }
        return is;
    }

    /**
     * Each box getter creates its box on first use and reuses it afterwards, so boxStore must
     * already be built.
     */
    private Box<FavRoute> getFavRouteBox() {
        if (favRouteBox == null) {
            favRouteBox = boxStore.boxFor(FavRoute.class);
        }
        return favRouteBox;
    }

    private Box<FavStop> getFavStopBox() {
        if (favStopBox == null) {
            favStopBox = boxStore.boxFor(FavStop.class);
        }
        return favStopBox;
    }

    private Box<Route> getRouteBox() {
        if (routeBox == null) {
            routeBox = boxStore.boxFor(Route.class);
        }
        return routeBox;
    }


    private Box<Stop> getStopBox() {
        if (stopBox == null) {
            stopBox = boxStore.boxFor(Stop.class);
        }
        return stopBox;
    }

    /**
     * Unboxes the ids in list order; a null element throws NullPointerException.
     */
    private long[] toLongArray(List<Long> ids) {
        long[] routeIdsLong = new long[ids.size()];

        for (int i = 0; i < routeIdsLong.length; i++) {
            routeIdsLong[i] = ids.get(i);
        }

        return routeIdsLong;
    }

    /**
     * Groups the matching routes by transport type. Each requested type gets a list even when no
     * route matches it. For example, types [1, 3] with only type-1 routes gives key 1 with those
     * routes and key 3 empty. With null types there is no type filter, and the keys come only from
     * the routes found.
     */
    public SparseArray<List<Route>> groupRoutesByNumber(List<Long> ids, List<Integer> types) {
        SparseArray<List<Route>> array = new SparseArray<>();
        HashSet<String> typeStrings = null;
        if (types != null) {
            typeStrings = new HashSet<>(types.size());
            for (int type: types) {
                array.put(type, new ArrayList<>());
                typeStrings.add(String.valueOf(type));
            }
        }

        List<Route> data = findRoutes(ids, typeStrings);
        for (Route route: data) {
            int type = route.getType();
            if (array.indexOfKey(type) < 0) {
                array.put(type, new ArrayList<>());
            }
            array.get(type).add(route);
        }
        return array;
    }

    /**
     * Sorts by order descending, then by name ascending. Each favourite is then filled with its
     * routes in the favourite's own id order.
     */
    public List<FavRoute> getFavRoutes() {
        QueryBuilder<FavRoute> builder = getFavRouteBox().query();
        builder.orderDesc(FavRouteInfo.orderProperty);
        builder.order(FavRouteInfo.nameProperty);
        Query<FavRoute> query = builder.build();
        List<FavRoute> result = query.find();
        for (FavRoute fr: result) {
            fr.setRoutesList(findRoutesOrdered(fr.getRouteIds(), null, true));
        }
        return result;
    }

    public List<Stop> findStopsNear(LatLng position, int distance) {
        // The corners lie distance times √2 from the centre on the 45° and 225° headings, so the
        // square's sides are twice the distance. For example, 300 m gives corners about 424 m
        // away. Stops in the square's corners are then dropped by the exact check below.
        double diagonal = 1.4142 * distance;
        LatLng locTopRight = SphericalUtil.computeOffset(position, diagonal, 45);
        LatLng locBottomLeft = SphericalUtil.computeOffset(position, diagonal, 45 + 180);

        LatLngBounds bounds = new LatLngBounds(locBottomLeft, locTopRight);


        List<Stop> result = findStopsInBounds(bounds);

        // Stores each stop's distance from position on the stop. A stop farther away than distance
        // is removed, and i steps back so the next element is not skipped.
        if (result != null) {
            for (int i = 0; i < result.size(); i++) {
                Stop stop = result.get(i);
                stop.setDistance(SphericalUtil.computeDistanceBetween(stop.getPosition(), position));
                if (stop.getDistance() > distance) {
                    result.remove(i);
                    i--;
                }
            }
        }
        return result;
    }

    /**
     * Matches stops whose latitude and longitude both fall inside the bounds, sorted by id.
     */
    public List<Stop> findStopsInBounds(LatLngBounds bounds) {
        QueryBuilder<Stop> builder = getStopBox().query();
        builder.between(StopEntityInfo.latProperty, bounds.southwest.latitude, bounds.northeast.latitude);
        builder.between(StopEntityInfo.lngProperty, bounds.southwest.longitude, bounds.northeast.longitude);
        builder.order(StopEntityInfo.idProperty);

        Query<Stop> query = builder.build();
        return query.find();
    }

    /**
     * The match is a case-insensitive substring test, run in Java on every stop through a filter;
     * results are sorted by name.
     */
    public List<Stop> searchStops(String query) {
        final String lowQuery = query.toLowerCase();
        QueryBuilder<Stop> builder = getStopBox().query();
        builder.filter(stop -> stop.getName().toLowerCase().contains(lowQuery));
        builder.order(StopEntityInfo.nameProperty);

        Query<Stop> builderQuery = builder.build();
        return builderQuery.find();
    }

    /**
     * Results are sorted by type, then by numeric name. Null ids means no id filter, and null or
     * empty transportTypes means no type filter.
     */
    public List<Route> findRoutes(List<Long> ids, Set<String> transportTypes) {
        QueryBuilder<Route> builder = getRouteBox().query();
        builder.order(RouteEntityInfo.typeProperty);
        builder.order(RouteEntityInfo.nameNumericProperty);

        if (ids != null)
            builder.in(RouteEntityInfo.idProperty, toLongArray(ids));

        if (transportTypes != null && transportTypes.size() > 0)
            builder.in(RouteEntityInfo.typeProperty, toIntArray(transportTypes));

        Query<Route> query = builder.build();
        return query.find();
    }

    /**
     * Re-sorts the query result into the order of ids; for example, ids [7, 3] puts route 7 before
     * route 3. ids must be non-null when more than one route is found, and every returned route is
     * marked selected.
     */
    public List<Route> findRoutesOrdered(List<Long> ids, Set<String> transportTypes, boolean selected) {
        List<Route> routes = findRoutes(ids, transportTypes);
        Collections.sort(routes, (lhs, rhs) -> ids.indexOf(lhs.getId()) < ids.indexOf(rhs.getId()) ? -1 : 1);
        for (Route r: routes) {
            r.setSelected(true);
        }
        return routes;
    }

    /**
     * Matches on the stop id the favourite points to, not the favourite's own row id, and returns
     * the first match or null.
     */
    public FavStop getFavStop(long stopId) {
        QueryBuilder<FavStop> builder = getFavStopBox().query();
        builder.equal(FavStopInfo.stopIdProperty, stopId);
        Query<FavStop> builderQuery = builder.build();

        return builderQuery.findFirst();
    }

    public void removeRoutesByIds(List<Long> ids) {
        getRouteBox().removeByIds(ids);
    }

    public void saveFavRoute(FavRoute route) {
        getFavRouteBox().put(route);
    }

    public void saveFavStop(FavStop favStop) {
        getFavStopBox().put(favStop);
    }

    public List<FavStop> getFavStops() {
        QueryBuilder<FavStop> builder = getFavStopBox().query();
        builder.orderDesc(FavStopInfo.orderProperty);
        builder.order(FavStopInfo.nameProperty);
        Query<FavStop> builderQuery = builder.build();
        return builderQuery.find();
    }

    /**
     * Returns null when no route has this id.
     */
    public Route getRoute(long routeId) {
        return getRouteBox().get(routeId);
    }

    public void removeStopsByIds(List<Long> ids) {
        getStopBox().removeByIds(ids);
    }

    public void removeFavRoute(FavRoute route) {
        getFavRouteBox().remove(route);
    }

    public void removeFavStop(FavStop favStop) {
        getFavStopBox().remove(favStop);
    }

    public List<Stop> getAllStops() {
        Box<Stop> stopBox = getStopBox();
        return stopBox.getAll();
    }

    /**
     * Filters on the stop id each favourite points to, and no ordering is applied.
     */
    public List<FavStop> getFavStopsByIds(List<Long> favStopIds) {
        QueryBuilder<FavStop> builder = getFavStopBox().query();
        builder.in(FavStopInfo.stopIdProperty, toLongArray(favStopIds));
        Query<FavStop> builderQuery = builder.build();
        return builderQuery.find();
    }

    public Stop getStop(long stopId) {
        return getStopBox().get(stopId);
    }

    /**
     * The query sorts by id, then the result is reordered to match stopIds. Ids with no stored
     * stop are simply left out.
     */
    public List<Stop> getStopsByIds(List<Long> stopIds) {
        QueryBuilder<Stop> builder = getStopBox().query();
        builder.in(StopEntityInfo.idProperty, toLongArray(stopIds));
        builder.order(StopEntityInfo.idProperty);
        Query<Stop> builderQuery = builder.build();
        List<Stop> result = builderQuery.find();
        Collections.sort(result, (lhs, rhs) -> stopIds.indexOf(lhs.getId()) < stopIds.indexOf(rhs.getId()) ? -1 : 1);
        return result;
    }

    /**
     * Removes by the favourite's own row id, unlike getFavStop, which matches on stopId.
     */
    public void removeFavStopById(long stopId) {
        getFavStopBox().remove(stopId);
    }

    public void saveFavRoutes(List<FavRoute> routes) {
        getFavRouteBox().put(routes);
    }

    public void saveFavStops(List<FavStop> favStops) {
        getFavStopBox().put(favStops);
    }

    public void saveRoutes(List<Route> routes) {
        getRouteBox().put(routes);
    }

    public void saveStops(List<Stop> stops) {
        getStopBox().put(stops);
    }

    /**
     * From here on, each public method passes its arguments straight to one of the methods above.
     */
    public List<Route> getRoutes(List<Long> ids, Set<String> transportTypes) {
        return findRoutes(ids, transportTypes);
    }

    public List<Route> getRoutes(List<Long> ids, Set<String> transportTypes, boolean selected) {
        return findRoutesOrdered(ids, transportTypes, selected);
    }

    public SparseArray<List<Route>> getRoutesByType(List<Long> ids, List<Integer> types) {
        return groupRoutesByNumber(ids, types);
    }

    public SparseArray<List<Route>> getRouteGroups(List<Long> ids, List<Integer> types) {
        return groupRoutesByNumber(ids, types);
    }

    public List<Stop> findInBounds(LatLngBounds bounds) {
        return findStopsInBounds(bounds);
    }

    public List<Stop> getStops(List<Long> stopIds) {
        return getStopsByIds(stopIds);
    }

    public List<Stop> getStops() {
        return getAllStops();
    }

    public List<FavStop> getFavStops(List<Long> favStopIds) {
        return getFavStopsByIds(favStopIds);
    }

    public void insertFavRoute(FavRoute route) {
        saveFavRoute(route);
    }

    public void deleteFavRoute(FavRoute route) {
        removeFavRoute(route);
    }

    public void updateFavRoutes(List<FavRoute> routes) {
        saveFavRoutes(routes);
    }

    public void addFavStop(FavStop favStop) {
        saveFavStop(favStop);
    }

    public void deleteFavStop(FavStop favStop) {
        removeFavStop(favStop);
    }

    /** Deletes the favourite with this row id. */
    public void deleteFavStop(long favStopId) {
        removeFavStopById(favStopId);
    }

    public void updateFavStops(List<FavStop> favStops) {
        saveFavStops(favStops);
    }
}
