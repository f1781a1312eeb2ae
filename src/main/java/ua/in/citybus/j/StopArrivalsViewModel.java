/*
 * Keeps the set of vehicles heading to one selected stop and polls the server for their positions.
 * setStop resets the state, fills routeStops with the stop's RouteInfo for each route (direction 1
 * first, then direction 2) and calls refresh. refresh subscribes to fetchUpdates with the stop's
 * route id list, repeating 10 s after each response and retrying 2.5 s after an error. Each
 * successful response goes through applyUpdates on the main thread, which adds, updates or drops
 * entries in arrivals, while status reports progress to observers. The loading flag and the
 * composite disposable are shared by refresh and cancelLoading, and setStop must run before
 * refresh because refresh reads stopIds.
 */
package ua.in.citybus.j;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import androidx.collection.ArrayMap;
import androidx.collection.LongSparseArray;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import retrofit2.Response;
import retrofit2.http.GET;
import retrofit2.http.Query;

import java.util.List;
import java.util.concurrent.TimeUnit;

import ua.in.citybus.CityBusApplication;
import ua.in.citybus.data.ApiClientFactory;
import ua.in.citybus.util.AppConfig;
import ua.in.citybus.util.Utils;
import ua.in.citybus.util.ValueLiveData;
import ua.in.citybus.model.Route;
import ua.in.citybus.model.RouteInfo;
import ua.in.citybus.model.Stop;
import ua.in.citybus.model.Vehicle;
import ua.in.citybus.model.VehiclePosition;

public class StopArrivalsViewModel extends ViewModel {
    /**
     * Stops refresh from starting a second subscription; it is set when polling starts and cleared
     * after each response or error, or by cancelLoading.
     */
    private boolean loading = false;

    // транспорт по идентификатору
    private ArrayMap<Long, Vehicle> arrivals = new ArrayMap<>();
    // данные остановки на маршруте по идентификатору маршрута
    private LongSparseArray<RouteInfo> routeStops = new LongSparseArray<>();
    private MutableLiveData<Stop> stopLiveData = new MutableLiveData<>();

    // 0 - нет загрузки, 1 - загрузка, 200 - данные получены, 400 - неуспешный ответ, 500 - ошибка
    public ValueLiveData<Integer> status = new ValueLiveData<>(0);
    /**
     * Retrofit service, built once per view model against the configured API URL.
     */
    private final UpdateApi api;
    /**
     * Route ids of the current stop, set by setStop; they stay null until then, so refresh and
     * updateRouteArrivals need setStop to run first.
     */
    private List<Long> stopIds;
    /**
     * Holds the polling subscription so that cancelLoading and onCleared can dispose it.
     */
    private CompositeDisposable disposables = new CompositeDisposable();

    public StopArrivalsViewModel() {
        api = new ApiClientFactory(AppConfig.getApiUrl()).create(UpdateApi.class);
    }

    /**
     * For each route id, looks the route up in the repository and keeps the stop's RouteInfo,
     * taking direction 1 first and direction 2 otherwise; routes missing from the repository or
     * not passing this stop get no entry.
     */
    private void updateRouteArrivals(long stopId) {
        routeStops.clear();

        for (int i = 0; i < stopIds.size(); i++) {
            Route route = CityBusApplication.getInstance().getRouteRepository().getRoute(stopIds.get(i));
            if (route == null) continue;

            RouteInfo routeInfo = route.getStopsByDirection((byte) 1).get(stopId);
            if (routeInfo == null)
                routeInfo = route.getStopsByDirection((byte) 2).get(stopId);

            if (routeInfo != null)
                routeStops.put(route.getId(), routeInfo);
        }
    }

    /**
     * Merges one batch of positions into arrivals using server time: tracked vehicles are updated,
     * untracked ones are added only if their route has an entry in routeStops, and a position 220
     * s old or older removes its vehicle.
     */
    private void applyUpdates(List<VehiclePosition> positions) {
        long now = Utils.getServerTime();
        for (int i = 0; i < positions.size(); i++) {
            VehiclePosition position = positions.get(i);
            long vehicleId = position.getVehicleId();
            boolean arrivalPredicted = arrivals.indexOfKey(vehicleId) >= 0;
            // данные по транспорту хранятся 220 секунд (3 мин 40 секунд)
            if (position.getTimestamp() != 0
                    && now - position.getTimestamp() >= 220 * 1000) {
                // Stale branch, reached only with a non-zero timestamp: now = 1 000 000 ms and
                // timestamp = 780 000 ms give exactly 220 000 ms, so a tracked vehicle is removed
                // and an untracked one is ignored.
                if (arrivalPredicted)
                    arrivals.remove(vehicleId);
            } else {
                // Untracked vehicle with a fresh or zero timestamp; a zero timestamp is backdated
                // to 5 s before server time before the Vehicle is built.
                if (!arrivalPredicted) {
                    // устанавливаем дату обновления позиции на случай, если её нет
                    if (position.getTimestamp() == 0)
                        position.setTimestamp(now - 5000);

                    Route route = CityBusApplication.getInstance().getRouteRepository().getRoute(position.getRouteId());
                    if (route != null) {
                        // добавляем, только если есть информация об остановке на маршруте
                        RouteInfo routeInfo = routeStops.get(route.getId());
                        if (routeInfo != null) {
                            Vehicle vehicle = new Vehicle(position);
                            vehicle.setRoute(route);
                            vehicle.predictStop(position);
                            arrivals.put(vehicleId, vehicle);
                        }
                    }
                } else {
                    // если информация присутствует - обновляем данные
                    Vehicle vehicle = arrivals.get(vehicleId);
                    // The vehicle is present because only non-null Vehicles are put into arrivals.
                    vehicle.predictStop(position);
                    vehicle.update(position);
                }
            }
        }
    }

    /**
     * Only a different Stop instance, compared by reference, resets state; the old poll is
     * disposed before arrivals is cleared, and routeStops is rebuilt before refresh so that
     * applyUpdates can match routes.
     */
    public void setStop(Stop stop) {
        if (stop != stopLiveData.getValue()) {
            cancelLoading();
            stopLiveData.setValue(stop);
            stopIds = stop.getRouteIds();
            arrivals.clear();
            updateRouteArrivals(stop.getId());
            refresh();
        }
    }

    @Override
    protected void onCleared() {
        // Disposes the polling subscription when the view model is destroyed.
        cancelLoading();
        super.onCleared();
    }

    /**
     * Returns the map itself, so callers see later changes made by applyUpdates.
     */
    public ArrayMap<Long, Vehicle> getArrivals() {
        return arrivals;
    }

    LongSparseArray<RouteInfo> getRouteStops() {
        return routeStops;
    }

    public boolean isLoading() {
        return loading;
    }

    /**
     * Starts the polling chain unless one is already running.
     */
    public void refresh() {
        if (loading) return;

        loading = true;
        if (stopIds.size() > 0) {
            // Results are observed on the main thread, so status, loading and arrivals change only
            // there; doOnError sets 500 before each 2.5 s retry, and repeatWhen resubscribes 10 s
            // after each completed request.
            disposables.add(api.fetchUpdates(stopIds)
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnSubscribe(disposable -> {
                        status.setValue(1);
                        loading = true;
                    })
                    .doOnError(throwable -> {
                        status.setValue(500);
                        loading = false;
                    })
                    .repeatWhen(attempts -> attempts.delay(10000, TimeUnit.MILLISECONDS)
                            .observeOn(AndroidSchedulers.mainThread()))
                    .retryWhen(attempts -> attempts.delay(2500, TimeUnit.MILLISECONDS)
                            .observeOn(AndroidSchedulers.mainThread()))
                    .subscribe(response -> {
                        // Non-2xx responses set 400 and leave arrivals unchanged; on success,
                        // server time is synced before applyUpdates reads it.
                        if (response.isSuccessful()) {
                            Utils.syncServerTime(response);
                            applyUpdates(response.body());
                            status.setValue(200);
                        } else {
                            status.setValue(400);
                        }
                        loading = false;
                    }));
        }
    }

    /**
     * clear, unlike dispose, keeps the CompositeDisposable usable, so a later refresh can add a
     * new subscription to it.
     */
    public void cancelLoading() {
        loading = false;
        disposables.clear();
    }

    public void reset() {
        cancelLoading();
    }

    public void load() {
        refresh();
    }

    /**
     * Each call sends the route ids as repeated r[] query parameters.
     */
    private interface UpdateApi {
        @GET("update?v=120")
        Observable<Response<List<VehiclePosition>>> fetchUpdates(
                @Query(value = "r[]", encoded = true) List<Long> stopIds);
    }
}
