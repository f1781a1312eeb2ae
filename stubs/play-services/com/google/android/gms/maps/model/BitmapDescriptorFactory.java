// Stand-in for Google Play services' Maps SDK (marker image factory), which cannot run here.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/** Makes BitmapDescriptors that keep their source. */
public final class BitmapDescriptorFactory {
    private BitmapDescriptorFactory() {
    }

    /**
     * Needs no initializing here, unlike the Maps SDK, which throws until maps are initialized.
     */
    public static BitmapDescriptor fromBitmap(Bitmap image) {
        return new BitmapDescriptor(image, 0, null);
    }

    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(null, resourceId, null);
    }

    /** The default (red) marker. */
    public static BitmapDescriptor defaultMarker() {
        return new BitmapDescriptor(null, 0, 0f);
    }

    /** The default marker in the given hue, 0 <= hue < 360. */
    public static BitmapDescriptor defaultMarker(float hue) {
        return new BitmapDescriptor(null, 0, hue);
    }
}
