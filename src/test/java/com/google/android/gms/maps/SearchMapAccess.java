package com.google.android.gms.maps;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.List;

import org.robolectric.shadows.ShadowLooper;

/** Reaches the map stand-in's package-visible test hooks from the search and stops tests. */
public final class SearchMapAccess {

    private SearchMapAccess() {
    }

    /** The map of the SupportMapFragment under the given tag among the fragment's children, waiting up to 10 s for it. */
    public static GoogleMap mapOf(Fragment parent, String tag) {
        GoogleMap[] map = new GoogleMap[1];
        long end = System.currentTimeMillis() + 10_000;
        while (map[0] == null && System.currentTimeMillis() < end) {
            SupportMapFragment fragment = (SupportMapFragment) parent.getChildFragmentManager().findFragmentByTag(tag);
            if (fragment != null) {
                fragment.getMapAsync(m -> map[0] = m);
            }
            ShadowLooper.idleMainLooper();
            if (map[0] == null) {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
        }
        return map[0];
    }

    public static <T> List<T> objects(GoogleMap map, Class<T> type) {
        return map.objects(type);
    }

    public static void click(GoogleMap map, Marker marker) {
        map.performMarkerClick(marker);
    }

    public static void clickMap(GoogleMap map, LatLng point) {
        map.performMapClick(point);
    }

    public static void drag(GoogleMap map, Marker marker, LatLng to) {
        map.performMarkerDrag(marker, to);
    }
}
