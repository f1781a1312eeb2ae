// Stand-in for the Google Places SDK (kind of place an autocomplete asks for), which cannot be had here.
package com.google.android.libraries.places.api.model;

public enum TypeFilter {
    ADDRESS,
    CITIES,
    ESTABLISHMENT,
    GEOCODE,
    REGIONS
}
