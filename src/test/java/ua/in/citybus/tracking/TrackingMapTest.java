package ua.in.citybus.tracking;

import static org.junit.Assert.assertEquals;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;
import java.util.TreeMap;

import stub.server.Fleet;
import ua.in.citybus.model.Vehicle;

@RunWith(RobolectricTestRunner.class)
public class TrackingMapTest extends TrackingTestBase {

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
            Vehicle v = (Vehicle) m.getTag();
            map.put(v.getId(), v.getPosition());
        }
        return map;
    }

    @Test
    public void vehiclesOfTheSelectedRoutesShowWhereTheServerPutsThemAndMove() throws Exception {
        long start = System.currentTimeMillis();
        long[] clock = {start};
        startServer().setClock(() -> clock[0]);
        launch();

        Map<Long, LatLng> expected = serverVehicles(start, 6, 8, 12, 49);
        waitFor("the vehicles of routes 6, 8, 12, 49", () -> shownVehicles().equals(expected));

        clock[0] = start + 30000;
        Map<Long, LatLng> moved = serverVehicles(clock[0], 6, 8, 12, 49);
        waitFor("the vehicles at their next positions", () -> shownVehicles().equals(moved));
        assertEquals(expected.keySet(), moved.keySet());
    }
}
