/*
 * Prints the main screen as the app shows it against a local CityServer. The server is started and
 * Remote Config is pointed at it, then the activity is built. Once a vehicle marker appears or 15
 * s pass, the view tree and each map marker are written to standard output. The server is stopped
 * in a finally block whatever happens.
 */
package ua.in.citybus;

import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapProbe;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

import stub.server.CityServer;
import ua.in.citybus.model.Vehicle;
import ua.in.citybus.tracking.TrackingMapFragment;

/**
 * The start command (README): the server stand-in on this machine, then the app under Robolectric with Remote
 * Config pointing at it; prints what the main screen shows, the views with their texts and the map's markers.
 * Not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
public class ShowMainScreen {

    @Test
    public void show() throws Exception {
        // Runs before the activity is built, so the Remote Config values already point at the
        // local server when it starts.
        CityServer server = TestServer.start();
        try {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            TrackingMapFragment tracking = (TrackingMapFragment) activity.getSupportFragmentManager()
                    .findFragmentByTag("tracking_fragment");
            GoogleMap map = MapProbe.mapOf(tracking, "tracking_map_fragment");
            List<Marker> markers = MapProbe.markers(map);
            // Polls every 100 ms, idling the main looper so replies posted from network threads
            // get handled. It stops early once any marker's tag is a Vehicle; after 15 s it goes
            // on with whatever markers there are.
            for (long end = System.currentTimeMillis() + 15000; System.currentTimeMillis() < end; Thread.sleep(100)) {
                ShadowLooper.idleMainLooper();
                markers = MapProbe.markers(map);
                if (markers.stream().anyMatch(m -> m.getTag() instanceof Vehicle)) break;
            }
            System.out.println("=== Main screen (server stand-in at " + server.getBaseUrl() + ")");
            print(activity.getWindow().getDecorView(), "", activity.getResources());
            System.out.println("=== Map markers");
            for (Marker marker : markers) {
                Object tag = marker.getTag();
                // Vehicle markers name the vehicle and its route; any other tag, null included, is
                // printed through String.valueOf.
                String what = tag instanceof Vehicle
                        ? "vehicle " + ((Vehicle) tag).getName() + " on route " + ((Vehicle) tag).getRoute().getName()
                        : String.valueOf(tag);
                System.out.println(marker.getPosition() + " " + what);
            }
        } finally {
            server.stop();
        }
    }

    private static void print(View view, String indent, Resources resources) {
        // An invisible view is left out together with its whole subtree, matching what is on
        // screen.
        if (view.getVisibility() != View.VISIBLE) return;
        StringBuilder line = new StringBuilder(indent).append(view.getClass().getSimpleName());
        if (view.getId() != View.NO_ID) {
            try {
                // An id with no resource entry is printed as its number instead.
                line.append(" #").append(resources.getResourceEntryName(view.getId()));
            } catch (Resources.NotFoundException e) {
                line.append(" #").append(view.getId());
            }
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            line.append(" \"").append(((TextView) view).getText()).append('"');
        }
        System.out.println(line);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Each level of depth adds two spaces of indent.
            for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i), indent + "  ", resources);
        }
    }
}
