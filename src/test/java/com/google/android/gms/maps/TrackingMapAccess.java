package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.List;

/** Reaches the map stand-in's package-visible test hooks from the tracking tests. */
public final class TrackingMapAccess {

    private TrackingMapAccess() {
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
}
