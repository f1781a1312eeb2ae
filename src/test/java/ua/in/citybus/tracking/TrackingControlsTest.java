/*
 * Exercises the tracking page's controls against the stub server's fleet, using the map, activity
 * and wait helpers from TrackingTestBase. Each test starts the server, optionally pins its clock,
 * launches, waits for map markers or strip items, then taps a marker, strip item or button.
 * Outcomes are read from the map through MapProbe, from the views, from fragments found by tag and
 * from Prefs. Expected values such as a vehicle's plates or a route's vehicle count come from the
 * server's fleet data, so the test and the app see the same source.
 */
package ua.in.citybus.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapProbe;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import stub.server.Fleet;
import ua.in.citybus.j.StopsSmartFragment;
import ua.in.citybus.model.Stop;
import ua.in.citybus.sumy.R;
import ua.in.citybus.util.Prefs;

/** The tracking page's controls: vehicle panel, routes strip, stops, layers and location. */
@RunWith(RobolectricTestRunner.class)
public class TrackingControlsTest extends TrackingTestBase {

    /**
     * Keeps only visible markers tagged with a Stop, leaving out vehicle markers and hidden stops.
     */
    private List<Marker> stopMarkers() {
        List<Marker> list = new ArrayList<>();
        for (Marker m : MapProbe.markers(map)) {
            if (m.getTag() instanceof Stop && m.isVisible()) {
                list.add(m);
            }
        }
        return list;
    }

    @Test
    public void tappingAVehicleOpensItsPanel() throws Exception {
        long start = System.currentTimeMillis();
        // The server clock is pinned at start, so vehicle data stays fixed while the test waits.
        startServer().setClock(() -> start);
        launch();
        // Takes the second vehicle that route 8 runs at the pinned time as the one to tap.
        Fleet.Vehicle bus = server.getFleet().ofRoute(server.getData().current().routes.get(8L), start).get(1);
        waitFor("vehicle " + bus.id, () -> vehicleMarker(bus.id) != null);

        MapProbe.clickMarker(map, vehicleMarker(bus.id));
        // The panel counts as open once its vertical translation reaches 0.
        waitFor("the panel", () -> activity.findViewById(R.id.info).getTranslationY() == 0f);

        assertEquals(bus.plates, ((TextView) activity.findViewById(R.id.plates)).getText().toString());
        assertEquals("8", ((TextView) activity.findViewById(R.id.route)).getText().toString());
        assertEquals(String.valueOf(bus.speed), ((TextView) activity.findViewById(R.id.speed)).getText().toString());
        long age = Long.parseLong(((TextView) activity.findViewById(R.id.last_updated)).getText().toString());
        long lag = start / 1000 - bus.timeSec;
        // The age shown is in seconds; lag is the pinned time in seconds minus the vehicle's time.
        // For a start of 1,000,000,000 ms and timeSec 999,940, lag is 60, and ages 59 to 75 pass.
        assertTrue("age " + age + " lag " + lag, age >= lag - 1 && age <= lag + 15);
    }

    @Test
    public void theStripShowsCountsAndARouteTapDrawsItsLineAndStops() throws Exception {
        // commit writes synchronously, so the setting is in place before launch.
        Prefs.getPrefs().edit().putBoolean("show_buses_count", true).commit();
        startServer();
        launch();
        // Default selection 12, 6, 8, 49: route 8 runs 4 vehicles.
        waitFor("the counts", () -> stripItem(2) != null
                && "4".equals(((TextView) stripItem(2).findViewById(R.id.route_count)).getText().toString()));
        assertEquals("8", ((TextView) stripItem(2).findViewById(R.id.route_name)).getText().toString());
        // Before any route is tapped, the map has no polylines.
        assertTrue(MapProbe.polylines(map).isEmpty());

        stripItem(2).performClick();
        waitFor("the line", () -> !MapProbe.polylines(map).isEmpty());
        assertTrue(MapProbe.polylines(map).get(0).isVisible());
        // The tapped route also brings more than one visible stop marker.
        assertTrue(stopMarkers().size() > 1);

        // A stop marker opens that stop's arrivals.
        Stop stop = (Stop) stopMarkers().get(0).getTag();
        MapProbe.clickMarker(map, stopMarkers().get(0));
        waitFor("the arrivals", () -> fragment("stops_smart_fragment") != null);
        assertTrue(fragment("stops_smart_fragment") instanceof StopsSmartFragment);
        // The stops fragment receives the tapped marker's stop id under args_stops_id.
        assertEquals(stop.getId(), fragment("stops_smart_fragment").getArguments().getLong("args_stops_id"));
    }

    @Test
    public void aLongTapOpensTheRouteDialogAndMoreOpensTheRoutesSelectDialog() throws Exception {
        startServer();
        launch();
        // Waits for item 4, the one after the four selected routes, which opens the routes select
        // dialog.
        waitFor("the strip", () -> stripItem(4) != null);

        stripItem(0).performLongClick();
        waitFor("the route dialog", () -> fragment("routes_info_dialog") != null);
        // Item 0 is route 12, the first of the default selection.
        assertEquals(12L, fragment("routes_info_dialog").getArguments().getLong("route_id"));
        ((DialogFragment) fragment("routes_info_dialog")).dismiss();

        stripItem(4).performClick();
        waitFor("the routes select dialog", () -> fragment("routes_select_dialog") != null);
    }

    @Test
    public void theLayersDialogSwitchesMapTypeAndTraffic() throws Exception {
        startServer();
        launch();
        activity.findViewById(R.id.btn_layers).performClick();
        waitFor("the layers dialog", () -> fragment("map_layers_dialog") != null
                && fragment("map_layers_dialog").getView() != null);

        DialogFragment dialog = (DialogFragment) fragment("map_layers_dialog");
        ((RadioButton) dialog.getView().findViewById(R.id.map_layers_satellite)).performClick();
        ((CheckBox) dialog.getView().findViewById(R.id.map_layers_traffic)).performClick();
        // Both choices apply to the map asynchronously, so the test waits for them together.
        waitFor("satellite with traffic", () -> map.getMapType() == GoogleMap.MAP_TYPE_SATELLITE && map.isTrafficEnabled());
        // The chosen map type is also stored in Prefs.
        assertEquals(GoogleMap.MAP_TYPE_SATELLITE, Prefs.getMapType());
    }

    @Test
    public void theLocationButtonMovesTheCameraToTheLastLocation() throws Exception {
        Application app = org.robolectric.RuntimeEnvironment.getApplication();
        // Location permissions and a last known GPS fix are set before launch, so the button has a
        // location to move to.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(50.9201);
        here.setLongitude(34.7805);
        here.setTime(System.currentTimeMillis());
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        startServer();
        launch();

        activity.findViewById(R.id.btn_location).performClick();
        waitFor("the camera at the location", () -> {
            LatLng target = map.getCameraPosition().target;
            // 1e-6 degrees is roughly a tenth of a metre, so the camera must sit on the fix.
            return Math.abs(target.latitude - 50.9201) < 1e-6 && Math.abs(target.longitude - 34.7805) < 1e-6;
        });
        assertNotNull(map);
    }
}
