/*
 * Holds the latest reported state of one vehicle and matches each fix to a segment of its route's
 * path. predictStop gathers segments close to the fix and keeps the nearest of each run of
 * adjacent ones. It scores them by distance, speed, heading and forward progress from the previous
 * match, then records the winner in lastIndex, lastOffset and lastTime. MarkerAnimator calls
 * predictStop before update, so the match still sees the previous fix's time and heading. A route
 * must be set before any path method runs.
 */
package ua.in.citybus.model;

import android.util.SparseArray;

import com.google.android.gms.maps.model.LatLng;

import ua.in.citybus.util.Utils;
import com.google.maps.android.SphericalUtil;
import androidx.core.math.MathUtils;

public class Vehicle {

    private final long id;
    private final String name;
    protected Route route;
    private long time;
    private LatLng position;
    private int speed;
    private int heading;
    private String trackerId;
    private int capacity;
    private boolean active;
    private int lastRoute = 0;

    /**
     * Path match from the last successful predictStop; lastIndex is -1 until one succeeds.
     */
    int lastIndex = -1;
    long lastTime = 0;
    double lastOffset = .0f;

    /**
     * Whole seconds by which fixes ran ahead of server time; kept for later fixes.
     */
    private long timeShift = 0;

    public Vehicle(VehiclePosition state) {
        this.id = state.getId();
        this.name = state.getPlates();
        // The field is still 0 here, so time starts at -1 and the first fix with any non-negative
        // time counts as newer.
        this.time = time - 1;

        position = state.getLatLng();
        speed = state.getSpeed();
        heading = state.getHeading();
        trackerId = state.getSchedule();
        capacity = state.getDelay();
        active = state.isLowFloor();
    }

    // Height of the triangle over side c, or the shorter side when the foot lies outside of c
    private double gauss(double a, double b, double c) {
        final double s = (a + b + c) * .5;
        final double h = 2 * Math.sqrt(s * (s - a) * (s - b) * (s - c)) / c;
        // Example: a≈5.10, b≈2.24, c=3, h=1 gives a projection of 5 > 3, so the point lies past
        // the far end and b is returned.
        if (a > b && a > c && Math.sqrt(a * a - h * h) > c) {
            return b;
        }
        if (b > a && b > c && Math.sqrt(b * b - h * h) > c) {
            return a;
        }
        return h;
    }

    private double getDistance(int segment, LatLng point) {
        TrackPoint r = getStops().segmentAt(segment);
        final double v = RoutePath.angularDistance(r.getSpeed(), SphericalUtil.computeHeading(r.getPosition(), point));
        // Projection of the point onto the segment's bearing; a point at 90° or more from it,
        // behind the start, gives 0.
        return v >= 90 ? 0 : SphericalUtil.computeDistanceBetween(point, r.getPosition()) * Math.cos(Math.toRadians(v));
    }

    private void removeDuplicates(final SparseArray<Double> candidates) {
        // Keeps the lowest value in each run of consecutive segment indices. skipped tracks how
        // far the kept key is from the next one, e.g. {3:5, 4:10, 5:20} ends as {3:5}; on ties the
        // later index is kept.
        int skipped = 1;
        for (int i = 0; i < candidates.size() - 1; i++) {
            if (candidates.keyAt(i) + skipped == candidates.keyAt(i + 1)) {
                if (candidates.valueAt(i) < candidates.valueAt(i + 1)) {
                    candidates.removeAt(i + 1);
                    skipped++;
                } else {
                    candidates.removeAt(i);
                    skipped = 1;
                }
                i--;
            } else {
                skipped = 1;
            }
        }
    }

    private boolean isDominant(final SparseArray<Double> candidates, final int index) {
        final Double current = candidates.get(index);
        if (candidates.size() == 0 || current == null) {
            return false;
        }
        // A lone candidate wins only with a score over 0.75; otherwise the winner must beat the
        // best other score by more than 0.6.
        if (candidates.size() == 1 && current > 0.75) {
            return true;
        }
        double alternative = 0;
        final int indexIndex = candidates.indexOfKey(index);
        for (int i = 0; i < candidates.size(); i++) {
            final Double tmp = candidates.valueAt(i);
            if (i != indexIndex && tmp > alternative) {
                alternative = tmp;
            }
        }
        return current - alternative > 0.6;
    }

    private SparseArray<Double> collectCandidates(VehiclePosition state) {
        // Direction 1 searches segments up to the route midpoint, direction 2 from it to the end,
        // and any other value the whole path.
        final int startPoint = state.getDirection() == 2 ? route.getMidpoint() : 0;
        final int endPoint = state.getDirection() == 1 ? route.getMidpoint() : getStops().getSegmentCount();
        double lastDistance = SphericalUtil.computeDistanceBetween(state.getLatLng(), getStops().segmentAt(startPoint).getPosition());

        final SparseArray<Double> result = new SparseArray<>();
        for (int i = startPoint; i < endPoint; i++) {
            TrackPoint curr = getStops().segmentAt(i);
            TrackPoint next = getStops().nextSegment(i);
            double currDistance = SphericalUtil.computeDistanceBetween(state.getLatLng(), next.getPosition());
            // Detour over the segment length; up to 50 m keeps the segment, and 0 or less means
            // the fix lies on it, with height 0.
            final double d = lastDistance + currDistance - curr.getAccuracy();
            if (!(d > 50)) {
                double height = 0;
                if (!(d <= 0)) {
                    height = gauss(lastDistance, currDistance, curr.getAccuracy());
                }
                if (height < 50) {
                    result.put(i, height);
                }
            }
            lastDistance = currDistance;
        }
        return result;
    }

    public int getCapacity() {
        return capacity;
    }

    public int predictStop(final VehiclePosition state) {
        synchronized (this) {
            double anchored = 1.0;
            SparseArray<Double> candidates = collectCandidates(state);
            if (candidates.size() == 0) {
                return -1;
            }

            removeDuplicates(candidates);

            if (state.hasSpeed()) {
                // Known speed damps every score, e.g. 5 gives 6/12 = 0.5; unknown speed leaves a
                // factor of 1.
                int speed = MathUtils.clamp(state.getSpeed() + 1, 1, 12);
                anchored = speed / 12.0;
            }

            double time = 0;
            int maxDirectionFit = state.hasHeading() ? state.getHeading() : heading;

            int result = -1;
            for (int i = 0; i < candidates.size(); i++) {
                final int index = candidates.keyAt(i);

                // Height 0–5 m scores 1, 50 m scores 0.1 after clamping.
                final double distance = (55 - Math.max(0, candidates.valueAt(i))) / 50;
                double curr = MathUtils.clamp(distance, 0.0, 1.0) * anchored;
                if (state.hasHeading() || hasHeading()) {
                    // The segment's speed field serves as its bearing; a reversed heading scores
                    // 0.
                    curr *= (180.0 - RoutePath.angularDistance(maxDirectionFit, getStops().segmentAt(index).getSpeed())) / 180.0;
                } else {
                    curr *= .75;
                }
                // Within 100 s of a dominant match, candidates just ahead of the last one are
                // favoured. With length 10000 and the last match at 2000, a candidate at 2500
                // keeps 0.949, one at 1900 only 0.009.
                if (state.getTimeMs() - this.time < 100000 && this.lastRoute != 0) {
                    final double totalLength = getStops().getTotalLength();
                    final double score = 10 + totalLength
                            + (getStops().segmentAt(index).getTime() + getDistance(index, state.getLatLng()))
                            - (getStops().segmentAt(lastIndex).getTime() + lastOffset);
                    curr *= (totalLength - score % totalLength) / totalLength;
                }
                if (curr > time) {
                    time = curr;
                    result = index;
                }
                // Scores replace heights so isDominant compares scores.
                candidates.put(index, curr);
            }

            if (result > -1) {
                final int routeNo = route.getDirectionOfStop(result);
                // Continuity scoring stays on only when the winner is dominant or keeps the
                // previous direction.
                if (isDominant(candidates, result) || (routeNo == lastRoute)) {
                    this.lastRoute = routeNo;
                } else {
                    this.lastRoute = 0;
                }
                lastIndex = result;
                lastOffset = getDistance(result, state.getLatLng());
                lastTime = state.getTimeMs();
                if (state.getDirection() != 0 && state.getHeading() == 0) {
                    // A directed fix with no heading takes the matched segment's bearing.
                    state.setHeading((int) getStops().segmentAt(result).getSpeed());
                }
            }
            return result;
        }
    }

    public void setRoute(Route route) {
        this.route = route;
    }

    public int getHeading() {
        return heading;
    }

    public void update(VehiclePosition state) {
        position = state.getLatLng();
        speed = state.getSpeed();
        // A stopped vehicle without a reported heading keeps its last heading.
        if (state.getSpeed() != 0 || state.hasHeading()) {
            this.heading = state.getHeading();
        }
        if (state.getTimeMs() - Utils.getServerTime() > 0) {
            // A fix 2500 ms ahead of the server clock sets the shift to 2000, so the stored time
            // is 500 ms ahead.
            timeShift = (state.getTimeMs() - Utils.getServerTime()) / 1000 * 1000;
        }
        this.time = state.getTimeMs() - timeShift;
    }

    public long getId() {
        return id;
    }

    public double getLastOffset() {
        return lastOffset;
    }

    public int getLastIndex() {
        return lastIndex;
    }

    public long getLastTime() {
        return lastTime;
    }

    public RoutePath getStops() {
        return route.getPath();
    }

    public String getName() {
        return name;
    }

    public LatLng getPosition() {
        return position;
    }

    /** Whether the vehicle's route is selected on the map. */
    public boolean isSelected() {
        return route.isSelected();
    }

    public Route getRoute() {
        return route;
    }

    public String getTrackerId() {
        return trackerId;
    }

    public int getSpeed() {
        return speed;
    }

    public double getSpeedMps() {
        // Reported speed is in km/h, e.g. 36 gives 10 m/s; an unknown speed is taken as 6 m/s when
        // a heading exists.
        return hasSpeed() ? (double) speed / 3.6 : hasHeading() ? 6 : 0;
    }

    public long getTime() {
        return time;
    }

    public boolean hasHeading() {
        return heading != 0;
    }

    public boolean isActive() {
        return active;
    }

    public boolean hasSpeed() {
        return speed != -1;
    }

    public String getPlates() {
        return getName();
    }

    public boolean isLowFloor() {
        return isActive();
    }

    public String getSchedule() {
        return getTrackerId();
    }

    public int getDelay() {
        return getCapacity();
    }

    public long getUpdatedAt() {
        return getTime();
    }

    /** Time of the last fix the vehicle was placed on its path by. */
    public long getTimestamp() {
        return lastTime;
    }

    /** Index of the path segment the vehicle was last placed on. */
    public int getPointCount() {
        return lastIndex;
    }
}
