// Stand-in for Google Play services' Maps SDK (map fragment for android.app), which cannot run here.
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/** A framework Fragment whose view is the map view; getMapAsync hands out its GoogleMap. */
public class MapFragment extends Fragment {
    private final MapHost host = new MapHost();

    public MapFragment() {
    }

    /**
     * There is no newInstance(GoogleMapOptions) here, unlike the real fragment.
     */
    public static MapFragment newInstance() {
        return new MapFragment();
    }

    /** Calls back on the main thread once the fragment's map view exists. */
    public void getMapAsync(OnMapReadyCallback callback) {
        host.getMapAsync(callback);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return host.createView(inflater.getContext());
    }

    @Override
    public void onDestroyView() {
        host.destroyView();
        super.onDestroyView();
    }
}
