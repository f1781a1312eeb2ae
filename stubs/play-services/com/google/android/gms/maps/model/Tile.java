// Stand-in for Google Play services' Maps SDK (a map tile image), which cannot run here.
package com.google.android.gms.maps.model;

/** A tile image: its size in pixels and its encoded (e.g. PNG) bytes. */
public final class Tile {
    public final int width;
    public final int height;
    public final byte[] data;

    public Tile(int width, int height, byte[] data) {
        this.width = width;
        this.height = height;
        this.data = data;
    }
}
