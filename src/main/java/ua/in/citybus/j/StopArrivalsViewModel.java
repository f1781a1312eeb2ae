package ua.in.citybus.j;

import androidx.lifecycle.r;
import androidx.lifecycle.z;

import b.e.b_2;
import b.e.f_2;

import d.b.d.d_2;
import d.b.i_2;

import h.c.l;
import h.c.q;
import h.v;

import java.util.List;
import java.util.concurrent.TimeUnit;

import ua.in.citybus.CityBusApplication;
import ua.in.citybus.f.ApiClientFactory;
import ua.in.citybus.util.AppConfig;
import ua.in.citybus.util.Utils;
import ua.in.citybus.util.ValueLiveData;
import ua.in.citybus.model.Route;
import ua.in.citybus.model.RouteInfo;
import ua.in.citybus.model.Stop;
import ua.in.citybus.model.Vehicle;
import ua.in.citybus.model.VehiclePosition;

/**
 * Polls vehicle positions for the routes of one stop and keeps the vehicles that have a known
 * position on that stop's route.
 */
public class StopArrivalsViewModel extends z {
    private boolean loading = false;

    // транспорт по идентификатору
    private b_2<Long, Vehicle> arrivals = new b_2<>();
    // данные остановки на маршруте по идентификатору маршрута
    private f_2<RouteInfo> routeStops = new f_2<>();
    private r<Stop> stopLiveData = new r<>();

    // 0 - нет загрузки, 1 - загрузка, 200 - данные получены, 400 - неуспешный ответ, 500 - ошибка
    public ValueLiveData<Integer> status = new ValueLiveData<>(0);
    private final UpdateApi api;
    private List<Long> stopIds;
    private d.b.b.a_2 disposables = new d.b.b.a_2();

    public StopArrivalsViewModel() {
        api = new ApiClientFactory(AppConfig.getApiUrl()).create(UpdateApi.class);
    }

    private void updateRouteArrivals(long stopId) {
        // Rebuilt from scratch for each stop. Only routes whose direction 1 or, failing that,
        // direction 2 contains the stop get an entry.
        routeStops.b();

        for (int i = 0; i < stopIds.size(); i++) {
            Route route = CityBusApplication.getInstance().getRouteRepository().getRoute(stopIds.get(i));
            if (route == null) continue;

            RouteInfo routeInfo = route.getDirection((byte) 1).findStop(stopId);
            if (routeInfo == null)
                routeInfo = route.getDirection((byte) 2).findStop(stopId);

            if (routeInfo != null)
                routeStops.c(route.getId(), routeInfo);
        }
    }

    private void applyUpdates(List<VehiclePosition> positions) {
        long now = Utils.getServerTime();
        for (int i = 0; i < positions.size(); i++) {
            VehiclePosition position = positions.get(i);
            long vehicleId = position.getVehicleId();
            // A non-negative index means this vehicle is already tracked.
            boolean arrivalPredicted = arrivals.a(vehicleId) >= 0;
            // данные по транспорту хранятся 220 секунд (3 мин 40 секунд)
            if (position.getTimestamp() != 0
                    && now - position.getTimestamp() >= 220 * 1000) {
                if (arrivalPredicted)
                    arrivals.remove(vehicleId);
            } else {
                // Vehicles on routes that do not serve this stop are never added, so they are
                // skipped on every poll.
                if (!arrivalPredicted) {
                    // устанавливаем дату обновления позиции на случай, если её нет
                    if (position.getTimestamp() == 0)
                        position.setTimestamp(now - 5000);

                    Route route = CityBusApplication.getInstance().getRouteRepository().getRoute(position.getRouteId());
                    if (route != null) {
                        // добавляем, только если есть информация об остановке на маршруте
                        RouteInfo routeInfo = routeStops.b(route.getId());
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
                    vehicle.predictStop(position);
                    vehicle.update(position);
                }
            }
        }
    }

    public void setStop(Stop stop) {
        // This compares by reference: the same Stop object does nothing, while an equal but
        // different object reloads.
        if (stop != stopLiveData.getValue()) {
            cancelLoading();
            stopLiveData.a(stop);
            stopIds = stop.getRouteIds();
            arrivals.clear();
            updateRouteArrivals(stop.getId());
            refresh();
        }
    }

    @Override
    protected void c() {
        cancelLoading();
        super.c();
    }

    public b_2<Long, Vehicle> getArrivals() {
        return arrivals;
    }

    f_2<RouteInfo> getRouteStops() {
        return routeStops;
    }

    public boolean isLoading() {
        return loading;
    }

    public void refresh() {
        // The flag blocks a second concurrent chain. It is set before subscribing and is cleared
        // on success, on error, or by cancelLoading.
        if (loading) return;

        loading = true;
        // With no route ids, loading stays true until cancelLoading, so later refresh calls do
        // nothing.
        if (stopIds.size() > 0) {
            disposables.b(api.fetchUpdates(stopIds)
                    .b(d.b.h.a_2.b())
                    .a(d.b.a.b.b_2.a())
                    .b(disposable -> {
                        status.a(1);
                        loading = true;
                    })
                    .a((d_2<Throwable>) throwable -> {
                        status.a(500);
                        loading = false;
                    })
                    .d(attempts -> attempts.b(10000, TimeUnit.MILLISECONDS)
                            .a(d.b.a.b.b_2.a()))
                    .e(attempts -> attempts.b(2500, TimeUnit.MILLISECONDS)
                            .a(d.b.a.b.b_2.a()))
                    .c(response -> {
                        if (response.d()) {
                            Utils.syncServerTime(response);
                            applyUpdates(response.a());
                            status.a(200);
                        } else {
                            status.a(400);
                        }
                        loading = false;
                    }));
        }
    }

    public void cancelLoading() {
        loading = false;
        // Clearing the composite drops both the running request and the repeat loop.
        disposables.a();
    }

    private interface UpdateApi {
        @l("update?v=120")
        i_2<v<List<VehiclePosition>>> fetchUpdates(
                @q(value = "r[]", encoded = true) List<Long> stopIds);
    }
}
