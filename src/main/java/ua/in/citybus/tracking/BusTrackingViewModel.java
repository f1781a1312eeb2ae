/*
 * Owns the vehicle-position tracker for the map and reports its progress over EventBus as
 * ItemsHolder codes. It keeps two lazily created trackers, a live one and a polling one, and
 * `suspended` records which one is current. It starts equal to `streaming`, so the live tracker is
 * current when streaming is configured, and each swap in restartTracking flips it. Route
 * selections and viewport changes arrive as EventBus events and may trigger a swap, as can some
 * tracker errors. Each tracker callback becomes one posted ItemsHolder.
 */
package ua.in.citybus.tracking;

import androidx.lifecycle.ViewModel;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import ua.in.citybus.c.IdsHolder;
import ua.in.citybus.c.ItemsHolder;
import ua.in.citybus.c.ViewportState;
import ua.in.citybus.data.LiveTracker;
import ua.in.citybus.data.PollingTracker;
import ua.in.citybus.data.Tracker;
import ua.in.citybus.util.AppConfig;
import ua.in.citybus.model.VehiclePosition;

public class BusTrackingViewModel extends ViewModel implements Tracker.TrackerListener {
    private Tracker tracker;
    private Tracker liveTracker;
    private Tracker pollingTracker;
    private ArrayList<Long> selectedRouteIds;
    private boolean streaming = AppConfig.isNetworkStrategyOne();
    private boolean suspended = streaming;
    private boolean inBounds;

    public BusTrackingViewModel() {
        // The tracker chosen here was constructed with this model as its listener, so no
        // setListener call is needed yet.
        tracker = suspended ? liveTracker() : pollingTracker();
        EventBus.getDefault().register(this);
    }

    private Tracker pollingTracker() {
        if (pollingTracker == null) {
            pollingTracker = new PollingTracker(this);
        }

        return pollingTracker;
    }

    private Tracker liveTracker() {
        if (liveTracker == null) {
            liveTracker = new LiveTracker(this);
        }

        return liveTracker;
    }

    private void restartTracking() {
        tracker.stop();

        // Switch between the live and the polling tracker when allowed
        if (AppConfig.isSmartViewEnabled()) {
            // Detaching the old tracker first keeps its late callbacks from reaching this model
            // after the swap.
            tracker.setListener(null);
            tracker = suspended ? pollingTracker() : liveTracker();
            suspended = !suspended;
            tracker.setListener(this);
        }

        // The current selection is handed over on every restart, because a swapped-in tracker may
        // not have the latest route ids.
        tracker.setRouteIds(selectedRouteIds);
        tracker.start();
    }

    @Override
    public void onStart() {
        EventBus.getDefault().post(new ItemsHolder(408));
    }

    @Override
    public void onSuccess(List<VehiclePosition> vehicles) {
        // A null or empty list is posted as 204 without vehicles; only a non-empty list goes out
        // as 200 with them.
        boolean success = vehicles != null && vehicles.size() != 0;
        ItemsHolder itemsHolder = success ? new ItemsHolder(200, vehicles) : new ItemsHolder(204);
        EventBus.getDefault().post(itemsHolder);
    }

    @Override
    public void onFinish() {
        EventBus.getDefault().post(new ItemsHolder(1));
    }

    @Override
    protected void onCleared() {
        EventBus.getDefault().unregister(this);
        tracker.stop();
        tracker.setListener(null);
        super.onCleared();
    }

    void start() {
        tracker.start();
    }

    void stop() {
        tracker.stop();
    }

    @Subscribe
    public void onBoundsChangedEvent(ViewportState viewportState) {
        inBounds = viewportState.getCompact();
        // Restart when the compact viewport needs a tracker that supports bounds, or when the view
        // is not compact, streaming is on, polling is current and the selection fits within the
        // live tracker's route limit.
        boolean needBounded = inBounds && !tracker.supportsBounds();
        boolean needLive = !inBounds && streaming && !suspended && selectedRouteIds.size() <= LiveTracker.getMaxRoutes();

        if (needBounded || needLive) {
            restartTracking();
        }

        // Bounds go to whichever tracker is current after any restart.
        tracker.setBounds(viewportState.getBounds(), inBounds, viewportState.getSmooth());
    }

    @Override
    public void onError(int errorCode) {
        // While the live tracker is current, every error is reported as 424 with no swap;
        // otherwise 424 passes through, codes below 400 post 302 and swap trackers, and all other
        // codes post 503.
        if (suspended) {
            EventBus.getDefault().post(new ItemsHolder(424));
        } else if (errorCode == 424) {
            EventBus.getDefault().post(new ItemsHolder(424));
        } else if (errorCode < 400) {
            EventBus.getDefault().post(new ItemsHolder(302));
            restartTracking();
        } else {
            EventBus.getDefault().post(new ItemsHolder(503));
        }
    }

    @Subscribe(sticky = true)
    public void onRoutesSelectedChangedEvent(IdsHolder event) {
        selectedRouteIds = event.getIds();

        // Stopping first means both branches below restart the tracker with the new ids.
        tracker.stop();

        boolean tooMuch = selectedRouteIds.size() > LiveTracker.getMaxRoutes();

        // Swap when the live tracker is current but the selection exceeds its limit, or when
        // polling is current, streaming is on, the view is not compact and the selection fits;
        // e.g. with a limit of 10, choosing 12 routes while live moves to polling. Without smart
        // view, restartTracking keeps the same tracker and only restarts it.
        if (suspended && tooMuch || streaming && !suspended && !inBounds && !tooMuch) {
            restartTracking();
        } else {
            tracker.setRouteIds(selectedRouteIds);
            tracker.start();
        }
    }
}
