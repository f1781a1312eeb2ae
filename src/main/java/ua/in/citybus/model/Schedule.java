/*
 * Parses a route's stops for each direction from JSON triples of stop id, point index and offset.
 * It then answers which direction connects two stops and how far apart they are. Each direction
 * keeps a map from stop id to its entry, plus the ids in list order. The first stop is also kept
 * under key 0, so its starting offset survives a later entry for the same id.
 */
package ua.in.citybus.model;

import java.util.ArrayList;
import java.util.List;

import androidx.collection.LongSparseArray;
import com.google.gson.Gson;

public class Schedule {
    private LongSparseArray<RouteInfo> forward = new LongSparseArray<>();
    private LongSparseArray<RouteInfo> backward = new LongSparseArray<>();
    private ArrayList<Long> forwardIds = new ArrayList<>();
    private ArrayList<Long> backwardIds = new ArrayList<>();
    private Gson gson = new Gson();
    private boolean hasOrigin;

    Schedule(String forwardStops, String backwardStops, boolean origin) {
        hasOrigin = origin;
        loadDirection(forwardStops, forward, forwardIds, (byte) 1);
        loadDirection(backwardStops, backward, backwardIds, (byte) 2);
    }

    private void loadDirection(String stops, LongSparseArray<RouteInfo> times, ArrayList<Long> ids, byte direction) {
        List<Number[]> stopList = gson.fromJson(stops, new PointListType(this)
                .getType());

        for (int i = 0; i < stopList.size(); i++) {
            Number[] stop = stopList.get(i);
            long stopId = stop[0].longValue();
            int stopIndex = stop[1].intValue();
            double offset = stop[2].doubleValue();

            // The first stop is also stored under key 0
            if (i == 0) {
                times.put(0L, new RouteInfo(stopId, stopIndex, offset, direction));
            }

            // A repeated stop id overwrites the map entry with its later offset, but is added to
            // ids again.
            times.put(stopId, new RouteInfo(stopId, stopIndex, offset, direction));
            ids.add(stopId);
        }
    }

    public byte directionBetween(long first, long second) {
        if (first == second) {
            return 0;
        }

        RouteInfo one = forward.get(first);
        RouteInfo two = forward.get(second);

        if (one != null && two != null) {
            if (two.getOffset() > one.getOffset()) {
                return 1;
            }

            // If the origin stop recurs, forward.get(first) holds its later offset while key 0
            // keeps the start. E.g. with stop 7 at 0 and at 5000, a second stop at 2000 fails the
            // check above but passes this one.
            if (hasOrigin && first == forwardIds.get(0)) {
                RouteInfo in = forward.get(0L);
                if (in != null && two.getOffset() > in.getOffset()) {
                    return 1;
                }
            }
        }

        // The backward direction is tried only for routes without an origin.
        if (!hasOrigin) {
            one = backward.get(first);
            two = backward.get(second);

            if (one != null && two != null && two.getOffset() > one.getOffset()) {
                return 2;
            }
        }

        return 0;
    }

    public LongSparseArray<RouteInfo> getBackward() {
        return backward;
    }

    public ArrayList<Long> getStopIds(int direction) {
        return direction == 1 ? forwardIds : backwardIds;
    }

    public boolean containsStop(long id) {
        return forward.indexOfKey(id) >= 0 || backward.indexOfKey(id) >= 0;
    }

    public ArrayList<Long> getBackwardIds() {
        return backwardIds;
    }

    public LongSparseArray<RouteInfo> getForward() {
        return forward;
    }

    public ArrayList<Long> getForwardIds() {
        return forwardIds;
    }

    public double timeBetween(long first, long second, int direction) {
        LongSparseArray<RouteInfo> times = direction == Route.DIRECTION_FORWARD ? forward : backward;
        // Maps the origin stop to key 0 so distance counts from the start, not from its later
        // entry. Both stops must exist in the chosen direction. The result can be negative, and
        // Journey then adds the route length.
        if (hasOrigin && first == times.get(0L).getStopId()) {
            first = 0;
        }
        return times.get(second).getOffset() - times.get(first).getOffset();
    }
}
