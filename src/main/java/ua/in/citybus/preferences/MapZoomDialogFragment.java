/*
 * Shows a map in a dialog so the user can pick a zoom level. onCreateView inflates the layout,
 * wires both buttons to this class and adds a child MapFragment that calls onMapReady once the map
 * loads. onMapReady centres the map on the stored bus-map camera target at the zoom passed in the
 * "zoom" argument. Pressing the positive button reports the map's current zoom to the registered
 * listener and closes the dialog; the negative button only closes it. Callers set the listener
 * with setCallback, and it is cleared in onDestroy.
 */
package ua.in.citybus.preferences;

import android.app.DialogFragment;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

import com.google.android.gms.maps.model.CameraPosition;

import ua.in.citybus.util.Prefs;
import ua.in.citybus.sumy.R;

public class MapZoomDialogFragment
        extends DialogFragment
        implements com.google.android.gms.maps.OnMapReadyCallback, View.OnClickListener {

    private com.google.android.gms.maps.GoogleMap map;
    OnZoomSelectedListener callback;

    public interface OnZoomSelectedListener {
        void onZoomSelected(float zoom);
    }

    @Override
    public void onMapReady(com.google.android.gms.maps.GoogleMap googleMap) {
        // The arguments bundle must be set before showing the dialog; if the "zoom" key is
        // missing, Bundle.getFloat returns 0 and the map opens at that zoom.
        Bundle bundle = getArguments();
        map = googleMap;
        map.setMapType(com.google.android.gms.maps.GoogleMap.MAP_TYPE_NORMAL);
        map.getUiSettings().setZoomControlsEnabled(true);

        CameraPosition cameraPosition = Prefs.getBusesMapCamera();
        map.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(
                cameraPosition.target,
                bundle.getFloat("zoom")
                ));
    }

    public void setCallback(OnZoomSelectedListener callback) {
        this.callback = callback;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case android.R.id.button1:
                // map stays null until onMapReady runs, so pressing the positive button before the
                // map loads closes the dialog without reporting a zoom.
                if (callback != null && map != null)
                    callback.onZoomSelected(map.getCameraPosition().zoom);
            // The positive case has no break and falls through to here, so both buttons end by
            // dismissing the dialog.
            case android.R.id.button2:
                dismiss();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = LayoutInflater.from(getActivity())
                .inflate(R.layout.dialog_map, container, false);
        rootView.findViewById(android.R.id.button1).setOnClickListener(this);
        rootView.findViewById(android.R.id.button2).setOnClickListener(this);

        com.google.android.gms.maps.MapFragment mapFragment
                = com.google.android.gms.maps.MapFragment.newInstance();
        FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();

        mapFragment.getMapAsync(this);
        mapFragment.setRetainInstance(true);
        fragmentTransaction.add(R.id.map_container, mapFragment).commit();

        // Removes the dialog's title bar so only the inflated layout with the map and its buttons
        // is shown.
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

        return rootView;
    }

    @Override
    public void onDestroy() {
        // Drops the listener so the destroyed fragment no longer holds the preference that
        // registered it.
        callback = null;
        super.onDestroy();
    }
}
