/*
 * Fetches vehicle positions from the main API by route ids and, when the map is zoomed, by the
 * visible bounds. load stores the bounds as fixed-format strings and restarts polling when it has
 * to. start posts one request that repeats every 2.5 seconds and retries 10 seconds after an
 * error. Each successful response syncs server time and hands its body to the callback.
 */
package ua.in.citybus.data;

import com.google.android.gms.maps.model.LatLngBounds;

import io.reactivex.Observable;

import retrofit2.http.POST;
import retrofit2.http.Query;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import ua.in.citybus.model.VehiclePosition;
import ua.in.citybus.util.AppConfig;
import ua.in.citybus.util.Utils;

public class PollingTracker extends Tracker {

    private StopsApi api;
    /**
     * All four fields null means there is no bounds filter.
     */
    private BoundsQuery query = new BoundsQuery(null, null, null, null);
    private ArrayList<Long> routeIds;

    public PollingTracker(TrackerListener callback) {
        super(callback);
        factory = new ApiClientFactory(AppConfig.getApiUrl());
        api = factory.create(StopsApi.class);
    }

    @Override
    public void load(LatLngBounds bounds, boolean zoomed, boolean forceLoad) {
        // boundsChanged is true only when bounds were set before and the map is now zoomed out, so
        // the filter is being removed.
        boolean boundsChanged = query.neLat != null && !zoomed;
        // Zoomed with forceLoad restarts at once with the new bounds. Zoomed without forceLoad
        // only stores them, and the running request keeps its old values until the next start.
        boolean restart = (zoomed && forceLoad) || boundsChanged;
        if (restart) {
            stop();
        }

        // Locale.US keeps a decimal point on any device, and five decimals turn 50.4501234 into
        // 50.45012.
        query.neLat = zoomed ? String.format(Locale.US, "%.5f", bounds.northeast.latitude) : null;
        query.neLng = zoomed ? String.format(Locale.US, "%.5f", bounds.northeast.longitude) : null;
        query.swLat = zoomed ? String.format(Locale.US, "%.5f", bounds.southwest.latitude) : null;
        query.swLng = zoomed ? String.format(Locale.US, "%.5f", bounds.southwest.longitude) : null;

        if (restart) {
            start();
        }
    }

    @Override
    public void setRouteIds(ArrayList<Long> mRouteIds) {
        routeIds = mRouteIds;
    }

    @Override
    public boolean usesBounds() {
        return true;
    }

    @Override
    public void start() {
        if (isRunning()) {
            return;
        }
        super.start();

        // routeIds must be set through setRouteIds before the first start. A request goes out when
        // there are routes or bounds.
        if (routeIds.size() > 0 || query.neLat != null) {
            disposables.add(api.fetchVehicles(routeIds, query.neLat, query.neLng, query.swLat, query.swLng)
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .doOnSubscribe(res -> callback.onFinish())
                    .doOnError(error -> callback.onStart())
                    .retryWhen(flow -> flow.delay(10000L, TimeUnit.MILLISECONDS).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()))
                    .repeatWhen(flow -> flow.delay(2500L, TimeUnit.MILLISECONDS).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()))
                    .subscribe(res -> {
                        if (res.isSuccessful()) {
                            // Only a successful response syncs server time; an HTTP error code
                            // goes to onError and polling continues.
                            Utils.syncServerTime(res);
                            callback.onSuccess(res.body());
                        }
                        else callback.onError(res.code());
                    }, error -> {}));
        }
    }

    private interface StopsApi {

        @POST("update?v=120")
        Observable<retrofit2.Response<List<VehiclePosition>>> fetchVehicles(
                @Query(value="r[]", encoded=true) ArrayList<Long> routes,
                @Query("n") String lat1, @Query("e") String lng1,
                @Query("s") String lat2, @Query("w") String lng2);
    }
}
