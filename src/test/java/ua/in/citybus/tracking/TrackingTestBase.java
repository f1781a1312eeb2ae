package ua.in.citybus.tracking;


import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapProbe;
import com.google.android.gms.maps.model.Marker;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import stub.server.CityServer;
import ua.in.citybus.Waiting;
import ua.in.citybus.CityBusApplication;
import ua.in.citybus.MainActivity;
import ua.in.citybus.TestServer;
import ua.in.citybus.model.Vehicle;
import ua.in.citybus.sumy.R;
import ua.in.citybus.tutorial.AdBlockMonitor;
import ua.in.citybus.util.Prefs;

/** Starts the server stand-in and the app on the tracking page, with the tutorial skipped. */
public abstract class TrackingTestBase {

    /**
     * Set by startServer() and launch(); tearDown checks each for null, since a test may fail
     * before setting them.
     */
    protected CityServer server;
    protected ActivityController<MainActivity> controller;
    protected MainActivity activity;
    protected GoogleMap map;

    /**
     * Animated markers tick on every frame for as long as they live; with the choreographer running
     * free, each idle of the main looper would run them forever. Paused, frames come only when a test
     * moves the clock.
     */
    @Before
    public void pauseFrames() {
        ShadowChoreographer.setPaused(true);
        // The database update question waits for its own tests.
        Prefs.setDbUpdateMethod(0);
        restoreConfig();
    }

    /**
     * Remote Config outlives a test (it belongs to the first test's FirebaseApp), so the keys these tests
     * change start and end at their defaults.
     */
    protected static void restoreConfig() {
        remoteConfig("network_strategy", "0");
        remoteConfig("db_version", "1558000000");
        remoteConfig("mapping_version", "0");
    }

    protected static void remoteConfig(String key, String value) {
        // A fetched value reaches the app's reads only once it is activated.
        CityBusApplication.getInstance().getRemoteConfig().setFetchedValue(key, value);
        CityBusApplication.getInstance().getRemoteConfig().activateFetched();
    }

    protected CityServer startServer() throws IOException {
        // A new server for each test, kept so tearDown can stop it.
        server = TestServer.start();
        return server;
    }

    /** Starts the app with the tutorial skipped, so the tracking page asks about database updates. */
    protected MainActivity launch() {
        // Must run before the activity is built, because setup() runs create, start and resume at
        // once.
        AdBlockMonitor.setAllStatuses(false);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // Lets tasks posted during start-up run before the map field is read.
        ShadowLooper.idleMainLooper();
        map = appMap();
        return activity;
    }

    /** The map the tracking page was handed. */
    GoogleMap appMap() {
        try {
            // Reads the fragment's private field "map"; if it is renamed, every test fails with
            // this AssertionError.
            java.lang.reflect.Field field = TrackingMapFragment.class.getDeclaredField("map");
            field.setAccessible(true);
            return (GoogleMap) field.get(tracking());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    TrackingMapFragment tracking() {
        return (TrackingMapFragment) activity.getSupportFragmentManager().findFragmentByTag("tracking_fragment");
    }

    Fragment fragment(String tag) {
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /** The strip's item at the position, once laid out. */
    View stripItem(int position) {
        RecyclerView strip = activity.findViewById(R.id.map_routes_recycler);
        RecyclerView.ViewHolder holder = strip.findViewHolderForAdapterPosition(position);
        // Null until the RecyclerView has laid out that position, which is why callers wait on it.
        return holder == null ? null : holder.itemView;
    }

    Marker vehicleMarker(long id) {
        for (Marker m : vehicleMarkers()) {
            // vehicleMarkers() keeps only Vehicle-tagged markers, so the cast holds.
            if (((Vehicle) m.getTag()).getId() == id) {
                return m;
            }
        }
        return null;
    }

    List<Marker> vehicleMarkers() {
        List<Marker> list = new ArrayList<>();
        for (Marker m : MapProbe.markers(map)) {
            if (m.getTag() instanceof Vehicle) {
                list.add(m);
            }
        }
        return list;
    }

    /**
     * Runs the main looper until the condition holds; network replies come from other threads. Each
     * round moves the clock by one frame, so layout passes (and the sync barriers they hold) finish.
     */
    public static void waitFor(String what, BooleanSupplier condition) {
        // 16 ms is one frame at 60 frames per second.
        Waiting.until(what, () -> ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS), condition);
    }

    @After
    public void tearDown() {
        // Runs the activity down to destroy, then idles so tasks posted during teardown run here,
        // before the server stops.
        if (controller != null) {
            controller.pause().stop().destroy();
            ShadowLooper.idleMainLooper();
        }
        if (server != null) {
            server.stop();
        }
        restoreConfig();
    }
}
