/*
 * Holds the state of a two-point location picker: positions A and B, their address texts, a zoom
 * value and a camera position, all created in the instance initializer with zoom and camera seeded
 * from Prefs. loadAddress reverse-geocodes a position and posts the text to A's or B's address,
 * and onCleared disposes any lookups still pending.
 */
package ua.in.citybus.search;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.MutableLiveData;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import io.reactivex.disposables.CompositeDisposable;

import ua.in.citybus.util.Prefs;
import ua.in.citybus.util.Utils;
import ua.in.citybus.util.ValueLiveData;

public class LocationPickerViewModel extends ViewModel {

    /**
     * Collects every reverse-geocode subscription so that onCleared can dispose all of them at
     * once.
     */
    private CompositeDisposable disposables = new CompositeDisposable();

    ValueLiveData<Integer> zoom;
    MutableLiveData<LatLng> positionA;
    MutableLiveData<LatLng> positionB;
    ValueLiveData<String> addressA;
    ValueLiveData<String> addressB;
    ValueLiveData<CameraPosition> cameraPosition;

    {
        zoom = new ValueLiveData<>(Prefs.getSearchRadiusValue());
        positionA = new MutableLiveData<>();
        positionB = new MutableLiveData<>();
        addressA = new ValueLiveData<>("");
        addressB = new ValueLiveData<>("");
        cameraPosition = new ValueLiveData<>(Prefs.getBusesMapCamera());
    }


    /**
     * which selects the target: 0 writes addressA and any other value writes addressB; a failed
     * lookup leaves the current text unchanged.
     */
    void loadAddress(LatLng position, final int which) {
        disposables.add(Utils.reverseGeocode(position)
                .subscribe(address -> {
                    (which == 0 ? addressA : addressB).setValue(address);
                }, throwable -> {
                    // lookup errors are ignored
                }));
    }

    @Override
    protected void onCleared() {
        // Clearing disposes pending lookups, so no address is posted after the model is gone.
        disposables.clear();
        super.onCleared();
    }
}
