// Stand-in for Google Play services' Maps SDK (marker options), which cannot run here.
package com.google.android.gms.maps.model;

/** What a marker is made with; GoogleMap.addMarker copies these into a Marker. */
public final class MarkerOptions {
    LatLng position;
    String title;
    String snippet;
    BitmapDescriptor icon;
    float anchorU = 0.5f;
    float anchorV = 1.0f;
    float infoWindowAnchorU = 0.5f;
    float infoWindowAnchorV = 0.0f;
    boolean draggable;
    boolean visible = true;
    boolean flat;
    float rotation;
    float alpha = 1.0f;
    float zIndex;

    public MarkerOptions() {
    }

    /**
     * Keeps a null position in this stub, unlike the Maps SDK's MarkerOptions, which throws
     * IllegalArgumentException when position is given null.
     */
    public MarkerOptions position(LatLng latLng) {
        position = latLng;
        return this;
    }

    public MarkerOptions title(String title) {
        this.title = title;
        return this;
    }

    public MarkerOptions snippet(String snippet) {
        this.snippet = snippet;
        return this;
    }

    public MarkerOptions icon(BitmapDescriptor icon) {
        this.icon = icon;
        return this;
    }

    public MarkerOptions anchor(float u, float v) {
        anchorU = u;
        anchorV = v;
        return this;
    }

    public MarkerOptions infoWindowAnchor(float u, float v) {
        infoWindowAnchorU = u;
        infoWindowAnchorV = v;
        return this;
    }

    public MarkerOptions draggable(boolean draggable) {
        this.draggable = draggable;
        return this;
    }

    public MarkerOptions visible(boolean visible) {
        this.visible = visible;
        return this;
    }

    public MarkerOptions flat(boolean flat) {
        this.flat = flat;
        return this;
    }

    public MarkerOptions rotation(float rotation) {
        this.rotation = rotation;
        return this;
    }

    public MarkerOptions alpha(float alpha) {
        this.alpha = alpha;
        return this;
    }

    public MarkerOptions zIndex(float zIndex) {
        this.zIndex = zIndex;
        return this;
    }

    public LatLng getPosition() {
        return position;
    }

    public String getTitle() {
        return title;
    }

    public String getSnippet() {
        return snippet;
    }

    public BitmapDescriptor getIcon() {
        return icon;
    }

    public float getAnchorU() {
        return anchorU;
    }

    public float getAnchorV() {
        return anchorV;
    }

    public float getInfoWindowAnchorU() {
        return infoWindowAnchorU;
    }

    public float getInfoWindowAnchorV() {
        return infoWindowAnchorV;
    }

    public boolean isDraggable() {
        return draggable;
    }

    public boolean isVisible() {
        return visible;
    }

    public boolean isFlat() {
        return flat;
    }

    public float getRotation() {
        return rotation;
    }

    public float getAlpha() {
        return alpha;
    }

    public float getZIndex() {
        return zIndex;
    }
}
