/*
 * Groups a map LatLngBounds with two boolean flags, compact and smooth. All three are set once in
 * the constructor and only read afterwards through getters, since the class has no setters.
 */
package ua.in.citybus.c;

import com.google.android.gms.maps.model.LatLngBounds;

public class ViewportState {

    private LatLngBounds bounds;
    private boolean compact;
    private boolean smooth;

    public ViewportState(LatLngBounds bounds, boolean compact, boolean smooth) {
        this.compact = compact;
        this.bounds = bounds;
        this.smooth = smooth;
    }

    public boolean getCompact() {
        return compact;
    }

    public boolean getSmooth() {
        return smooth;
    }

    public LatLngBounds getBounds() {
        return bounds;
    }

}
