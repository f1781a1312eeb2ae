/*
 * Checks which vehicle markers the tracking map shows against the positions the stub server's
 * fleet gives for the same routes and time. serverVehicles builds the expected id-to-position map
 * from the fleet, shownVehicles builds the same map from the markers' Vehicle tags, and the tests
 * wait until the two are equal. Tests pin or step the server clock to fix or move positions, move
 * the camera to bring other routes into smart view, switch the network strategy through remote
 * config, or seed a stale route selection. The one test that syncs server time resets the static
 * clock offset afterwards so later tests are not affected.
 */
package ua.in.citybus.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLngBounds;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import stub.server.Fleet;
import ua.in.citybus.CityBusApplication;
import ua.in.citybus.model.Vehicle;
import ua.in.citybus.sumy.R;
import ua.in.citybus.util.Prefs;
import ua.in.citybus.util.Utils;

@RunWith(RobolectricTestRunner.class)
public class TrackingMapTest extends TrackingTestBase {

    /**
     * Keys are vehicle ids, so equality with shownVehicles compares each vehicle's position as
     * well as the set of vehicles.
     */
    private Map<Long, LatLng> serverVehicles(long time, long... routeIds) {
        Map<Long, LatLng> map = new TreeMap<>();
        for (long id : routeIds) {
            for (Fleet.Vehicle v : server.getFleet().ofRoute(server.getData().current().routes.get(id), time)) {
                map.put(v.id, new LatLng(v.lat, v.lng));
            }
        }
        return map;
    }

    private Map<Long, LatLng> shownVehicles() {
        Map<Long, LatLng> map = new TreeMap<>();
        for (Marker m : vehicleMarkers()) {
            // Each vehicle marker's tag holds the app's Vehicle, whose id and position are what
            // the map shows.
            Vehicle v = (Vehicle) m.getTag();
            map.put(v.getId(), v.getPosition());
        }
        return map;
    }

    @Test
    public void vehiclesOfTheSelectedRoutesShowWhereTheServerPutsThemAndMove() throws Exception {
        long start = System.currentTimeMillis();
        // A one-element array lets the clock lambda read a value the test changes later.
        long[] clock = {start};
        startServer().setClock(() -> clock[0]);
        // The settings' default: markers move along the route paths (the test server sets static ones).
        Prefs.getPrefs().edit().putString("draw_mode", "2").commit();
        launch();

        // Routes 6, 8, 12 and 49 are the default selection.
        Map<Long, LatLng> expected = serverVehicles(start, 6, 8, 12, 49);
        waitFor("the vehicles of routes 6, 8, 12, 49", () -> shownVehicles().equals(expected));

        // Advancing the server clock 30 s moves the fleet; the markers must reach the new
        // positions.
        clock[0] = start + 30000;
        Map<Long, LatLng> moved = serverVehicles(clock[0], 6, 8, 12, 49);
        waitFor("the vehicles at their next positions", () -> shownVehicles().equals(moved));
        // Moving changes positions only, never which vehicles are shown.
        assertEquals(expected.keySet(), moved.keySet());
        // Vehicles came, so the status icon shows nothing.
        assertEquals(View.GONE, activity.findViewById(R.id.status).getVisibility());
    }

    @Test
    public void otherRoutesShowOnlyInSmartViewInsideTheVisibleBounds() throws Exception {
        long start = System.currentTimeMillis();
        startServer().setClock(() -> start);
        launch();
        Map<Long, LatLng> selected = serverVehicles(start, 6, 8, 12, 49);
        waitFor("the selected routes' vehicles", () -> shownVehicles().keySet().equals(selected.keySet()));

        // The first vehicle of route 101, which is not selected, is used to test smart view.
        Fleet.Vehicle trolley = server.getFleet().ofRoute(server.getData().current().routes.get(101L), start).get(0);
        // Zoom 17 centred on that vehicle keeps the visible bounds small.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(trolley.lat, trolley.lng), 17));
        waitFor("the trolleybus in smart view", () -> shownVehicles().containsKey(trolley.id));
        LatLngBounds visible = map.getProjection().getVisibleRegion().latLngBounds;
        for (Map.Entry<Long, LatLng> v : shownVehicles().entrySet()) {
            // Only vehicles of unselected routes are checked; selected ones may show outside the
            // view.
            if (!selected.containsKey(v.getKey())) {
                assertTrue(v.getKey() + " outside the view", visible.contains(v.getValue()));
            }
        }

        // At zoom 12 elsewhere, the other routes' vehicles must disappear again.
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(50.91, 34.80), 12));
        waitFor("only the selected routes again", () -> shownVehicles().keySet().equals(selected.keySet()));
    }

    @Test
    public void withNetworkStrategyOneTheLiveFeedBringsTheVehiclesAndTheServerTimeIsSynced() throws Exception {
        // The server clock runs 600000 ms (ten minutes) ahead, so a synced server time is
        // distinguishable from the device clock.
        long start = System.currentTimeMillis() + 600000;
        startServer().setClock(() -> start);
        remoteConfig("network_strategy", "1");
        try {
            launch();
            Map<Long, LatLng> expected = serverVehicles(start, 6, 8, 12, 49);
            waitFor("the vehicles from the feed", () -> shownVehicles().equals(expected));
            // The synced time must land within 5 s of the server's pinned clock.
            waitFor("the server time", () -> Math.abs(Utils.getServerTime() - start) < 5000);

            List<String> requests = server.getRequests();
            assertTrue(requests.contains("POST /api/sumy/sync?v=120"));
            assertTrue(requests.stream().anyMatch(r -> r.startsWith("GET /feed/bus49.json?time=")));
            // With this strategy the feed is used and the update endpoint is never called.
            assertFalse(requests.stream().anyMatch(r -> r.contains("/api/sumy/update")));
        } finally {
            // The clock offset is the app's static state; later tests start from an unsynced clock.
            Field offset = Utils.class.getDeclaredField("serverTimeOffset");
            offset.setAccessible(true);
            offset.setLong(null, 0L);
        }
    }

    @Test
    public void aSelectedRouteTheDatabaseNoLongerHoldsIsLeftOut() throws Exception {
        // A selection kept from before an upgrade that deleted route 999.
        CityBusApplication.getInstance().setSelectedRouteIds(new ArrayList<>(Arrays.asList(6L, 999L)));
        long start = System.currentTimeMillis();
        startServer().setClock(() -> start);
        launch();

        // Only route 6 is expected, since route 999 is not in the data.
        Map<Long, LatLng> expected = serverVehicles(start, 6);
        waitFor("the vehicles of route 6", () -> shownVehicles().equals(expected));
        waitFor("the strip", () -> stripItem(1) != null);
        // The strip holds two items: route 6 and the item that follows the routes.
        assertEquals(2, ((RecyclerView) activity.findViewById(R.id.map_routes_recycler)).getAdapter().getItemCount());
    }
}
