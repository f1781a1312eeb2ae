package com.google.android.gms.maps;

import java.util.List;

/** Reaches the map stand-in's package-visible test hooks from the route dialog tests. */
public final class RouteMapAccess {

    private RouteMapAccess() {
    }

    public static <T> List<T> objects(GoogleMap map, Class<T> type) {
        return map.objects(type);
    }
}
