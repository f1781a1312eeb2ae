// Stand-in for the Google Places SDK (place details), which cannot be had here. Fields not asked for in the
// request stay null, as with the service.
package com.google.android.libraries.places.api.model;

import com.google.android.gms.maps.model.LatLng;

public final class Place {
    private final String id;
    private final String name;
    private final LatLng latLng;

    private Place(String id, String name, LatLng latLng) {
        this.id = id;
        this.name = name;
        this.latLng = latLng;
    }

    public static Place newInstance(String id, String name, LatLng latLng) {
        return new Place(id, name, latLng);
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public LatLng getLatLng() {
        return latLng;
    }

    public enum Field {
        ID,
        NAME,
        LAT_LNG
    }
}
