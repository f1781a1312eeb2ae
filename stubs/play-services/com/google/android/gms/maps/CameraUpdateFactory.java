// Stand-in for Google Play services' Maps SDK (camera change factory), which cannot run here.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/** Makes CameraUpdates for GoogleMap.moveCamera and animateCamera. */
public final class CameraUpdateFactory {
    /**
     * Has no zoomTo, zoomBy or scrollBy, which the real factory offers.
     */
    private CameraUpdateFactory() {
    }

    public static CameraUpdate zoomIn() {
        return new CameraUpdate((c, w, h, d) -> new CameraPosition(c.target, c.zoom + 1f, c.tilt, c.bearing));
    }

    public static CameraUpdate zoomOut() {
        return new CameraUpdate((c, w, h, d) -> new CameraPosition(c.target, c.zoom - 1f, c.tilt, c.bearing));
    }

    public static CameraUpdate newCameraPosition(CameraPosition camera) {
        return new CameraUpdate((c, w, h, d) -> camera);
    }

    public static CameraUpdate newLatLng(LatLng latLng) {
        return new CameraUpdate((c, w, h, d) -> new CameraPosition(latLng, c.zoom, c.tilt, c.bearing));
    }

    public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
        return new CameraUpdate((c, w, h, d) -> new CameraPosition(latLng, zoom, c.tilt, c.bearing));
    }

    /** North up, no tilt, the bounds as large as fits in the map view less padding pixels on each side. */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        return new CameraUpdate((c, w, h, d) -> fit(bounds, w, h, padding, d));
    }

    /** As newLatLngBounds(bounds, padding), fitting a width x height pixel box instead of the map view. */
    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int width, int height, int padding) {
        return new CameraUpdate((c, w, h, d) -> fit(bounds, width, height, padding, d));
    }

    private static CameraPosition fit(LatLngBounds bounds, int width, int height, int padding, float density) {
        double west = Projection.x(bounds.southwest.longitude);
        double east = Projection.x(bounds.northeast.longitude);
        if (east < west) {
            east += 1.0;
        }
        double north = Projection.y(bounds.northeast.latitude);
        double south = Projection.y(bounds.southwest.latitude);
        double roomX = Math.max(1, width - 2 * padding);
        double roomY = Math.max(1, height - 2 * padding);
        double zoom = GoogleMap.MAX_ZOOM;
        if (east > west) {
            zoom = Math.min(zoom, log2(roomX / ((east - west) * Projection.worldSize(0f, density))));
        }
        if (south > north) {
            zoom = Math.min(zoom, log2(roomY / ((south - north) * Projection.worldSize(0f, density))));
        }
        LatLng target = new LatLng(Projection.lat((north + south) / 2.0), (west + east) / 2.0 * 360.0 - 180.0);
        return new CameraPosition(target, (float) zoom, 0f, 0f);
    }

    private static double log2(double v) {
        return Math.log(v) / Math.log(2.0);
    }
}
