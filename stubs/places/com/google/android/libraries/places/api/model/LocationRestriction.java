// Stand-in for the Google Places SDK (area that limits autocomplete results), which cannot be had here.
package com.google.android.libraries.places.api.model;

public interface LocationRestriction {
}
