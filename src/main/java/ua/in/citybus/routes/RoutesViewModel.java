package ua.in.citybus.routes;

import android.util.SparseArray;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import d.b.i_2;

import h.c.l;
import retrofit2.Response;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import ua.in.citybus.CityBusApplication;
import ua.in.citybus.api.ApiClientFactory;
import ua.in.citybus.c.IdsHolder;
import ua.in.citybus.util.AppConfig;
import ua.in.citybus.util.Prefs;
import ua.in.citybus.util.Utils;
import ua.in.citybus.util.ValueLiveData;
import ua.in.citybus.model.Route;
import ua.in.citybus.sumy.R;

/**
 * Shared state for the route picker: selection, chosen page, routes grouped by type and live
 * counts from the server.
 */
public class RoutesViewModel extends ViewModel {

    // ui state
    public final ValueLiveData<ArrayList<Long>> selectedIds =
            new ValueLiveData<>(Prefs.getSelectedRouteIds());
    public MutableLiveData<HashMap<Long, Integer>> counts = new MutableLiveData<>();
    /**
     * An index into vehicleTypes, not a type value; it is written back to prefs in onCleared.
     */
    public int selectedVehicleType = Prefs.getLatestRouteTypeIndex();
    public final List<Integer> vehicleTypes;

    private final SparseArray<List<Route>> routesByType;

    private CompositeDisposable disposable = new CompositeDisposable();

    public RoutesViewModel() {
        // Registered for selection events here and unregistered in onCleared.
        EventBus.getDefault().c(this);

        vehicleTypes = Utils.toIntegerList(
                CityBusApplication.getInstance().getResources()
                        .getIntArray(R.array.routes_vehicle_types));

        // Routes are loaded synchronously from the database once per view model.
        routesByType = CityBusApplication.getInstance().getDatabase()
                .getRoutesByType(null, vehicleTypes);

        disposable.b(new ApiClientFactory(AppConfig.getApiUrl()).createPublic(StatusApi.class).fetchStatus()
                .b(d.b.h.a_2.b())
                .a(AndroidSchedulers.mainThread())
                .e(events -> events.b(2500L, TimeUnit.MILLISECONDS).a(AndroidSchedulers.mainThread()))
                .a(response -> {
                    // Failed responses are skipped and the repeat continues; errors are dropped in
                    // the empty handler below.
                    if (!response.isSuccessful()) {
                        return;
                    }
                    Utils.syncServerTime(response);
                    HashMap<Long, Integer> counts = response.body();
                    // An empty or null body leaves the existing counts in place and posts no
                    // update.
                    if (counts != null && !counts.isEmpty()) {
                        for (int i = 0; i < routesByType.size(); i++) {
                            for (Route route : routesByType.valueAt(i)) {
                                Long id = route.getId();
                                if (counts.containsKey(id)) {
                                    // Counts are written into the shared Route objects, so
                                    // adapters see them on their next bind.
                                    route.setCount(counts.get(id));
                                }
                            }
                        }
                        this.counts.a(counts);
                    }
                }, error -> {
                }));
    }

    public List<Route> getRoutes(int vehicleType) {
        return routesByType.get(vehicleType);
    }

    @Override
    protected void onCleared() {
        EventBus.getDefault().d(this);

        Prefs.setLatestRouteTypeIndex(selectedVehicleType);

        // Disposing stops the repeating status requests once the view model is gone.
        disposable.a();

        super.onCleared();
    }

    /**
     * Maps the stored page index to its vehicle type value.
     */
    public Integer getSelectedVehicleType() {
        return vehicleTypes.get(selectedVehicleType);
    }

    @Subscribe
    public void onRoutesSelectedChangedEvent(IdsHolder e) {
        selectedIds.a(e.getIds());
    }

    private interface StatusApi {
        @l("update/status/?v=120")
        i_2<Response<HashMap<Long, Integer>>> fetchStatus();
    }
}
