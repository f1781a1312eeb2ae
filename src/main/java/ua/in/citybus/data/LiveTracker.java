/*
 * Polls per-route vehicle feeds from a remotely configured URL and ignores map bounds. setRouteIds
 * turns up to five route ids into feed file names. start sends one request per file, merges the
 * answers with zip and hands the merged vehicles to the callback as VehiclePosition models. It
 * repeats every 2.5 seconds and retries 10 seconds after a failure. The constructor also installs
 * a process-wide RxJava error handler that restarts polling on network exceptions.
 */
package ua.in.citybus.data;

import com.google.android.gms.maps.model.LatLngBounds;

import io.reactivex.Observable;

import okhttp3.Request;

import retrofit2.http.Path;
import retrofit2.http.Query;

import java.net.ConnectException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;

import ua.in.citybus.CityBusApplication;
import ua.in.citybus.model.Route;
import ua.in.citybus.model.VehiclePosition;
import ua.in.citybus.util.RouteCache;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class LiveTracker extends Tracker {

    private static final int MAX_ROUTES = 5;
    private VehiclesApi api;
    /**
     * The shared route cache is used both when naming feed files and when converting vehicles.
     */
    private RouteCache routes = CityBusApplication.getInstance().getRouteCache();
    /**
     * Keys are route ids and values are feed file names; setRouteIds rebuilds it and start reads
     * it.
     */
    private androidx.collection.ArrayMap<Long, String> routeFiles = new androidx.collection.ArrayMap<>();

    public LiveTracker(TrackerListener callback) {
        super(callback);
        factory = new ApiClientFactory(CityBusApplication.getInstance().getRemoteConfig().getString("live_feed_url"));
        // requests are sent without a User-Agent header
        api = factory.create(VehiclesApi.class, chain -> {
            Request request = chain.request();
            Request.Builder builder = request.newBuilder()
                    .method(request.method(), request.body())
                    .removeHeader("User-Agent");
            return chain.proceed(builder.build());
        });

        // restart polling after network failures
        io.reactivex.plugins.RxJavaPlugins.setErrorHandler(e -> {
            if (e instanceof SocketTimeoutException ||
                    e instanceof UnknownHostException ||
                    e instanceof ConnectException ||
                    e instanceof SSLHandshakeException ||
                    e instanceof SSLException) {
                stop();
                start();
            }
        });
    }

    public static int maxRoutes() {
        return MAX_ROUTES;
    }

    /**
     * Bounds play no part, because the feed is chosen by route alone.
     */
    @Override
    public void load(LatLngBounds bounds, boolean zoomed, boolean forceLoad) { }

    @Override
    public void setRouteIds(ArrayList<Long> routeIds) {
        // The old file list is discarded, so a call with an empty list leaves start with nothing
        // to fetch.
        routeFiles.clear();
        int i = 0;
        for (int j=0; j<routeIds.size(); j++) {
            Route route = routes.getRoute(routeIds.get(j));
            // i counts only accepted routes, so unknown routes and those with tracker id 0 or
            // below are skipped without using up one of the five slots.
            if (route != null && route.getTrackerId() > 0 && i < MAX_ROUTES) {
                // Type 2 routes use the trol prefix and all others use bus, and each U+0430
                // character in the name becomes A; a type 2 route named 5 reads trol5.json.
                String file = String.format(route.getType() == 2
                        ? "trol%s.json" : "bus%s.json", route.getName().replace("\u0430", "A"));
                routeFiles.put(route.getId(), file);
                i++;
            }
        }
    }

    @Override
    public boolean usesBounds() {
        return false;
    }

    @Override
    public void start() {
        if (isRunning()) {
            return;
        }
        super.start();

        // With no route files or no api, start only sets the running flag.
        if (routeFiles.size() > 0 && api != null) {
            List<Observable<VehicleList>> requests = new ArrayList<>();
            for (Long id : routeFiles.keySet()) {
                // The time value is taken once here, so every repeat of this chain sends the same
                // timestamp.
                Observable<VehicleList> single = api.fetchVehicles(routeFiles.get(id), System.currentTimeMillis())
                        .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                        .onErrorReturnItem(retrofit2.Response.success(new VehicleList(new ArrayList<>(0))))
                        .flatMap(res -> {
                            VehicleList list = res.body();
                            if (res.isSuccessful() && list != null) {
                                for (VehicleDto v : list.data) {
                                    // Feed rows carry no route, so each vehicle is tagged with the
                                    // route id its request was made for.
                                    v.routeId = id;
                                }
                                return Observable.just(list);
                            }
                            else {
                                return Observable.just(new VehicleList(null));
                            }
                        });
                requests.add(single);
            }

            // fails only when none of the routes returned data
            disposables.add(Observable.zip(requests, objects -> {
                        VehicleList list = new VehicleList(new ArrayList<>());
                        if (objects.length > 0) {
                            int zero = 0;
                            List<VehicleDto> data;
                            for (Object o : objects) {
                                data = ((VehicleList)o).data;
                                if (data == null) {
                                    zero++;
                                    continue;
                                }
                                list.data.addAll(data);
                            }
                            if (zero == objects.length) {
                                throw new Exception();
                            }
                        }
                        return list;
                    })
                            .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                            .doOnSubscribe(res -> callback.onFinish())
                            .doOnError(error -> callback.onStart())
                            .retryWhen(flow -> flow.delay(10000L, TimeUnit.MILLISECONDS).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()))
                            .repeatWhen(flow -> flow.delay(2500L, TimeUnit.MILLISECONDS).observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread()))
                            .subscribe(res -> callback.onSuccess(res.toModels()), error -> {
                                // stop clears the flag and disposables first, so the start that
                                // follows passes its isRunning check.
                                stop();
                                start();
                            }));
        }
    }

    private interface VehiclesApi {
        /**
         * {url} takes the file name from routeFiles, resolved against the live feed base URL, and
         * time is added as a query parameter.
         */
        @retrofit2.http.GET("{url}")
        Observable<retrofit2.Response<VehicleList>> fetchVehicles(
                @Path("url") String route, @Query("time") long timestamp);
    }

    /**
     * data is null for a route whose request failed over HTTP and a list otherwise; the list built
     * in zip is never null, which is what toModels reads.
     */
    private class VehicleList {
        @Expose
        @SerializedName("rows")
        List<VehicleDto> data;

        VehicleList(List<VehicleDto> data) {
            this.data = data;
        }

        /**
         * Each vehicle's index in the merged list is passed as a string, and direction and
         * timestamp are truncated to int, so 271.9 becomes 271.
         */
        List<VehiclePosition> toModels() {
            ArrayList<VehiclePosition> list = new ArrayList<>(data.size());
            for (int i=0; i<data.size(); i++) {
                VehicleDto v = data.get(i);
                Route route = routes.getRoute(v.routeId);
                list.add(new VehiclePosition(v.id, v.carName, v.lat, v.lng, -1, Double.valueOf(v.direction).intValue(),
                        0, Double.valueOf(v.timestamp).intValue(), route.getName(), v.routeId, String.valueOf(i), 0, false));
            }
            return list;
        }
    }

    private class VehicleDto {
        @Expose
        @SerializedName("CarId")
        long id;
        @Expose
        @SerializedName("X")
        double lat;
        @Expose
        @SerializedName("Y")
        double lng;
        @Expose
        @SerializedName("Dir")
        double direction;
        @Expose
        @SerializedName("Timestamp")
        double timestamp;
        @Expose
        @SerializedName("CarName")
        String carName;

        long routeId;
    }

    public static int getMaxRoutes() {
        // Gives the same value as maxRoutes, which is 5.
        return maxRoutes();
    }
}
