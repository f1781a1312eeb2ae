/*
 * Holds the state of one route search and computes the journeys on a background thread. search()
 * finds stops within the preference radius of both endpoints and first looks for direct routes
 * serving both sides. When fewer than two are found, it adds one-transfer journeys built by
 * joining segments that leave origin stops with segments that reach destination stops. The
 * combined list is sorted, posted to routes, and only then is loading set true. resolveAddress
 * fills the address fields by reverse geocoding. Subscriptions gather in one CompositeDisposable
 * that onCleared clears.
 */
package ua.in.citybus.search;

import androidx.collection.LongSparseArray;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.MutableLiveData;

import com.google.maps.android.SphericalUtil;

import com.google.android.gms.maps.model.LatLng;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ua.in.citybus.CityBusApplication;
import ua.in.citybus.model.Journey;
import ua.in.citybus.model.Route;
import ua.in.citybus.model.Schedule;
import ua.in.citybus.model.Stop;
import ua.in.citybus.util.Prefs;
import ua.in.citybus.util.TransitDatabase;
import ua.in.citybus.util.Utils;
import ua.in.citybus.util.ValueLiveData;

public class SearchViewModel extends ViewModel {
    private CompositeDisposable disposables = new CompositeDisposable();
    private TransitDatabase repository;
    /**
     * Read once when the model is built; it serves both as the stop search radius and as the
     * longest walk allowed at a transfer.
     */
    private int radiusMeters = Prefs.getSearchRadiusValue();

    // States observed by the fragment
    MutableLiveData<List<Journey>> routes;
    MutableLiveData<LatLng> origin;
    MutableLiveData<LatLng> destination;
    ValueLiveData<String> originAddress;
    ValueLiveData<String> destinationAddress;
    ValueLiveData<Boolean> loading;

    public SearchViewModel() {
        routes = new MutableLiveData<>();
        origin = new MutableLiveData<>();
        destination = new MutableLiveData<>();
        // Addresses start as empty strings rather than null.
        originAddress = new ValueLiveData<>("");
        destinationAddress = new ValueLiveData<>("");
        loading = new ValueLiveData<>(false);
        repository = CityBusApplication.getInstance().getDatabase();
    }

    /**
     * Find routes passing both stops near the origin and stops near the destination
     *
     * @param origins     Stops near the starting point
     * @param destination Stops near the destination point
     * @return A {@link List} of found journeys
     */
    private List<Journey> findDirectRoutes(final List<Stop> origins,
                                           final List<Stop> destination) {
        // For each route serving both sides, every origin–destination stop pair on it is tried,
        // and only the cheapest journey per route ID is kept. For example, route 5 with pairs
        // (A,C) costing 300 and (B,C) costing 200 keeps (B,C).
        ArrayList<Long> commonRouteIds = commonRouteIds(origins, destination);
        LongSparseArray<Journey> sr = new LongSparseArray<>();
        Set<String> matchVehicleTypes = Prefs.getSearchVehicleTypes();

        // With no shared routes or no vehicle types selected, the database is not queried and the
        // result is empty.
        if (commonRouteIds.size() > 0 && matchVehicleTypes.size() > 0) {
            List<Route> matchedRoutes = repository.findRoutes(commonRouteIds, matchVehicleTypes);
            for (Route r : matchedRoutes) {
                Schedule ps = r.getStops();
                for (int i = 0; i < origins.size(); i++) {
                    Stop o = origins.get(i);
                    if (ps.containsStop(o.getId())) {
                        for (int j = 0; j < destination.size(); j++) {
                            Stop d = destination.get(j);
                            if (ps.containsStop(d.getId())) {
                                byte direction = ps.directionBetween(o.getId(), d.getId());
                                // Pairs for which directionBetween gives 0 produce no journey.
                                if (direction == 0) {
                                    continue;
                                }
                                Journey journey = new Journey(r, o, d, direction);
                                long key = r.getId();
                                if (sr.indexOfKey(key) < 0) {
                                    sr.put(key, journey);
                                } else if (journey.getTotalCost() < sr.get(key).getTotalCost()) {
                                    sr.put(key, journey);
                                }
                            }
                        }
                    }
                }
            }
        }

        return Utils.toList(sr);
    }

    /**
     * Find journeys with one transfer between two routes
     *
     * @param origins     Stops near origin point
     * @param destination Stops near destination point
     * @param directRoute The ID of a route to exclude from results
     * @return A {@link List} of found journeys
     */
    private List<Journey> findTransferRoutes(List<Stop> origins, List<Stop> destination, long directRoute) {
        // Loads every route touching either side except directRoute, filtered by vehicle type. It
        // then builds riding segments from origin stops and to destination stops and joins each
        // pair on different routes through connectSegments. Each pair tried reads stops from the
        // repository twice.
        List<Journey> out = new ArrayList<>();
        Set<String> matchVehicleTypes = Prefs.getSearchVehicleTypes();

        Set<Long> allIds = new HashSet<>();
        for (int i = 0; i < origins.size(); i++) {
            Stop s = origins.get(i);
            allIds.addAll(s.getRouteIds());
        }
        for (int i = 0; i < destination.size(); i++) {
            Stop s = destination.get(i);
            allIds.addAll(s.getRouteIds());
        }

        // Ignore previously found route
        allIds.remove(directRoute);

        ArrayList<Long> routeIds = new ArrayList<>(allIds);
        List<Route> allRoutes = repository.findRoutes(routeIds, matchVehicleTypes);

        // Index the found routes by ID
        if (allRoutes != null) {
            // Routes filtered out by vehicle type are absent here, so buildSegments gets null for
            // them and skips them.
            LongSparseArray<Route> cached = new LongSparseArray<>(allRoutes.size());

            for (Route r : allRoutes) {
                cached.put(r.getId(), r);
            }

            // Filter and sort all matched routes
            List<RouteSegment> orSegments = buildSegments(origins, cached, true,
                    directRoute);
            List<RouteSegment> dstSegments = buildSegments(destination, cached, false,
                    directRoute);

            for (int i = 0; i < orSegments.size(); i++) {
                RouteSegment s1 = orSegments.get(i);
                for (int j = 0; j < dstSegments.size(); j++) {
                    RouteSegment s2 = dstSegments.get(j);
                    // Both legs on the same route are skipped, whatever their directions.
                    if (s1.route.equals(s2.route)) {
                        continue;
                    }
                    Journey r = connectSegments(s1, s2);
                    if (r != null) {
                        out.add(r);
                    }
                }
            }
        }

        return out;
    }

    /**
     * For each stop, each cached route through it and each direction 1 and 2, it cuts the part to
     * ride. With forward true this is from the stop to the end, otherwise from the start up to the
     * stop. With ids [10,11,12,13] and stop 11, forward gives [11,12,13] and backward gives
     * [10,11]. Forward from stop 13 is skipped, since there is nothing left to ride.
     */
    private List<RouteSegment> buildSegments(List<Stop> allStops, LongSparseArray<Route> cached,
                                             boolean forward, long directRoute) {
        List<RouteSegment> out = new ArrayList<>();
        for (Stop s : allStops) {
            // Routes passing through the current stop
            for (long rid : s.getRouteIds()) {
                Route r = cached.get(rid);

                // Exclude the route already found for direct connection
                if (rid == directRoute || r == null) {
                    continue;
                }

                // Check both directions of the route
                Schedule rs = r.getStops();
                for (byte i = 1; i <= 2; i++) {
                    ArrayList<Long> ids = rs.getStopIds(i);
                    int first;
                    // When a stop appears more than once, the first occurrence is used, except for
                    // backward segments of routes with hasIncompleteLength, which take the last.
                    if (!r.hasIncompleteLength() || forward) {
                        first = ids.indexOf(s.getId());
                    } else {
                        first = ids.lastIndexOf(s.getId());
                    }
                    boolean last = forward ? first == ids.size() - 1 : first == 0;
                    if (first < 0 || last) {
                        continue;
                    }

                    List<Long> part;
                    if (forward) {
                        // subList returns a view backed by ids, not a copy.
                        part = ids.subList(first, ids.size());
                    } else {
                        part = ids.subList(0, first + 1);
                    }
                    out.add(new RouteSegment(r, i, part, s));
                }
            }
        }

        // Sorting by route, direction, then cost puts the cheapest segment of each route and
        // direction first. Dropping later neighbours that match keeps that one; i-- rechecks the
        // same index after a removal.
        Collections.sort(out);
        // Remove duplicates
        for (int i = 0; i < out.size() - 1; i++) {
            RouteSegment s1 = out.get(i);
            RouteSegment s2 = out.get(i + 1);
            if (s1.route.equals(s2.route) && s1.direction == s2.direction) {
                out.remove(i + 1);
                i--;
            }
        }

        return out;
    }

    /**
     * Picks the stop pair with the lowest cost, where cost is ride time on leg one / 8 plus
     * walking metres plus ride time on leg two / 8. Only walks within radiusMeters count. Rides of
     * 400 and 240 with a 150 m walk cost 50 + 150 + 30 = 230. Returns null when no pair is close
     * enough.
     */
    private Journey connectSegments(RouteSegment s1, RouteSegment s2) {
        // Find the cheapest transfer between two segments
        double distance = Double.MAX_VALUE;
        Stop m1 = null;
        Stop m2 = null;
        List<Stop> orStops = repository.getStopsByIds(s1.stopIds);
        List<Stop> dstStops = repository.getStopsByIds(s2.stopIds);
        Schedule rs1 = s1.route.getStops();
        Schedule rs2 = s2.route.getStops();
        long id1 = s1.boardStop.getId();
        long id2 = s2.boardStop.getId();

        for (int i = 1; i < orStops.size(); i++) {
            Stop go1 = orStops.get(i);
            for (int j = 0; j < dstStops.size() - 1; j++) {
                // The transfer skips the first stop of the first leg and the last stop of the second
                Stop go2 = dstStops.get(j);
                double dst = SphericalUtil.computeDistanceBetween(go1.getPosition(),
                        go2.getPosition());

                if (dst <= radiusMeters) {
                    // Cost: scaled ride times on both routes plus the walking distance
                    double waitTime1 = rs1.timeBetween(id1, go1.getId(), s1.direction);
                    double waitTime2 = rs2.timeBetween(go2.getId(), id2, s2.direction);
                    double time = waitTime1 / 8 + dst + waitTime2 / 8;
                    if (time < distance) {
                        distance = time;
                        m1 = go1;
                        m2 = go2;
                    }
                }
            }
        }

        if (m1 != null) {
            return new Journey(s1.route, s2.route,
                    s1.boardStop, m1, m2, s2.boardStop,
                    s1.direction, s2.direction);
        }

        return null;
    }

    /**
     * Each side's route IDs are merged, then only IDs on both sides are kept. Origins {1,2,3} and
     * destinations {2,3,4} give [2,3].
     */
    private ArrayList<Long> commonRouteIds(List<Stop> origins,
                                           List<Stop> destination) {
        // Compute a union of sets of route IDs connected to stops
        Set<Long> orRouteIds = new HashSet<>();
        Set<Long> dstRouteIds = new HashSet<>();

        for (int i = 0; i < origins.size(); i++) {
            orRouteIds.addAll(origins.get(i).getRouteIds());
        }
        for (int i = 0; i < destination.size(); i++) {
            dstRouteIds.addAll(destination.get(i).getRouteIds());
        }

        // Get routes connected with both origin and destination
        orRouteIds.retainAll(dstRouteIds);
        return new ArrayList<>(orRouteIds);
    }

    void resolveAddress(LatLng position, final int which) {
        disposables.add(Utils.reverseGeocode(position).subscribe(
                address -> {
                    // 0 sets the origin address; any other value sets the destination.
                    switch (which) {
                        case 0:
                            originAddress.setValue(address);
                            break;
                        default:
                            destinationAddress.setValue(address);
                            break;
                    }
                }, throwable -> {
                    // Errors are ignored
                }
        ));
    }

    @Override
    protected void onCleared() {
        // Disposing the pending geocoding and search subscriptions stops them from writing into a
        // cleared model.
        disposables.clear();
        super.onCleared();
    }

    void search() {
        // The callable runs on the computation scheduler, so the repository queries stay off the
        // main thread; results are delivered on the main thread.
        Observable<List<Journey>> task = Observable.fromCallable(() -> {
            List<Journey> found = new ArrayList<>(0);
            if (origin.getValue() == null || destination.getValue() == null) {
                // It cannot compute requested route
                return found;
            }

            List<Stop> origins = repository.findStopsNear(origin.getValue(), radiusMeters);
            List<Stop> destinations = repository.findStopsNear(destination.getValue(), radiusMeters);

            // Stops found near original point and destination
            boolean hasStops = origins.size() > 0 && destinations.size() > 0;
            if (hasStops) {
                found = findDirectRoutes(origins, destinations);
                // With exactly one direct journey on route 9, the transfer search excludes route
                // 9; with none, directRouteId stays 0.
                if (found.size() < 2) {
                    // Fewer than two direct routes: add journeys with a transfer
                    long directRouteId = 0;

                    if (found.size() > 0) {
                        directRouteId = found.get(0).getFirstRoute().getId();
                    }

                    List<Journey> transfers = findTransferRoutes(origins,
                            destinations, directRouteId);
                    found.addAll(transfers);
                }
            }
            // Direct and transfer journeys are sorted together by Journey's own ordering.
            Collections.sort(found);

            return found;
        });

        disposables.add(task.subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(journeys -> {
                    // routes is set before loading, so the fragment's loading observer reads the
                    // new list.
                    routes.setValue(journeys);
                    // Loading turns true when the search ends. A failed search leaves no routes,
                    // so the empty view shows.
                    loading.setValue(true);
                }, throwable -> {
                    loading.setValue(true);
                }));
    }

    /**
     * Represents a part of route which starts or ends at some stop.
     */
    private static class RouteSegment implements Comparable<RouteSegment> {
        /**
         * stopIds runs from boardStop to the route end for origin segments, and from the route
         * start to boardStop for destination segments.
         */
        Route route;
        byte direction;
        List<Long> stopIds;
        Stop boardStop;

        RouteSegment(Route r, byte direction, List<Long> ids, Stop g) {
            route = r;
            this.direction = direction;
            stopIds = ids;
            this.boardStop = g;
        }

        @Override
        public int compareTo(RouteSegment another) {
            // Sort by route
            if (route.getId() != another.route.getId()) {
                // Comparing rather than subtracting avoids overflow when the long difference is
                // cut to an int.
                return route.getId() < another.route.getId() ? -1 : 1;
            }

            // Then by direction
            if (direction != another.direction) {
                return direction < another.direction ? -1 : 1;
            }

            // Then by cost
            return Double.compare(getCost(), another.getCost());
        }

        /**
         * Adds boardStop's distance to the ride time over the whole segment divided by 8; a
         * distance of 200 and a time of 800 give 300.
         */
        double getCost() {
            double cost = boardStop.getDistance();
            Schedule rs = route.getStops();
            cost += rs.timeBetween(stopIds.get(0), stopIds.get(stopIds.size() - 1),
                    direction) / 8.0;
            return cost;
        }
    }
}
