// Stand-in for Google Play services' Maps SDK (ground overlay options), which cannot run here.
package com.google.android.gms.maps.model;

/** What a ground overlay is made with; GoogleMap.addGroundOverlay copies these into a GroundOverlay. */
public final class GroundOverlayOptions {
    BitmapDescriptor image;
    LatLngBounds bounds;
    float bearing;
    float zIndex;
    boolean visible = true;

    public GroundOverlayOptions() {
    }

    public GroundOverlayOptions image(BitmapDescriptor image) {
        this.image = image;
        return this;
    }

    public GroundOverlayOptions positionFromBounds(LatLngBounds bounds) {
        this.bounds = bounds;
        return this;
    }

    public GroundOverlayOptions bearing(float bearing) {
        this.bearing = ((bearing % 360f) + 360f) % 360f;
        return this;
    }

    public GroundOverlayOptions zIndex(float zIndex) {
        this.zIndex = zIndex;
        return this;
    }

    public GroundOverlayOptions visible(boolean visible) {
        this.visible = visible;
        return this;
    }
}
