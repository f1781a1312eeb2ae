package com.google.android.gms.maps;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import org.robolectric.shadows.ShadowLooper;

import java.util.List;

/**
 * Reaches the map stand-in of a page's map fragment and what it shows, for tests.
 */
public final class MapProbe {

    private MapProbe() {
    }

    public static GoogleMap mapOf(Fragment page, String mapFragmentTag) {
        SupportMapFragment fragment = (SupportMapFragment) page.getChildFragmentManager().findFragmentByTag(mapFragmentTag);
        GoogleMap[] map = new GoogleMap[1];
        fragment.getMapAsync(googleMap -> map[0] = googleMap);
        ShadowLooper.idleMainLooper();
        return map[0];
    }

    public static List<Marker> markers(GoogleMap map) {
        return map.objects(Marker.class);
    }

    public static List<Polyline> polylines(GoogleMap map) {
        return map.objects(Polyline.class);
    }

    public static void clickMarker(GoogleMap map, Marker marker) {
        map.performMarkerClick(marker);
    }

    public static void clickMap(GoogleMap map, LatLng point) {
        map.performMapClick(point);
    }
}
