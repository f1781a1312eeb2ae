// Stand-in for Google Play services' Maps SDK (an image laid on the map), which cannot run here.
package com.google.android.gms.maps.model;

import java.util.List;

/** An image over a ground rectangle of a GoogleMap; remove() takes it off its map. */
public final class GroundOverlay {
    private final List<Object> layer;
    private final BitmapDescriptor image;
    private final LatLngBounds bounds;
    private final float bearing;
    private final float zIndex;
    private boolean visible;

    /**
     * Stand-in internals, used by GoogleMap.addGroundOverlay: layer is the map's list of its objects,
     * which this overlay joins here and leaves on remove().
     */
    public GroundOverlay(GroundOverlayOptions options, List<Object> layer) {
        this.layer = layer;
        image = options.image;
        bounds = options.bounds;
        bearing = options.bearing;
        zIndex = options.zIndex;
        visible = options.visible;
        layer.add(this);
    }

    public void remove() {
        layer.remove(this);
    }

    public LatLngBounds getBounds() {
        return bounds;
    }

    public float getBearing() {
        return bearing;
    }

    public float getZIndex() {
        return zIndex;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}
