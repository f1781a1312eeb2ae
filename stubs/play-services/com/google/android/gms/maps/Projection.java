// Stand-in for Google Play services' Maps SDK (screen <-> ground projection), which cannot run here.
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

/**
 * A snapshot of how the map view shows the ground when it was taken: Web Mercator, the world 256 dp
 * wide at zoom 0 and twice as wide at each next zoom level, the camera target at the middle of the view,
 * the view turned by the camera's bearing. Tilt is not drawn (the map is seen from straight above).
 */
public final class Projection {
    private final CameraPosition camera;
    private final int width;
    private final int height;
    private final float density;

    Projection(CameraPosition camera, int width, int height, float density) {
        this.camera = camera;
        this.width = width;
        this.height = height;
        this.density = density;
    }

    /** The pixel of the view showing the point (the copy of the world nearest the middle). */
    public Point toScreenLocation(LatLng location) {
        double world = worldSize(camera.zoom, density);
        double dx = (x(location.longitude) - x(camera.target.longitude)) * world;
        dx -= Math.floor(dx / world + 0.5) * world;
        double dy = (y(location.latitude) - y(camera.target.latitude)) * world;
        double b = Math.toRadians(camera.bearing);
        double sx = dx * Math.cos(b) + dy * Math.sin(b);
        double sy = -dx * Math.sin(b) + dy * Math.cos(b);
        return new Point((int) Math.round(width / 2.0 + sx), (int) Math.round(height / 2.0 + sy));
    }

    /** The ground point shown at the pixel of the view. */
    public LatLng fromScreenLocation(Point point) {
        double[] xy = worldXY(point.x, point.y);
        return new LatLng(lat(xy[1]), xy[0] * 360.0 - 180.0);
    }

    public VisibleRegion getVisibleRegion() {
        double[][] corners = {worldXY(0, height), worldXY(width, height), worldXY(0, 0), worldXY(width, 0)};
        double minX = Double.POSITIVE_INFINITY, maxX = Double.NEGATIVE_INFINITY;
        double minY = Double.POSITIVE_INFINITY, maxY = Double.NEGATIVE_INFINITY;
        LatLng[] ground = new LatLng[4];
        for (int i = 0; i < 4; i++) {
            double[] c = corners[i];
            minX = Math.min(minX, c[0]);
            maxX = Math.max(maxX, c[0]);
            minY = Math.min(minY, c[1]);
            maxY = Math.max(maxY, c[1]);
            ground[i] = new LatLng(lat(c[1]), c[0] * 360.0 - 180.0);
        }
        double west;
        double east;
        if (maxX - minX >= 1.0) {
            // The whole width of the world is in view.
            west = -180.0;
            east = Math.nextDown(180.0);
        } else {
            west = minX * 360.0 - 180.0;
            east = maxX * 360.0 - 180.0;
        }
        LatLngBounds bounds = new LatLngBounds(new LatLng(lat(maxY), west), new LatLng(lat(minY), east));
        return new VisibleRegion(ground[0], ground[1], ground[2], ground[3], bounds);
    }

    /** World coordinates (0..1 from the 180th meridian eastwards, 0..1 from north to south) of a pixel. */
    private double[] worldXY(double px, double py) {
        double world = worldSize(camera.zoom, density);
        double sx = px - width / 2.0;
        double sy = py - height / 2.0;
        double b = Math.toRadians(camera.bearing);
        double dx = sx * Math.cos(b) - sy * Math.sin(b);
        double dy = sx * Math.sin(b) + sy * Math.cos(b);
        double wx = x(camera.target.longitude) + dx / world;
        double wy = Math.max(0.0, Math.min(1.0, y(camera.target.latitude) + dy / world));
        return new double[] {wx, wy};
    }

    /** Width of the whole world in pixels at a zoom level. */
    static double worldSize(float zoom, float density) {
        return 256.0 * density * Math.pow(2.0, zoom);
    }

    static double x(double longitude) {
        return (longitude + 180.0) / 360.0;
    }

    static double y(double latitude) {
        double sin = Math.max(-0.9999, Math.min(0.9999, Math.sin(Math.toRadians(latitude))));
        return 0.5 - Math.log((1.0 + sin) / (1.0 - sin)) / (4.0 * Math.PI);
    }

    static double lat(double y) {
        return 90.0 - Math.toDegrees(2.0 * Math.atan(Math.exp((y - 0.5) * 2.0 * Math.PI)));
    }
}
