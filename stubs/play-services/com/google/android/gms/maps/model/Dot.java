// Stand-in for Google Play services' Maps SDK (a dot in a stroke pattern), which cannot run here.
package com.google.android.gms.maps.model;

/** A dot as wide as the line. */
public final class Dot extends PatternItem {
    public Dot() {
    }

    @Override
    public String toString() {
        return "[Dot]";
    }
}
