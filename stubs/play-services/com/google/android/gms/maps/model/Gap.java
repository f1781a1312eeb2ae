// Stand-in for Google Play services' Maps SDK (a gap in a stroke pattern), which cannot run here.
package com.google.android.gms.maps.model;

/** A gap of the given length in pixels. */
public final class Gap extends PatternItem {
    public final float length;

    public Gap(float length) {
        this.length = Math.max(length, 0f);
    }

    @Override
    public String toString() {
        return "[Gap: length=" + length + "]";
    }
}
