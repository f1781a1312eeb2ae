package ua.in.citybus.util;

import android.content.Context;
import android.util.Log;
import android.util.SparseArray;

import c.c.d.j;
import c.c.e.a.g_2;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import io.objectbox.BoxStore;
import io.objectbox.a_2;
import io.objectbox.b_2;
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
    private BoxStore boxStore;

    private a_2<Route> routeBox;
    private a_2<Stop> stopBox;
    private a_2<FavStop> favStopBox;
    private a_2<FavRoute> favRouteBox;

    private static final String TAG = "v";

    /**
     * An import failure is only printed, so the object is still built with whatever the store
     * holds.
     */
    public TransitDatabase(Context context) {
        try {
            importData(context);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reimports bundled routes and stops from the zipped assets when the stored data version is
     * old or the route box is empty.
     */
    private void importData(Context context) throws IOException {
        b_2 storeBuilder = ObjectBoxModel.createModel();
        storeBuilder.a(context);
        boxStore = storeBuilder.a();

        long boxVersion = Prefs.getDataBoxVersion();
        long currVersion = Prefs.getDbVersion();
        // Version thresholds are compared as plain longs; data at or below 1554000000 is always
        // refreshed.
        boolean needUpdate = boxVersion <= 1554000000L || (boxVersion < 1558000000L && currVersion <= 1558000000L);
        if (!needUpdate && !getRouteBox().g()) return;

        c.c.d.r gsonBuilder = new c.c.d.r();
        gsonBuilder.b();
        gsonBuilder.a(j.LOWER_CASE_WITH_UNDERSCORES);
        c.c.d.q gson = gsonBuilder.a();

        InputStream is;
        is = openAsset(context, "databases/sumy");

        ZipInputStream zis = new ZipInputStream(is);

        ZipEntry ze;
        // Only routes.json and stops.json are read; other entries are skipped.
        while ((ze = zis.getNextEntry()) != null) {
            Log.i(TAG, String.format("extracting file: '%s'...", ze.getName()));

            Object entity;
            a_2 box;

            switch (ze.getName()) {
                case "routes.json":
                    entity = gson.a(new InputStreamReader(zis), new RouteListTypeToken(this).b());
                    box = getRouteBox();
                    break;
                case "stops.json":
                    entity = gson.a(new InputStreamReader(zis), new StopListTypeToken(this).b());
                    box = getStopBox();
                    break;
                default:
                    continue;
            }
            // Each box is cleared before insert so the import replaces existing rows instead of
            // merging with them.
            box.i();
            box.a((List) entity);
        }
        // Written only after every entry has been processed, so a failure partway through leaves
        // the old version and the import runs again on next start.
        Prefs.setDataBoxVersion(1558000000);
        Log.i(TAG, "database copy complete");
    }

    private int[] toIntArray(Set<String> strings) {
        int i = 0;
        int[] result = new int[strings.size()];
        for (String numStr : strings) {
            // Throws NumberFormatException if any string is not an integer.
            result[i] = Integer.parseInt(numStr);
            i++;
        }
        return result;
    }

    /**
     * Rethrows with a clearer message while keeping the original stack trace.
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

    private a_2<FavRoute> getFavRouteBox() {
        if (favRouteBox == null) {
            favRouteBox = boxStore.a(FavRoute.class);
        }
        return favRouteBox;
    }

    private a_2<FavStop> getFavStopBox() {
        if (favStopBox == null) {
            favStopBox = boxStore.a(FavStop.class);
        }
        return favStopBox;
    }

    private a_2<Route> getRouteBox() {
        if (routeBox == null) {
            routeBox = boxStore.a(Route.class);
        }
        return routeBox;
    }


    private a_2<Stop> getStopBox() {
        if (stopBox == null) {
            stopBox = boxStore.a(Stop.class);
        }
        return stopBox;
    }

    private long[] toLongArray(List<Long> ids) {
        long[] routeIdsLong = new long[ids.size()];

        for (int i = 0; i < routeIdsLong.length; i++) {
            routeIdsLong[i] = ids.get(i);
        }

        return routeIdsLong;
    }

    /**
     * With types given, every requested type gets a list even if it has no routes; routes of other
     * types still get lists added on demand.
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

    public List<FavRoute> getFavRoutes() {
        QueryBuilder<FavRoute> builder = getFavRouteBox().h();
        builder.b(FavRouteInfo.orderProperty);
        builder.a(FavRouteInfo.nameProperty);
        Query<FavRoute> query = builder.a();
        List<FavRoute> result = query.c();
        for (FavRoute fr: result) {
            fr.setRoutesList(findRoutesOrdered(fr.getRouteIds(), null, true));
        }
        return result;
    }

    public List<Stop> findStopsNear(LatLng position, int distance) {
        // Half-diagonal of a square with side 2*distance, so corners at 45 and 225 degrees enclose
        // the search circle.
        double diagonal = 1.4142 * distance;
        LatLng locTopRight = g_2.a(position, diagonal, 45);
        LatLng locBottomLeft = g_2.a(position, diagonal, 45 + 180);

        LatLngBounds bounds = new LatLngBounds(locBottomLeft, locTopRight);


        List<Stop> result = findStopsInBounds(bounds);

        if (result != null) {
            // Filtered in place, and i is stepped back after each removal so the next element is
            // not skipped.
            for (int i = 0; i < result.size(); i++) {
                Stop stop = result.get(i);
                stop.setDistance(g_2.b(stop.getPosition(), position));
                if (stop.getDistance() > distance) {
                    result.remove(i);
                    i--;
                }
            }
        }
        return result;
    }

    public List<Stop> findStopsInBounds(LatLngBounds bounds) {
        QueryBuilder<Stop> builder = getStopBox().h();
        builder.a(StopEntityInfo.latProperty, bounds.a.a, bounds.b.a);
        builder.a(StopEntityInfo.lngProperty, bounds.a.b, bounds.b.b);
        // Both ranges assume the bounds do not cross the antimeridian, because the southwest
        // coordinate is used as the lower limit.
        builder.a(StopEntityInfo.idProperty);

        Query<Stop> query = builder.a();
        return query.c();
    }

    public List<Stop> searchStops(String query) {
        final String lowQuery = query.toLowerCase();
        QueryBuilder<Stop> builder = getStopBox().h();
        // The name match runs as a filter in code over every stop, case-insensitively.
        builder.a(stop -> stop.getName().toLowerCase().contains(lowQuery));
        builder.a(StopEntityInfo.nameProperty);

        Query<Stop> builderQuery = builder.a();
        return builderQuery.c();
    }

    public List<Route> findRoutes(List<Long> ids, Set<String> transportTypes) {
        QueryBuilder<Route> builder = getRouteBox().h();
        builder.a(RouteEntityInfo.typeProperty);
        builder.a(RouteEntityInfo.nameNumericProperty);

        // A null ids list means no id filter; an empty list is still applied as a filter.
        if (ids != null)
            builder.a(RouteEntityInfo.idProperty, toLongArray(ids));

        if (transportTypes != null && transportTypes.size() > 0)
            builder.a(RouteEntityInfo.typeProperty, toIntArray(transportTypes));

        Query<Route> query = builder.a();
        return query.c();
    }

    public List<Route> findRoutesOrdered(List<Long> ids, Set<String> transportTypes, boolean selected) {
        List<Route> routes = findRoutes(ids, transportTypes);
        // Restores the order of ids; the comparator never returns 0, and ids must be non-null
        // here.
        Collections.sort(routes, (lhs, rhs) -> ids.indexOf(lhs.getId()) < ids.indexOf(rhs.getId()) ? -1 : 1);
        for (Route r: routes) {
            // Every route is marked selected whatever the selected argument says.
            r.setSelected(true);
        }
        return routes;
    }

    public FavStop getFavStop(long stopId) {
        QueryBuilder<FavStop> builder = getFavStopBox().h();
        builder.a(FavStopInfo.stopIdProperty, stopId);
        Query<FavStop> builderQuery = builder.a();

        return builderQuery.d();
    }

    public void removeRoutesByIds(List<Long> ids) {
        getRouteBox().b(ids);
    }

    public void saveFavRoute(FavRoute route) {
        getFavRouteBox().b(route);
    }

    public void saveFavStop(FavStop favStop) {
        getFavStopBox().b(favStop);
    }

    public List<FavStop> getFavStops() {
        QueryBuilder<FavStop> builder = getFavStopBox().h();
        builder.b(FavStopInfo.orderProperty);
        builder.a(FavStopInfo.nameProperty);
        Query<FavStop> builderQuery = builder.a();
        return builderQuery.c();
    }

    public Route getRoute(long routeId) {
        return getRouteBox().b(routeId);
    }

    public void removeStopsByIds(List<Long> ids) {
        getStopBox().b(ids);
    }

    public void removeFavRoute(FavRoute route) {
        getFavRouteBox().a(route);
    }

    public void removeFavStop(FavStop favStop) {
        getFavStopBox().a(favStop);
    }

    public List<Stop> getAllStops() {
        a_2<Stop> stopBox = getStopBox();
        return stopBox.c();
    }

    public List<FavStop> getFavStopsByIds(List<Long> favStopIds) {
        QueryBuilder<FavStop> builder = getFavStopBox().h();
        builder.a(FavStopInfo.stopIdProperty, toLongArray(favStopIds));
        Query<FavStop> builderQuery = builder.a();
        return builderQuery.c();
    }

    public Stop getStop(long stopId) {
        return getStopBox().b(stopId);
    }

    public List<Stop> getStopsByIds(List<Long> stopIds) {
        QueryBuilder<Stop> builder = getStopBox().h();
        builder.a(StopEntityInfo.idProperty, toLongArray(stopIds));
        builder.a(StopEntityInfo.idProperty);
        Query<Stop> builderQuery = builder.a();
        List<Stop> result = builderQuery.c();
        // Reorders the results to match the order of stopIds.
        Collections.sort(result, (lhs, rhs) -> stopIds.indexOf(lhs.getId()) < stopIds.indexOf(rhs.getId()) ? -1 : 1);
        return result;
    }

    public void removeFavStopById(long stopId) {
        getFavStopBox().c(stopId);
    }

    public void saveFavRoutes(List<FavRoute> routes) {
        getFavRouteBox().a(routes);
    }

    public void saveFavStops(List<FavStop> favStops) {
        getFavStopBox().a(favStops);
    }

    public void saveRoutes(List<Route> routes) {
        getRouteBox().a(routes);
    }

    public void saveStops(List<Stop> stops) {
        getStopBox().a(stops);
    }
}
