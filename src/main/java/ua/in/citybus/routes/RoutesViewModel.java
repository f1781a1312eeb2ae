/*
 * Holds the state of the route selection dialog and survives configuration changes. On
 * construction it reads the vehicle types from resources and loads the routes grouped by type from
 * the database. It then starts polling a status endpoint and writes the returned counts into those
 * same Route objects, publishing the map through counts. The selection lives in selectedIds,
 * seeded from Prefs and replaced by EventBus events. onCleared unregisters from the bus, saves the
 * last page index and stops polling.
 */
package ua.in.citybus.routes;

import android.util.SparseArray;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

import retrofit2.http.POST;
import retrofit2.Response;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import ua.in.citybus.CityBusApplication;
import ua.in.citybus.data.ApiClientFactory;
import ua.in.citybus.c.IdsHolder;
import ua.in.citybus.util.AppConfig;
import ua.in.citybus.util.Prefs;
import ua.in.citybus.util.Utils;
import ua.in.citybus.util.ValueLiveData;
import ua.in.citybus.model.Route;
import ua.in.citybus.sumy.R;

public class RoutesViewModel extends ViewModel {

    // ui state
    public final ValueLiveData<ArrayList<Long>> selectedIds =
            new ValueLiveData<>(Prefs.getSelectedRouteIds());
    public MutableLiveData<HashMap<Long, Integer>> counts = new MutableLiveData<>();
    /**
     * This is a pager page index, not a vehicle type value. getSelectedVehicleType converts it.
     */
    public int selectedVehicleType = Prefs.getLatestRouteTypeIndex();
    public final List<Integer> vehicleTypes;

    /**
     * Keyed by vehicle type value. getRoutes hands out these very lists, so setCount in the poll
     * changes the objects the adapters draw.
     */
    private final SparseArray<List<Route>> routesByType;

    private CompositeDisposable disposable = new CompositeDisposable();

    public RoutesViewModel() {
        // Registration lets onRoutesSelectedChangedEvent receive IdsHolder posts. onCleared undoes
        // it.
        EventBus.getDefault().register(this);

        vehicleTypes = Utils.toIntegerList(
                CityBusApplication.getInstance().getResources()
                        .getIntArray(R.array.routes_vehicle_types));

        routesByType = CityBusApplication.getInstance().getDatabase()
                .getRoutesByType(null, vehicleTypes);

        // Each response completes the call, and repeatWhen then waits 2500 ms and resubscribes.
        // This polls about every 2.5 s until onCleared clears the disposable. Results are handled
        // on the main thread.
        disposable.add(new ApiClientFactory(AppConfig.getApiUrl()).create(StatusApi.class).fetchStatus()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .repeatWhen(events -> events.delay(2500L, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread()))
                // A network error retries after the same delay instead of ending the polling.
                .retryWhen(errors -> errors.delay(2500L, TimeUnit.MILLISECONDS).observeOn(AndroidSchedulers.mainThread()))
                .subscribe(response -> {
                    if (!response.isSuccessful()) {
                        return;
                    }
                    Utils.syncServerTime(response);
                    HashMap<Long, Integer> counts = response.body();
                    // An empty or missing body changes nothing. Routes absent from a non-empty map
                    // keep their previous count.
                    if (counts != null && !counts.isEmpty()) {
                        for (int i = 0; i < routesByType.size(); i++) {
                            for (Route route : routesByType.valueAt(i)) {
                                Long id = route.getId();
                                if (counts.containsKey(id)) {
                                    route.setCount(counts.get(id));
                                }
                            }
                        }
                        // Published only after the counts are written into the routes, so
                        // observers that redraw rows see the new values.
                        this.counts.setValue(counts);
                    }
                }, error -> {
                }));
    }

    /**
     * SparseArray.get returns null for a type with no entry.
     */
    public List<Route> getRoutes(int vehicleType) {
        return routesByType.get(vehicleType);
    }

    @Override
    protected void onCleared() {
        EventBus.getDefault().unregister(this);

        // Saves the page index so the next dialog opens on the same tab.
        Prefs.setLatestRouteTypeIndex(selectedVehicleType);

        disposable.clear();

        super.onCleared();
    }

    /**
     * Throws if the saved page index is not within vehicleTypes.
     */
    public Integer getSelectedVehicleType() {
        return vehicleTypes.get(selectedVehicleType);
    }

    @Subscribe
    public void onRoutesSelectedChangedEvent(IdsHolder e) {
        // The ids are copied into a new list before being published, rather than keeping the
        // event's list.
        selectedIds.setValue(new ArrayList<>(e.getIds()));
    }

    private interface StatusApi {
        @POST("update/status/?v=120")
        Observable<Response<HashMap<Long, Integer>>> fetchStatus();
    }
}
