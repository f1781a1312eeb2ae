// Stand-in for Google Play services' Maps SDK (map-ready callback), which cannot run here.
package com.google.android.gms.maps;

/** Called on the main thread once the map of a SupportMapFragment or MapFragment is ready. */
public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
