// Stand-in for Google Play services' Maps SDK (a marker on the map), which cannot run here.
package com.google.android.gms.maps.model;

import java.util.List;

/**
 * A marker on a GoogleMap. It keeps every property it was given; remove() takes it off its map.
 * At most one marker of a map shows its info window at a time.
 */
public final class Marker {
    private final List<Object> layer;
    private LatLng position;
    private String title;
    private String snippet;
    private BitmapDescriptor icon;
    private float anchorU;
    private float anchorV;
    private boolean draggable;
    private boolean visible;
    private boolean flat;
    private float rotation;
    private float alpha;
    private float zIndex;
    private Object tag;
    private boolean infoWindowShown;

    /**
     * Stand-in internals, used by GoogleMap.addMarker: layer is the map's list of its objects, which
     * this marker joins here and leaves on remove().
     */
    public Marker(MarkerOptions options, List<Object> layer) {
        this.layer = layer;
        position = options.position;
        title = options.title;
        snippet = options.snippet;
        icon = options.icon;
        anchorU = options.anchorU;
        anchorV = options.anchorV;
        draggable = options.draggable;
        visible = options.visible;
        flat = options.flat;
        rotation = options.rotation;
        alpha = options.alpha;
        zIndex = options.zIndex;
        layer.add(this);
    }

    public void remove() {
        infoWindowShown = false;
        layer.remove(this);
    }

    public LatLng getPosition() {
        return position;
    }

    /**
     * Unlike the Maps SDK, which throws IllegalStateException when a marker is changed off the
     * main thread, this stub checks no thread.
     */
    public void setPosition(LatLng position) {
        this.position = position;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSnippet() {
        return snippet;
    }

    public void setSnippet(String snippet) {
        this.snippet = snippet;
    }

    public void setIcon(BitmapDescriptor icon) {
        this.icon = icon;
    }

    public void setAnchor(float u, float v) {
        anchorU = u;
        anchorV = v;
    }

    public boolean isDraggable() {
        return draggable;
    }

    public void setDraggable(boolean draggable) {
        this.draggable = draggable;
    }

    public boolean isVisible() {
        return visible;
    }

    /** A hidden marker also closes its info window. */
    public void setVisible(boolean visible) {
        this.visible = visible;
        if (!visible) {
            infoWindowShown = false;
        }
    }

    public boolean isFlat() {
        return flat;
    }

    public void setFlat(boolean flat) {
        this.flat = flat;
    }

    public float getRotation() {
        return rotation;
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
    }

    public float getAlpha() {
        return alpha;
    }

    public void setAlpha(float alpha) {
        this.alpha = alpha;
    }

    public float getZIndex() {
        return zIndex;
    }

    public void setZIndex(float zIndex) {
        this.zIndex = zIndex;
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    /** Opens this marker's info window (closing any other on the map) if the marker is on the map and visible. */
    public void showInfoWindow() {
        if (!visible || !layer.contains(this)) {
            return;
        }
        for (Object o : layer) {
            if (o instanceof Marker) {
                ((Marker) o).infoWindowShown = false;
            }
        }
        infoWindowShown = true;
    }

    public void hideInfoWindow() {
        infoWindowShown = false;
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }

    @Override
    public String toString() {
        return "Marker{position=" + position + ", title=" + title + ", visible=" + visible + ", zIndex=" + zIndex
                + ", icon=" + icon + ", tag=" + tag + "}";
    }
}
