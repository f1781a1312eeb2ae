/*
 * Estimates how far a tracked vehicle still has to travel to one stop, and how long that will
 * take. The constructor computes the distance first because the travel time divides it by speed,
 * and that step also sets averageSpeed, which getColor reuses. A negative distance means the stop
 * is already passed or lies in the other direction, which gives minutes -1 and an empty label.
 */
package ua.in.citybus.model;

import android.graphics.Color;

import androidx.core.math.MathUtils;
import ua.in.citybus.util.Utils;

public class Arrival {
    private final Vehicle trip;
    private final RouteInfo stopTime;
    private final int minutes;
    private final String timeLabel;
    private float averageSpeed;
    private double offset;

    public Arrival(Vehicle trip, RouteInfo stopTime) {
        this.trip = trip;
        this.stopTime = stopTime;
        offset = computeOffset();
        long duration = computeTravelTime();

        minutes = offset < 0 ? -1 : (int) Math.floor(duration / 60000d);
        timeLabel = offset < 0 ? "" : Utils.formatDate("HH:mm", Utils.getServerTime() + duration);
    }

    private double computeOffset() {
        // Returns -1 when the vehicle has no position on the path yet, or is already past the
        // stop's point index.
        if (trip.lastIndex < 0 || trip.lastIndex > stopTime.getIndex()) {
            return -1;
        }

        double passedDistance = trip.route.getPath().distanceBetween(0, trip.lastIndex, false);

        if (getState() == stopTime.getDirection()) {
            // A backward stop's offset counts from the start of the backward half, so the forward
            // length is added to make it comparable with distance from the path start.
            return stopTime.getOffset() + (stopTime.getDirection() == 2 ? trip.route.getLengthForward() : 0) - (passedDistance + trip.lastOffset);
        } else {
            return -1;
        }
    }

    private long computeTravelTime() {
        averageSpeed = trip.getRoute().getAvgSpeed() > 0 ? trip.getRoute().getAvgSpeed() : 24;

        // Distance over speed/3600 gives the ride time, minus the time since the last report; e.g.
        // 1000 / (24/3600) = 150000, minus 30000 = 120000, which is 2 minutes.
        return (long) (offset / (averageSpeed / 3600f) - (Utils.getServerTime() - trip.lastTime));
    }

    public Vehicle getTrip() {
        return trip;
    }

    public int getColor() {
        float deviation = Math.abs(trip.getSpeed() - averageSpeed) / averageSpeed;
        float age = (Utils.getServerTime() - trip.lastTime - 20000L) / 120000f;
        float percentage = MathUtils.clamp(deviation, 0, 1) + MathUtils.clamp(age, 0, 1);

        // Deviation plus report age past 20 s gives 0..2: 0 yields green (64,255,64), 1 blue
        // (64,64,255), 2 red (255,64,64).
        return Color.rgb(MathUtils.clamp((int) (64 + 191 * (percentage - 1)), 64, 255), MathUtils.clamp((int) (64 + 191 * (1 - percentage)), 64, 255), MathUtils.clamp((int) (64 + 191 * (1 - Math.abs(1 - percentage))), 64, 255));
    }

    public byte getState() {
        return (byte) (trip.lastIndex < 0 ? 0 : (trip.lastIndex < trip.getRoute().getMidpoint() ? 1 : 2));
    }

    public double getOffset() {
        return offset;
    }

    public int getMinutes() {
        return minutes;
    }

    public String getTimeLabel() {
        return timeLabel;
    }

    public int getEstimate() {
        return getMinutes();
    }

    public double getDistance() {
        return getOffset();
    }

    public String getTime() {
        return getTimeLabel();
    }
}
