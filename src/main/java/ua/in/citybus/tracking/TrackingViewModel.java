package ua.in.citybus.tracking;

import androidx.lifecycle.ViewModel;

import ua.in.citybus.util.Prefs;
import ua.in.citybus.util.ValueLiveData;

/**
 * Scoped to the activity by TrackingMapFragment, so map type and overlay state survive fragment
 * recreation.
 */
public class TrackingViewModel extends ViewModel {

    public ValueLiveData<Integer> mapType =
            new ValueLiveData<>(Prefs.getMapType());

    /**
     * Holds the traffic overlay flag, and the fragment feeds it to the
     * map's traffic setting.
     */
    public ValueLiveData<Boolean> trafficEnabled =
            new ValueLiveData<>(Prefs.isMapTrafficEnabled());

    public TrackingViewModel() {
        super();
    }
}
