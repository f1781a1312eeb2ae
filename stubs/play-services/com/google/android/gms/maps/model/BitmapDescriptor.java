// Stand-in for Google Play services' Maps SDK (a marker or overlay image), which cannot run here.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

/**
 * An image for a marker or overlay, holding what it was made from: a bitmap, a drawable resource id or
 * the hue of the default marker. Made by BitmapDescriptorFactory.
 */
public final class BitmapDescriptor {
    /** The bitmap given to fromBitmap, else null. */
    final Bitmap bitmap;
    /** The resource id given to fromResource, else 0. */
    final int resourceId;
    /** The hue of a default marker (0 for defaultMarker()), else null. */
    final Float hue;

    BitmapDescriptor(Bitmap bitmap, int resourceId, Float hue) {
        this.bitmap = bitmap;
        this.resourceId = resourceId;
        this.hue = hue;
    }

    @Override
    public String toString() {
        if (bitmap != null) return "BitmapDescriptor{bitmap " + bitmap.getWidth() + "x" + bitmap.getHeight() + "}";
        if (hue != null) return "BitmapDescriptor{default marker, hue " + hue + "}";
        return "BitmapDescriptor{resource 0x" + Integer.toHexString(resourceId) + "}";
    }
}
