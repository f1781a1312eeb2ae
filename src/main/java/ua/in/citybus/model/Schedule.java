package ua.in.citybus.model;

import java.util.ArrayList;
import java.util.List;

import b.e.f_2;
import c.c.d.q;

/**
 * Stop offsets for one route in two directions, 1 forward and 2 backward, keyed by stop id. Key 0
 * also holds each direction's first stop.
 */
public class Schedule {
    private f_2<RouteInfo> forward = new f_2<>();
    private f_2<RouteInfo> backward = new f_2<>();
    private ArrayList<Long> forwardIds = new ArrayList<>();
    private ArrayList<Long> backwardIds = new ArrayList<>();
    private q gson = new q();
    private boolean hasOrigin;

    Schedule(String forwardStops, String backwardStops, boolean origin) {
        hasOrigin = origin;
        loadDirection(forwardStops, forward, forwardIds, (byte) 1);
        loadDirection(backwardStops, backward, backwardIds, (byte) 2);
    }

    /**
     * Each JSON entry is read as stop id, stop index and offset; entries with fewer than three
     * values throw.
     */
    private void loadDirection(String stops, f_2<RouteInfo> times, ArrayList<Long> ids, byte direction) {
        List<Number[]> stopList = gson.a(stops, new PointListType(this)
                .b());

        for (int i = 0; i < stopList.size(); i++) {
            Number[] stop = stopList.get(i);
            long stopId = stop[0].longValue();
            int stopIndex = stop[1].intValue();
            double offset = stop[2].doubleValue();

            // The first stop is also stored under key 0
            if (i == 0) {
                // Storing the first stop under key 0 as well keeps its first offset even if the
                // same stop id appears again later and overwrites its own key.
                times.c(0, new RouteInfo(stopId, stopIndex, offset, direction));
            }

            times.c(stopId, new RouteInfo(stopId, stopIndex, offset, direction));
            ids.add(stopId);
        }
    }

    /**
     * Returns 1 when second lies after first going forward, 2 when it does so going backward,
     * otherwise 0; identical stops always give 0. The backward table is only checked when the
     * route has no origin.
     */
    public byte directionBetween(long first, long second) {
        if (first == second) {
            return 0;
        }

        RouteInfo one = forward.b(first);
        RouteInfo two = forward.b(second);

        if (one != null && two != null) {
            if (two.getOffset() > one.getOffset()) {
                return 1;
            }

            // With an origin, the first forward stop may have been overwritten by a later
            // occurrence, so its entry under key 0 is compared as well.
            if (hasOrigin && first == forwardIds.get(0)) {
                RouteInfo in = forward.b(0);
                if (in != null && two.getOffset() > in.getOffset()) {
                    return 1;
                }
            }
        }

        if (!hasOrigin) {
            one = backward.b(first);
            two = backward.b(second);

            if (one != null && two != null && two.getOffset() > one.getOffset()) {
                return 2;
            }
        }

        return 0;
    }

    public f_2<RouteInfo> getBackward() {
        return backward;
    }

    public ArrayList<Long> getStopIds(int direction) {
        return direction == 1 ? forwardIds : backwardIds;
    }

    public boolean containsStop(long id) {
        return forward.c(id) >= 0 || backward.c(id) >= 0;
    }

    public ArrayList<Long> getBackwardIds() {
        return backwardIds;
    }

    public f_2<RouteInfo> getForward() {
        return forward;
    }

    public ArrayList<Long> getForwardIds() {
        return forwardIds;
    }

    public double timeBetween(long first, long second, int direction) {
        f_2<RouteInfo> times = direction == 1 ? forward : backward;
        // With an origin, a start at the first stop is measured from the key 0 entry. Unknown stop
        // ids make the lookups return null and throw.
        if (hasOrigin && first == times.b(0).getStopId()) {
            first = 0;
        }
        return times.b(second).getOffset() - times.b(first).getOffset();
    }
}
