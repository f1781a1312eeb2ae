package ua.in.citybus.j;

import androidx.lifecycle.r;
import androidx.lifecycle.z;

import com.google.android.gms.maps.model.CameraPosition;

import ua.in.citybus.util.Prefs;
import ua.in.citybus.util.ValueLiveData;
import ua.in.citybus.model.Stop;

public class StopMapViewModel extends z {

    r<Stop> stopLiveData = new r<>();
    /**
     * The initial zoom is 5. The camera starts from the saved buses map camera.
     */
    ValueLiveData<Integer> zoom = new ValueLiveData<>(5);
    ValueLiveData<CameraPosition> cameraPosition = new ValueLiveData<>(Prefs.getBusesMapCamera());
}
