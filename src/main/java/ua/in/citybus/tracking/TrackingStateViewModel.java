/*
 * Holds the map screen's shared UI state as LiveData fields that the fragment's binders read and
 * write, such as the selected vehicle, the selected route ids, the latest status code and the
 * status bitmask. As a ViewModel, the state outlives configuration changes, and binders that
 * request it through the same fragment share one instance. Under the first network strategy, it
 * also keeps the app's server time in step by polling the sync endpoint every ten seconds until
 * the model is cleared.
 */
package ua.in.citybus.tracking;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.MutableLiveData;

import androidx.collection.LongSparseArray;

import com.google.android.gms.maps.model.LatLng;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import ua.in.citybus.data.ApiClientFactory;
import ua.in.citybus.data.SyncApi;
import ua.in.citybus.util.AppConfig;
import ua.in.citybus.util.Prefs;
import ua.in.citybus.util.Utils;
import ua.in.citybus.util.ValueLiveData;
import ua.in.citybus.model.BusLayer;
import ua.in.citybus.model.Vehicle;

public class TrackingStateViewModel extends ViewModel {
    public ValueLiveData<Boolean> autoRefresh;
    public ValueLiveData<Boolean> expanded;
    public ValueLiveData<Boolean> errorVisible;
    /**
     * Set by other code; when true, the info panel slides with zero duration instead of 200 ms.
     */
    public boolean skipAnimation = false;

    BusLayer selection = new BusLayer();
    MutableLiveData<LatLng> location = new MutableLiveData<>();
    /**
     * Starts at 0, which the status binder treats as no response yet.
     */
    ValueLiveData<Integer> statusCode = new ValueLiveData<>(0);
    ValueLiveData<ArrayList<Long>> selectedRouteIds = new ValueLiveData<>(new ArrayList<>(0));
    ValueLiveData<LongSparseArray<Integer>> messages = new ValueLiveData<>(new LongSparseArray<>());
    ValueLiveData<Boolean> refreshing = new ValueLiveData<>(false);
    /**
     * A plain Boolean rather than LiveData, read once from the stops preference when the model is
     * built.
     */
    Boolean ready = Prefs.isShowStops();
    ValueLiveData<Boolean> selected = new ValueLiveData<>(false);
    MutableLiveData<Vehicle> selectedVehicle = new MutableLiveData<>();
    /**
     * A bitmask of status flags; the status binder sets and clears its bits and shows an icon for
     * the highest bit set.
     */
    ValueLiveData<Integer> statusBits = new ValueLiveData<>(0);
    private CompositeDisposable disposables = new CompositeDisposable();

    public TrackingStateViewModel() {
        autoRefresh = new ValueLiveData<>(true);
        expanded = new ValueLiveData<>(false);
        errorVisible = new ValueLiveData<>(false);

        if (AppConfig.isNetworkStrategyOne()) {
            fetchRoutes();
        }
    }

    private void fetchRoutes() {
        // Only the constructor calls this method, so one API client is built per model, aimed at
        // the configured API URL.
        SyncApi api = new ApiClientFactory(AppConfig.getApiUrl()).create(SyncApi.class);
        // Fetches server time off the main thread, delivers on the main thread, and repeats every
        // 10 seconds after each completion; an error retries after the same delay.
        disposables.add(
                api.sync()
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .repeatWhen(observable -> observable
                                .delay(10, TimeUnit.SECONDS)
                                .observeOn(AndroidSchedulers.mainThread()))
                        .retryWhen(errors -> errors.delay(10, TimeUnit.SECONDS).observeOn(AndroidSchedulers.mainThread()))
                        .subscribe(
                                Utils::syncServerTime,
                                throwable -> {
                                }
                        )
        );
    }

    @Override
    protected void onCleared() {
        // clear() disposes the sync loop so no request outlives the model, and it leaves the
        // container usable afterwards.
        disposables.clear();
        super.onCleared();
    }
}
