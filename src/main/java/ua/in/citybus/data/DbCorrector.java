/*
 * Refreshes the local transit database from the server in two ways. correctRouteCounts fetches a
 * route-id to tracker-id map and rewrites routes whose tracker id differs, and applyUpgrade
 * fetches a payload of routes and stops to save or delete. Both share the inProgress flag, so
 * while either request runs, any further call to either method returns at once. After saving, each
 * narrows the selected routes in the route cache, stores the new mapping or version in Prefs and
 * logs an analytics event.
 */
package ua.in.citybus.data;

import android.annotation.SuppressLint;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

import io.reactivex.Observable;

import retrofit2.http.Query;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import ua.in.citybus.CityBusApplication;
import ua.in.citybus.model.Route;
import ua.in.citybus.model.Stop;
import ua.in.citybus.util.AppConfig;
import ua.in.citybus.util.Prefs;
import ua.in.citybus.util.TransitDatabase;
import com.google.gson.annotations.Expose;

public class DbCorrector {

    private boolean inProgress;

    @SuppressLint("CheckResult")
    public void correctRouteCounts(long dbMapping) {
        // A call made while another request runs is dropped, not queued.
        if (inProgress) {
            return;
        }

        String baseUrl = AppConfig.getApiUrl();
        MappingApi apiClient = new ApiClientFactory(baseUrl).create(MappingApi.class);
        inProgress = true;
        apiClient.fetchMapping().subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(res -> {
                    if (res.isSuccessful()) {
                        // Keys are route ids and values are tracker ids.
                        HashMap<Long, Integer> map = res.body();
                        if (map != null) {
                            ArrayList<Long> changedRoutes = new ArrayList<>(map.keySet());
                            TransitDatabase db = CityBusApplication.getInstance().getDatabase();
                            // Only routes stored locally come back, so map entries with no local
                            // route are ignored.
                            List<Route> routes = db.findRoutes(changedRoutes, (Set) null);
                            List<Long> validRoutes = new ArrayList<>();
                            for (Route route : routes) {
                                int trackerId = map.get(route.getId());
                                // Example: local route 7 with tracker id 3 and a map entry from 7
                                // to 5 gets tracker id 5 and is listed; an entry from 7 to 3
                                // leaves it unlisted.
                                if (route.getTrackerId() != trackerId) {
                                    route.setTrackerId(trackerId);
                                    validRoutes.add(route.getId());
                                }
                            }
                            // Every found route is saved, whether or not it changed.
                            db.saveRoutes(routes);
                            CityBusApplication.getInstance().getRouteCache().retainSelectedRoutes(validRoutes);
                            // The mapping is stored only when a body arrived, so a failed or empty
                            // response leaves the stored mapping unchanged.
                            Prefs.setDbMapping(dbMapping);

                            Bundle params = new Bundle();
                            params.putLong("value", dbMapping);
                            FirebaseAnalytics.getInstance(CityBusApplication.getInstance()).logEvent("db_correction", params);
                        }
                    }
                    // Cleared on every non-error outcome, including an HTTP failure or a missing
                    // body.
                    inProgress = false;
                }, throwable -> inProgress = false);
    }

    @SuppressLint("CheckResult")
    public void applyUpgrade(long currentVersion, long upgradeVersion, ResultListener listener) {
        // When a call is dropped here, its listener is never called.
        if (inProgress) {
            return;
        }

        String baseUrl = AppConfig.getApiUrl();
        MappingApi apiClient = new ApiClientFactory(baseUrl).create(MappingApi.class);
        inProgress = true;
        // the upgrade request is sent after a 10 second delay
        Observable.timer(10L, TimeUnit.SECONDS)
                .flatMap(tick -> apiClient.fetchUpgrade(currentVersion, upgradeVersion))
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(res -> {
                    // The else branch reports false both for an HTTP failure and for a successful
                    // response with no body.
                    if (res.isSuccessful() && res.body() != null) {
                        SyncPayload payload = res.body();
                        if (payload != null) {
                            TransitDatabase db = CityBusApplication.getInstance().getDatabase();
                            // Deletions run first, then the saves, and the listener hears true
                            // before the route cache and Prefs are updated.
                            db.removeRoutesByIds(payload.routesDelete);
                            db.removeStopsByIds(payload.stopsDelete);
                            db.saveRoutes(payload.routes);
                            db.saveStops(payload.stops);
                            listener.onResult(true);

                            // The retained list joins the deleted ids with the id of every route
                            // in the payload; for example, deletes [4] and routes 7 and 9 give [4,
                            // 7, 9].
                            List<Long> validRoutes = payload.routesDelete == null ? new ArrayList<>()
                                    : new ArrayList<>(payload.routesDelete);
                            if (payload.routes != null) {
                                for (Route route : payload.routes) {
                                    validRoutes.add(route.getId());
                                }
                            }
                            CityBusApplication.getInstance().getRouteCache().retainSelectedRoutes(validRoutes);
                            Prefs.setDbVersion(upgradeVersion);
                            // Both the version and the mapping stamp take the upgrade version.
                            Prefs.setDbMapping(upgradeVersion);

                            Bundle params = new Bundle();
                            params.putLong("value", upgradeVersion);
                            FirebaseAnalytics.getInstance(CityBusApplication.getInstance()).logEvent("db_update", params);
                        }
                    }
                    else listener.onResult(false);
                    inProgress = false;
                }, throwable -> {
                    listener.onResult(false);
                    inProgress = false;
                });
    }

    public interface ResultListener {
        void onResult(boolean result);
    }

    interface MappingApi {

        @retrofit2.http.GET("mapping?v=120")
        Observable<retrofit2.Response<HashMap<Long, Integer>>> fetchMapping();

        @retrofit2.http.GET("upgrade?v=120")
        Observable<retrofit2.Response<SyncPayload>> fetchUpgrade(
                @Query("current") long current, @Query("upgrade") long upgrade);
    }

    private static class SyncPayload {
        @Expose
        List<Route> routes;
        @Expose
        List<Stop> stops;
        @Expose
        List<Long> routesDelete;
        @Expose
        List<Long> stopsDelete;
    }
}
