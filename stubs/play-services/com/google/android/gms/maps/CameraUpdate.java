// Stand-in for Google Play services' Maps SDK (a camera change), which cannot run here.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

/** A camera change made by CameraUpdateFactory; worked out against the map when it is applied. */
public final class CameraUpdate {
    interface Change {
        CameraPosition apply(CameraPosition current, int width, int height, float density);
    }

    final Change change;

    CameraUpdate(Change change) {
        this.change = change;
    }
}
