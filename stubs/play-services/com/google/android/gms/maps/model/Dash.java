// Stand-in for Google Play services' Maps SDK (a dash in a stroke pattern), which cannot run here.
package com.google.android.gms.maps.model;

/** A dash of the given length in pixels. */
public final class Dash extends PatternItem {
    public final float length;

    public Dash(float length) {
        this.length = Math.max(length, 0f);
    }

    @Override
    public String toString() {
        return "[Dash: length=" + length + "]";
    }
}
