/*
 * Base for vehicle trackers, holding the listener, an API factory, the subscriptions of the
 * current polling and a running flag. Subclasses call super.start to set the flag and then add
 * their subscriptions to disposables. stop clears the flag and disposes them all, so a later start
 * can begin again. setListener, supportsBounds and setBounds only forward to setCallback,
 * usesBounds and load.
 */
package ua.in.citybus.data;

import com.google.android.gms.maps.model.LatLngBounds;

import io.reactivex.disposables.CompositeDisposable;

import java.util.ArrayList;
import java.util.List;

import ua.in.citybus.model.VehiclePosition;

public abstract class Tracker {

    TrackerListener callback;
    ApiClientFactory factory;
    CompositeDisposable disposables = new CompositeDisposable();

    /**
     * Only start sets it and only stop clears it; subclasses check it so they do not start a
     * second poll.
     */
    private boolean running = false;

    Tracker(TrackerListener callback) {
        this.callback = callback;
    }

    public abstract void load(LatLngBounds bounds, boolean zoomed, boolean forceLoad);
    public abstract void setRouteIds(ArrayList<Long> mRouteIds);
    public abstract boolean usesBounds();

    public void setCallback(TrackerListener callback) {
        this.callback = callback;
    }

    public boolean isRunning() {
        return running;
    }

    public void start() {
        running = true;
    }

    public void stop() {
        // The flag is cleared before disposables.clear() runs.
        running = false;
        // CompositeDisposable.clear disposes every held subscription but keeps the container
        // usable, so start can add new ones afterwards.
        disposables.clear();
    }

    /**
     * Coordinates are kept as preformatted strings so they pass straight into query parameters,
     * and null fields mean no bounds.
     */
    static class BoundsQuery {
        String neLat, neLng, swLat, swLng;

        BoundsQuery(String neLat, String neLng, String swLat, String swLng) {
            this.neLat = neLat;
            this.neLng = neLng;
            this.swLat = swLat;
            this.swLng = swLng;
        }
    }

    public interface TrackerListener {
        void onStart();
        void onSuccess(List<VehiclePosition> list);
        void onFinish();
        void onError(int code);
    }

    public void setListener(TrackerListener callback) {
        setCallback(callback);
    }

    public boolean supportsBounds() {
        return usesBounds();
    }

    public void setBounds(LatLngBounds bounds, boolean zoomed, boolean forceLoad) {
        load(bounds, zoomed, forceLoad);
    }
}
