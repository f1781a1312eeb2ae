package ua.in.citybus.tracking;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.r;

import b.e.f_2;

import com.google.android.gms.maps.model.LatLng;

import d.b.a.b.b_2;
import d.b.b.a_2;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import ua.in.citybus.network.ApiClientFactory;
import ua.in.citybus.network.ServerTimeService;
import ua.in.citybus.util.AppConfig;
import ua.in.citybus.util.Prefs;
import ua.in.citybus.util.Utils;
import ua.in.citybus.util.ValueLiveData;
import ua.in.citybus.model.BusLayer;
import ua.in.citybus.model.Vehicle;

/**
 * Shared UI state for the tracking screen, held across configuration changes.
 */
public class TrackingStateViewModel extends ViewModel {
    public ValueLiveData<Boolean> autoRefresh;
    public ValueLiveData<Boolean> expanded;
    public ValueLiveData<Boolean> errorVisible;
    public boolean skipAnimation = false;

    BusLayer selection = new BusLayer();
    r<LatLng> location = new r<>();
    ValueLiveData<Integer> statusCode = new ValueLiveData<>(0);
    /**
     * Starts with empty lists rather than null so observers can read sizes safely.
     */
    ValueLiveData<ArrayList<Long>> selectedRouteIds = new ValueLiveData<>(new ArrayList<>(0));
    ValueLiveData<f_2<Integer>> messages = new ValueLiveData<>(new f_2<>());
    ValueLiveData<Boolean> refreshing = new ValueLiveData<>(false);
    Boolean ready = Prefs.isShowStops();
    ValueLiveData<Boolean> selected = new ValueLiveData<>(false);
    r<Vehicle> selectedVehicle = new r<>();
    ValueLiveData<Integer> statusBits = new ValueLiveData<>(0);
    private a_2 disposables = new a_2();

    public TrackingStateViewModel() {
        autoRefresh = new ValueLiveData<>(true);
        expanded = new ValueLiveData<>(false);
        errorVisible = new ValueLiveData<>(false);

        // Server time is only synced under network strategy one, the live tracking mode.
        if (AppConfig.isNetworkStrategyOne()) {
            fetchRoutes();
        }
    }

    private void fetchRoutes() {
        ServerTimeService api = new ApiClientFactory(AppConfig.getApiUrl()).create(ServerTimeService.class);
        // Fetches server time off the main thread, delivers on the main thread, and repeats every
        // 10 seconds after each completion; errors are ignored.
        disposables.b(
                api.getTime()
                        .b(d.b.h.a_2.b())
                        .a(b_2.a())
                        .e(observable -> observable
                                .b(10, TimeUnit.SECONDS)
                                .a(b_2.a()))
                        .a(
                                Utils::syncServerTime,
                                throwable -> {
                                }
                        )
        );
    }

    @Override
    protected void onCleared() {
        // Disposes the time sync so it does not outlive the screen.
        disposables.a();
        super.onCleared();
    }
}
