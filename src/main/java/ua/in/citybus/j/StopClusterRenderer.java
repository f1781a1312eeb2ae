package ua.in.citybus.j;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;

import c.c.e.a.a.b.f_2;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.k;

import ua.in.citybus.util.MarkerIconFactory;
import ua.in.citybus.util.Utils;
import ua.in.citybus.model.Stop;
import ua.in.citybus.sumy.R;

/**
 * Renders stop markers and stop clusters on the map, choosing one of four pre-built icons per stop
 * and a bucketed count label per cluster.
 */
class StopClusterRenderer extends f_2<StopClusterRenderer.StopClusterItem> {
    private final com.google.android.gms.maps.model.a_2 markerIcon, markerIconAlt, markerIconSecondary, clusterIcon;
    private final MarkerIconFactory iconGenerator;
    /**
     * Ascending thresholds used to round cluster sizes down; the first entry also decides when a
     * label gains a "+" suffix.
     */
    private final int[] BUCKETS = new int[] {10, 20, 30, 40, 50, 75, 100, 150, 200, 300, 400, 500, 750, 1000};

    StopClusterRenderer(Context context, com.google.android.gms.maps.c_2 map, c.c.e.a.a.d_2<StopClusterItem> clusterManager) {
        super(context, map, clusterManager);
        // The same drawable is recoloured and rasterised four times, so each toMarkerIcon call
        // must follow its setColor before the next colour is set.
        LayerDrawable d = (LayerDrawable) b.a.a.a.a_2.b(context, R.drawable.bg_marker_stops);
        GradientDrawable c = (GradientDrawable) d.findDrawableByLayerId(R.id.circle);

        c.setColor(b.h.a.a_2.a(context, R.color.markerColor1));
        markerIconAlt = Utils.toMarkerIcon(d, 12, 12);
        c.setColor(b.h.a.a_2.a(context, R.color.markerColor));
        markerIcon = Utils.toMarkerIcon(d, 12, 12);
        c.setColor(b.h.a.a_2.a(context, R.color.markerColor2));
        markerIconSecondary = Utils.toMarkerIcon(d, 12, 12);
        c.setColor(b.h.a.a_2.a(context, R.color.markerColor0));
        clusterIcon = Utils.toMarkerIcon(d, 12, 12);

        iconGenerator = new MarkerIconFactory(context);
        iconGenerator.applyColorIndex(1);
    }

    @Override
    protected void a(StopClusterItem item, k markerOptions) {
        // Favourite wins over visible: a stop that is both gets markerIconSecondary.
        markerOptions.a(item.getStop().isFavourite() ? markerIconSecondary : (item.getStop().isVisible() ? markerIconAlt : markerIcon));
        // Anchors the icon at its centre so the dot sits on the stop coordinate.
        markerOptions.a(0.5f, 0.5f);
    }

    @Override
    protected void a(c.c.e.a.a.a_2<StopClusterItem> cluster, k markerOptions) {
        // The bucketed size, not the raw count, feeds the label, so nearby sizes share one icon.
        int t = a(cluster);
        markerOptions.a(com.google.android.gms.maps.model.b_2.a(iconGenerator.drawLabel(a(t))));
    }

    // rounds the cluster size down to the nearest bucket
    @Override
    protected int a(c.c.e.a.a.a_2<StopClusterItem> cluster) {
        // Sizes up to 10 are returned unchanged; e.g. 37 gives 30, 999 gives 750, and anything
        // from 1000 up gives 1000.
        int t = cluster.b();
        if (t <= BUCKETS[0]) return t;
        for (int i = 0; i < BUCKETS.length - 1; i++)
            if (t < BUCKETS[i + 1])
                return BUCKETS[i];
        return BUCKETS[BUCKETS.length - 1];
    }

    @Override
    protected String a(int size) {
        // Only sizes below 10 print exactly; 10 prints "10+" even when the cluster holds exactly
        // ten stops.
        return size < BUCKETS[0] ? String.valueOf(size) : size + "+";
    }

    public com.google.android.gms.maps.model.a_2 getClusterIcon() {
        return clusterIcon;
    }

    /**
     * Wraps a Stop for the clustering library; title and snippet are always null, so markers carry
     * no info window text.
     */
    static class StopClusterItem implements c.c.e.a.a.b_2 {
        final Stop stop;

        StopClusterItem(Stop stop) {
            this.stop = stop;
        }

        @Override
        public LatLng getPosition() {
            return stop.getLatLng();
        }

        @Override
        public String getTitle() {
            return null;
        }

        @Override
        public String a() {
            return null;
        }

        public Stop getStop() {
            return stop;
        }
    }
}
