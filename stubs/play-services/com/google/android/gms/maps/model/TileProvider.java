// Stand-in for Google Play services' Maps SDK (a source of tile images), which cannot run here.
package com.google.android.gms.maps.model;

/** Gives the tile image at tile coordinates x, y of a zoom level. */
public interface TileProvider {
    /** Returned when there is no tile at the asked place. */
    Tile NO_TILE = new Tile(-1, -1, null);

    Tile getTile(int x, int y, int zoom);
}
