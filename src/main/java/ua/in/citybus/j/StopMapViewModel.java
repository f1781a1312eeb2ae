/*
 * Holds map state for a stop screen across configuration changes: the selected stop, a zoom level
 * starting at 5 and the camera position read from saved preferences.
 */
package ua.in.citybus.j;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.google.android.gms.maps.model.CameraPosition;

import ua.in.citybus.util.Prefs;
import ua.in.citybus.util.ValueLiveData;
import ua.in.citybus.model.Stop;

public class StopMapViewModel extends ViewModel {

    MutableLiveData<Stop> stopLiveData = new MutableLiveData<>();
    ValueLiveData<Integer> zoom = new ValueLiveData<>(5);
    ValueLiveData<CameraPosition> cameraPosition = new ValueLiveData<>(Prefs.getBusesMapCamera());
}
