// Stand-in for Google Play services' Maps SDK (a polygon on the map), which cannot run here.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

/** A filled shape on a GoogleMap. It keeps its outline and state; remove() takes it off its map. */
public final class Polygon {
    private final List<Object> layer;
    private final List<LatLng> points;
    private final List<List<LatLng>> holes;
    private final int fillColor;
    private float zIndex;
    private boolean visible;
    private boolean clickable;

    /**
     * Stand-in internals, used by GoogleMap.addPolygon: layer is the map's list of its objects, which
     * this polygon joins here and leaves on remove().
     */
    public Polygon(PolygonOptions options, List<Object> layer) {
        this.layer = layer;
        points = new ArrayList<>(options.points);
        holes = new ArrayList<>(options.holes);
        fillColor = options.fillColor;
        zIndex = options.zIndex;
        visible = options.visible;
        clickable = options.clickable;
        layer.add(this);
    }

    public void remove() {
        layer.remove(this);
    }

    /** A copy of the outline's points. */
    public List<LatLng> getPoints() {
        return new ArrayList<>(points);
    }

    public List<List<LatLng>> getHoles() {
        return new ArrayList<>(holes);
    }

    public int getFillColor() {
        return fillColor;
    }

    public float getZIndex() {
        return zIndex;
    }

    public void setZIndex(float zIndex) {
        this.zIndex = zIndex;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public boolean isClickable() {
        return clickable;
    }

    public void setClickable(boolean clickable) {
        this.clickable = clickable;
    }
}
