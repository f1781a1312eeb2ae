// Stand-in for Google Play services' Maps SDK (a circle on the map), which cannot run here.
package com.google.android.gms.maps.model;

import java.util.List;

/** A circle on a GoogleMap. It keeps every property it was given; remove() takes it off its map. */
public final class Circle {
    private final List<Object> layer;
    private LatLng center;
    private double radius;
    private float strokeWidth;
    private int strokeColor;
    private int fillColor;
    private float zIndex;
    private boolean visible;

    /**
     * Stand-in internals, used by GoogleMap.addCircle: layer is the map's list of its objects, which
     * this circle joins here and leaves on remove().
     */
    public Circle(CircleOptions options, List<Object> layer) {
        this.layer = layer;
        center = options.center;
        radius = options.radius;
        strokeWidth = options.strokeWidth;
        strokeColor = options.strokeColor;
        fillColor = options.fillColor;
        zIndex = options.zIndex;
        visible = options.visible;
        layer.add(this);
    }

    public void remove() {
        layer.remove(this);
    }

    public LatLng getCenter() {
        return center;
    }

    public void setCenter(LatLng center) {
        this.center = center;
    }

    /** Radius in metres. */
    public double getRadius() {
        return radius;
    }

    public void setRadius(double radius) {
        this.radius = radius;
    }

    public float getStrokeWidth() {
        return strokeWidth;
    }

    public int getStrokeColor() {
        return strokeColor;
    }

    public int getFillColor() {
        return fillColor;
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

    @Override
    public String toString() {
        return "Circle{center=" + center + ", radius=" + radius + ", visible=" + visible + "}";
    }
}
