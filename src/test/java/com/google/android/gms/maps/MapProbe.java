package com.google.android.gms.maps;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import org.robolectric.shadows.ShadowLooper;

import java.util.List;

/**
 * Reaches the map stand-in of a page's map fragment, what it shows and its package-visible test hooks, for tests.
 */
public final class MapProbe {

    private MapProbe() {
    }

    /** The map of the SupportMapFragment under the given tag among the page's children, waiting up to 10 s for it. */
    public static GoogleMap mapOf(Fragment page, String mapFragmentTag) {
        // An array so the callback lambda can assign the result.
        GoogleMap[] map = new GoogleMap[1];
        long end = System.currentTimeMillis() + 10_000;
        while (map[0] == null && System.currentTimeMillis() < end) {
            SupportMapFragment fragment = (SupportMapFragment) page.getChildFragmentManager().findFragmentByTag(mapFragmentTag);
            if (fragment != null) {
                // Asked again on each round; the callback arrives through the main looper.
                fragment.getMapAsync(m -> map[0] = m);
            }
            // Runs the posted callback so map[0] can be set within this round.
            ShadowLooper.idleMainLooper();
            if (map[0] == null) {
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
        }
        // Null when no map became ready within the 10 s.
        return map[0];
    }

    public static <T> List<T> objects(GoogleMap map, Class<T> type) {
        return map.objects(type);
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

    public static void drag(GoogleMap map, Marker marker, LatLng to) {
        map.performMarkerDrag(marker, to);
    }
}
