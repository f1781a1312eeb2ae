/*
 * Moves one vehicle's map marker along its route path between position fixes. onVehicleUpdate
 * drops stale fixes. It then either puts the marker at the fix (static mode), or asks the Vehicle
 * to match the fix to a path segment and, on a match, starts a TimeAnimator whose ticks call
 * interpolatePosition to extrapolate forward from that fix. Fading by fix age, the heading-arc
 * icon and frame skipping by zoom sit on top of this. mode, lastZoom and minDetail are static, so
 * every instance shares them.
 */
package ua.in.citybus.model;

import android.animation.TimeAnimator;
import android.graphics.Bitmap;

import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;

import ua.in.citybus.util.MarkerIconFactory;
import ua.in.citybus.util.Utils;
import com.google.android.gms.maps.model.Marker;
import com.google.maps.android.SphericalUtil;
import androidx.core.math.MathUtils;

public class MarkerAnimator implements TimeAnimator.TimeListener {

    private static final int MODE_STATIC = 0;
    private static final int MODE_ANIMATED = 2;
    /**
     * Only MODE_STATIC and MODE_ANIMATED are tested. Any other value takes the non-static path in
     * onVehicleUpdate, but startAnimation then places the marker once per fix through moveToNow
     * instead of starting the timer.
     */
    private static int mode = MODE_ANIMATED;
    /**
     * Integer part of the last zoom passed to zoomChanged; redraw also subtracts it from the
     * heading when drawing the arc.
     */
    private static int lastZoom;
    private static int minDetail;

    private Vehicle vehicle;
    /**
     * Number of animator ticks skipped between position updates; 0 means every tick moves the
     * marker.
     */
    private int frameInterval = 0;
    private Bitmap bitmap;
    private Marker marker;

    private long lastRefresh = 0;
    private int frameCounter = 0;
    private boolean paused = false;
    /**
     * True until a fix has been matched to the path, and again after interpolation wraps past the
     * path's end; while true, ticks show the raw reported position.
     */
    private boolean atStart = true;

    private double segmentOffset;
    /**
     * Segment and metres into it from the last interpolated frame; -1 means none, which makes
     * updateCorrection yield zero.
     */
    private int segmentIndex = -1;
    private LatLng targetPosition;
    private long lastUpdate;
    /**
     * Metres between the extrapolated and the displayed position at correctionStart; positive
     * means the marker lags and must catch up.
     */
    private double correction;
    private long correctionStart;
    private TimeAnimator animator;

    MarkerAnimator(Vehicle vehicle) {
        this.vehicle = vehicle;
    }

    private double getTargetSpeed(double mps) {
        // Damped speed in metres per millisecond, e.g. 12 m/s gives (6 + 0.5) * 1e-3 = 0.0065,
        // i.e. 6.5 m/s.
        return (.5 * mps + .5 * Math.sqrt(mps / 12)) * 1e-3;
    }

    public static void setMode(int mode) {
        MarkerAnimator.mode = mode;
    }

    private void updateAlpha(boolean force) {
        final long currentTime = Utils.getServerTime();
        // Unforced calls refresh at most once per 2.5 s of server time.
        if (!force && currentTime - lastRefresh <= 2500) {
            return;
        }
        lastRefresh = currentTime;
        final long phase = Utils.getServerTime() - (mode == MODE_STATIC ? vehicle.getTime() : vehicle.getLastTime());
        if (marker != null) {
            // Opaque for fixes up to 20 s old, half at 95 s, and the 0.25 floor from 132.5 s on.
            marker.setAlpha(MathUtils.clamp((170000 - phase) / 150000.f, 0.25f, 1f));
        }
    }

    static boolean zoomChanged(final float zoom) {
        // Compared as truncated integers, so 14.2 and 14.9 count as the same zoom.
        if (lastZoom == (int) zoom) {
            return false;
        }
        lastZoom = (int) zoom;
        return true;
    }

    public static void setMinDetail(int detail) {
        minDetail = detail;
    }

    private void updateCorrection(VehiclePosition state) {
        // predictStop has already moved the vehicle's lastIndex and lastOffset to the new fix, so
        // the bracket below is how far the displayed marker is ahead of that fix along the path.
        if (isAnimating() && segmentIndex > -1) {
            correctionStart = lastUpdate;
            double naturalSpeed = getTargetSpeed(state.getSpeedMps());
            // Distance the new fix should have travelled from its time to the last drawn frame.
            double offsetShift = (correctionStart - state.getTimeMs()) * naturalSpeed;
            correction = offsetShift - (vehicle.getStops().distanceBetween(vehicle.getLastIndex(), segmentIndex, true) +
                    segmentOffset - vehicle.getLastOffset());
        } else {
            correction = .0;
        }
        // Gaps over 300 m are not smoothed; the marker jumps instead.
        if (Math.abs(correction) > 300) {
            correction = .0;
        }
    }

    public static int getLastZoom() {
        return lastZoom;
    }

    private void applyVehicleUpdate(VehiclePosition state) {
        vehicle.update(state);
        if (marker != null) {
            marker.setPosition(state.getLatLng());
            redraw();
        }
    }

    private void startAnimation(VehiclePosition state) {
        atStart = false;
        // The correction must be taken before vehicle.update replaces the fix it extrapolates
        // from.
        updateCorrection(state);
        vehicle.update(state);
        if (mode == MODE_ANIMATED) {
            startTimer();
        } else {
            moveToNow();
        }
        redraw();
    }

    private void restart(VehiclePosition state) {
        stop();
        atStart = true;
        // Clearing the segment makes the next correction zero, and atStart makes ticks show the
        // raw position.
        segmentIndex = -1;
        applyVehicleUpdate(state);
    }

    private void pause() {
        paused = true;
    }

    private void resume() {
        paused = false;
    }

    private void moveToNow() {
        interpolatePosition();
        redraw();
    }

    private void ensureAnimator() {
        if (animator == null) {
            animator = new TimeAnimator();
            animator.setTimeListener(this);
            animator.setInterpolator(null);
            // Repeat count -1 keeps the animator running until cancelled.
            animator.setRepeatCount(-1);
        }
        // A fix matched before the marker existed could not start the timer, because startTimer
        // needs the animator; it is started here instead.
        if (mode == MODE_ANIMATED && !atStart && !animator.isStarted()) {
            startTimer();
        }
    }

    private boolean isAnimating() {
        return animator != null && animator.isStarted();
    }

    private void startTimer() {
        // Resetting lastRefresh delays the next unforced alpha update by 2.5 s.
        lastRefresh = Utils.getServerTime();
        if (animator != null && !animator.isStarted()) {
            animator.start();
        }
        resume();
    }

    private void interpolatePosition() {
        lastUpdate = Utils.getServerTime();
        final double speed = getTargetSpeed(vehicle.getSpeedMps());
        // Distance along the path from the start of segment lastIndex: the matched offset plus the
        // damped speed times the time since the fix.
        double offset = (lastUpdate - vehicle.getTime()) * speed + vehicle.getLastOffset();
        int index = vehicle.getLastIndex();
        if (correction != 0) {
            long timeFromStart = lastUpdate - correctionStart;
            // Lagging marker: start from the displayed position and close the gap linearly over 5
            // s, e.g. a 100 m gap 2.5 s in still holds the marker 50 m back.
            if (correction > 0 && timeFromStart < 5000) {
                offset -= correction * (5000 - timeFromStart) / 5000;
                if (offset < 0) {
                    offset = 0;
                }
            } else if (correction > 0) {
                correction = .0;
            } else if (timeFromStart < 10000 && -correction < speed * 10000) {
                offset -= correction * (10000 - timeFromStart) / 10000;
            } else if (correction < -150) {
                correction = .0;
            } else if (-correction >= speed * timeFromStart) {
                return;
            }
        }
        // Segment lengths are consumed until the offset falls inside one, moving by nextIndex.
        while (vehicle.getStops().segmentAt(index).getAccuracy() < offset) {
            offset -= vehicle.getStops().segmentAt(index).getAccuracy();
            index = vehicle.getStops().nextIndex(index);
        }
        // Wrapping to segment 0 from within the last five segments counts as reaching the end of
        // the route, so the marker parks at the path start and stops extrapolating.
        if (index == 0 && vehicle.getLastIndex() > vehicle.getStops().getSegmentCount() - 5) {
            atStart = true;
            segmentIndex = 0;
            segmentOffset = .0;
            targetPosition = vehicle.getStops().segmentAt(index).getPosition();
        } else {
            segmentIndex = index;
            final TrackPoint segment = vehicle.getStops().segmentAt(index);
            segmentOffset = offset;
            // The segment's speed field is used as the bearing for the offset from its start
            // point.
            targetPosition = SphericalUtil.computeOffset(segment.getPosition(), offset, segment.getSpeed());
        }
        if (marker != null) {
            marker.setPosition(targetPosition);
        }
    }

    void stop() {
        pause();
        if (isAnimating()) {
            animator.cancel();
        }
    }

    void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;

        redraw();
    }

    void setMarker(Marker marker) {
        this.marker = marker;

        ensureAnimator();
    }

    synchronized void onVehicleUpdate(VehiclePosition state) {
        // A fix without a time is dated 5 s before now if anything changed, otherwise it keeps the
        // vehicle's time.
        if (state.getTimeMs() == 0) {
            final boolean changed = state.getSpeed() != vehicle.getSpeed() || state.getHeading() != vehicle.getHeading() ||
                    !state.getLatLng().equals(vehicle.getPosition());
            state.setCachedTimeMs(changed ? Utils.getServerTime() - 5000 : vehicle.getTime());
        } else if (state.getTimeMs() <= vehicle.getTime()) {
            updateAlpha(true);
            return;
        }

        if (mode == MODE_STATIC) {
            applyVehicleUpdate(state);
        } else {
            // Ticks are paused while the path match runs so they do not interpolate from
            // half-updated state.
            pause();
            int index = vehicle.predictStop(state);
            if (index > -1) {
                startAnimation(state);
            } else {
                restart(state);
            }
        }
    }

    void setDetailLevel(boolean dynamic, float zoom) {
        if (!dynamic) {
            frameInterval = 5;
        } else {
            int interval = 0;
            // Coarser zooms skip more frames: up to 13 moves every 6th tick, above 16 every tick,
            // always at least minDetail ticks skipped.
            if (zoom <= 13) {
                interval = 5;
            } else if (zoom <= 14) {
                interval = 3;
            } else if (zoom <= 15) {
                interval = 2;
            } else if (zoom <= 16) {
                interval = 1;
            }
            frameInterval = Math.max(minDetail, interval);
        }
    }

    boolean isInBounds(LatLngBounds bounds) {
        if (bounds != null) {
            // Null bounds count as visible; otherwise the animated position is tested, or the raw
            // one before any interpolation.
            if (!bounds.contains(targetPosition == null ? getVehicle().getPosition() : targetPosition)) {
                return false;
            }
        }
        return true;
    }

    boolean isHidden(ArrayList<Long> filter, boolean isNumberFilterOn,
                     boolean isLayerFilterOn, boolean activeOnly) {
        // Reads as (route not in filter and not both filters on) or (activeOnly and the fix older
        // than BusLayer.staleMillis).
        return !filter.contains(getVehicle().getRoute().getId()) &&
                !(isNumberFilterOn && isLayerFilterOn) ||
                (activeOnly &&
                        Utils.getServerTime() - getVehicle().getTime() > BusLayer.staleMillis);
    }

    Vehicle getVehicle() {
        return vehicle;
    }

    Marker getMarker() {
        return marker;
    }

    void release() {
        stop();
        if (marker != null) {
            marker.remove();
            marker = null;
        }
    }

    void redraw() {
        Bitmap bitmap = this.bitmap;
        if (vehicle.hasHeading() || vehicle.getSpeed() > 0) {
            // The arc is drawn on a copy, so the shared bitmap stays unmarked; unknown speed draws
            // it as 30.
            bitmap = this.bitmap.copy(this.bitmap.getConfig(), true);
            MarkerIconFactory.drawArc(bitmap, vehicle.getRoute().getColor(), vehicle.getHeading() - lastZoom,
                    vehicle.hasSpeed() ? vehicle.getSpeed() : 30);
        }

        if (marker != null) {
            marker.setIcon(BitmapDescriptorFactory.fromBitmap(bitmap));
            updateAlpha(true);
        }
    }

    @Override
    public void onTimeUpdate(TimeAnimator animation, long totalTime, long deltaTime) {
        // A tick still runs while paused if nothing has been shown yet.
        if (!paused || targetPosition == null) {
            // Acts when the counter reaches frameInterval, so an interval of 2 moves the marker on
            // every third tick.
            if (frameInterval <= frameCounter++) {
                frameCounter = 0;
                updateAlpha(false);
                if (!atStart) {
                    interpolatePosition();
                } else {
                    targetPosition = vehicle.getPosition();
                    if (marker != null) {
                        marker.setPosition(targetPosition);
                    }
                }
            }
        }
    }

    /**
     * Same as zoomChanged, including its update of lastZoom.
     */
    static boolean needsRefresh(float zoom) {
        return zoomChanged(zoom);
    }

    void refresh() {
        redraw();
    }

    void update() {
        redraw();
    }

    boolean shouldRemove(ArrayList<Long> filter, boolean isNumberFilterOn, boolean isLayerFilterOn, boolean activeOnly) {
        return isHidden(filter, isNumberFilterOn, isLayerFilterOn, activeOnly);
    }

    void setVisible(boolean dynamic, float zoom) {
        setDetailLevel(dynamic, zoom);
    }

    void remove() {
        release();
    }
}
