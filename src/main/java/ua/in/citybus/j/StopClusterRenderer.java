/*
 * Draws bus stops on a Google Map through the maps-utils clustering library. The constructor
 * recolours the circle layer of a single layered drawable four times and snapshots each colour as
 * a 12×12 marker icon. Single stops choose one of three of these icons from their favourite and
 * visible flags. Clusters are drawn as a text label made by MarkerIconFactory, with the cluster
 * size rounded through getBucket and formatted by getClusterText. The fourth icon is not used
 * here; callers get it from getClusterIcon.
 */
package ua.in.citybus.j;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.ContextCompat;

import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import ua.in.citybus.util.MarkerIconFactory;
import ua.in.citybus.util.Utils;
import ua.in.citybus.model.Stop;
import ua.in.citybus.sumy.R;

class StopClusterRenderer extends DefaultClusterRenderer<StopClusterRenderer.StopClusterItem> {
    private final BitmapDescriptor markerIcon, markerIconAlt, markerIconSecondary, clusterIcon;
    private final MarkerIconFactory iconGenerator;
    /**
     * Must stay in ascending order, because getBucket returns the first bound that the next entry
     * exceeds. The first entry, 10, is also where getClusterText starts adding "+".
     */
    private final int[] BUCKETS = new int[] {10, 20, 30, 40, 50, 75, 100, 150, 200, 300, 400, 500, 750, 1000};

    StopClusterRenderer(Context context, GoogleMap map, ClusterManager<StopClusterItem> clusterManager) {
        super(context, map, clusterManager);
        LayerDrawable d = (LayerDrawable) AppCompatResources.getDrawable(context, R.drawable.bg_marker_stops);
        GradientDrawable c = (GradientDrawable) d.findDrawableByLayerId(R.id.circle);

        // All four icons come from the same GradientDrawable. Each toMarkerIcon call must run
        // before the next setColor, or every icon would get the last colour.
        c.setColor(ContextCompat.getColor(context, R.color.markerColor1));
        markerIconAlt = Utils.toMarkerIcon(d, 12, 12);
        c.setColor(ContextCompat.getColor(context, R.color.markerColor));
        markerIcon = Utils.toMarkerIcon(d, 12, 12);
        c.setColor(ContextCompat.getColor(context, R.color.markerColor2));
        markerIconSecondary = Utils.toMarkerIcon(d, 12, 12);
        c.setColor(ContextCompat.getColor(context, R.color.markerColor0));
        clusterIcon = Utils.toMarkerIcon(d, 12, 12);

        iconGenerator = new MarkerIconFactory(context);
        iconGenerator.applyColorIndex(1);
    }

    @Override
    protected void onBeforeClusterItemRendered(StopClusterItem item, MarkerOptions markerOptions) {
        // Favourite takes priority over visible. For example, a stop that is both favourite and
        // visible gets markerIconSecondary.
        markerOptions.icon(item.getStop().isFavourite() ? markerIconSecondary : (item.getStop().isVisible() ? markerIconAlt : markerIcon));
        // Centres the circle on the stop's coordinates rather than using the default bottom-centre
        // pin anchor.
        markerOptions.anchor(0.5f, 0.5f);
    }

    @Override
    protected void onBeforeClusterRendered(Cluster<StopClusterItem> cluster, MarkerOptions markerOptions) {
        // The label shows the bucketed size, not the exact count. A cluster of 27 stops is
        // labelled "20+".
        markerOptions.icon(BitmapDescriptorFactory.fromBitmap(iconGenerator.drawLabel(getClusterText(getBucket(cluster)))));
    }

    // rounds the cluster size down to the nearest bucket
    @Override
    protected int getBucket(Cluster<StopClusterItem> cluster) {
        // Sizes up to 10 pass through unchanged. For 27: at i=0, 27<20 fails; at i=1, 27<30 holds,
        // so it returns 20. Anything of 1000 or more falls through the loop and returns 1000.
        int t = cluster.getSize();
        if (t <= BUCKETS[0]) return t;
        for (int i = 0; i < BUCKETS.length - 1; i++)
            if (t < BUCKETS[i + 1])
                return BUCKETS[i];
        return BUCKETS[BUCKETS.length - 1];
    }

    @Override
    protected String getClusterText(int size) {
        // Sizes 1 to 9 print exactly. Size 10 and above print with "+", so a cluster of exactly 10
        // is shown as "10+".
        return size < BUCKETS[0] ? String.valueOf(size) : size + "+";
    }

    public BitmapDescriptor getClusterIcon() {
        return clusterIcon;
    }

    /**
     * Adapts a Stop to ClusterItem for the cluster manager. Its position is the stop's LatLng, and
     * it supplies no title or snippet.
     */
    static class StopClusterItem implements ClusterItem {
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
        public String getSnippet() {
            return null;
        }

        public Stop getStop() {
            return stop;
        }
    }
}
