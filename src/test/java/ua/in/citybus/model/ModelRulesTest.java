/*
 * Checks the transit model built from the app's database: route path segments and their cumulative
 * times, per-direction stop maps and offsets, journey ordering, Stop parcelling and vehicle
 * arrival prediction. Every test reads the same fixed data, mainly route 6, route 8 and stops 1 to
 * 14, through the single TransitDatabase field, so each expected number depends on that data set.
 * Robolectric supplies the application context and a working Parcel.
 */
package ua.in.citybus.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import android.os.Parcel;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import ua.in.citybus.CityBusApplication;
import ua.in.citybus.util.TransitDatabase;
import ua.in.citybus.util.Utils;

@RunWith(RobolectricTestRunner.class)
public class ModelRulesTest {

    /**
     * Taken from the application singleton when the test instance is built, and shared by every
     * test method.
     */
    private final TransitDatabase db = CityBusApplication.getInstance().getDatabase();

    @Test
    public void routePathAndStopJsonGiveSegmentsAndStopPlaces() {
        Route route = db.getRoute(6);
        RoutePath path = route.getPath();
        assertEquals(24, path.getSegmentCount());
        // Route 6 has 24 equal segments of 247 m, so the total length is 24 × 247 = 5928.
        assertEquals(24 * 247.0, path.getTotalLength(), 0.01);
        // Each segment starts where the ones before it end.
        assertEquals(2 * 247.0, path.segmentAt(2).getTime(), 0.01);
        assertEquals(50.91, path.segmentAt(2).getPosition().latitude, 1e-6);

        // Forward stops are keyed by their position in that direction, so key 2 is the third stop;
        // its offset of 493.9 lies just before the start of segment 2 at 2 × 247 = 494.
        RouteInfo second = route.getStopsByDirection(Route.DIRECTION_FORWARD).get(2L);
        assertEquals(2, second.getIndex());
        assertEquals(493.9, second.getOffset(), 0.01);
        // Key 0 holds each direction's first stop.
        assertEquals(1L, route.getStopsByDirection(Route.DIRECTION_FORWARD).get(0L).getStopId());
        assertEquals(8L, route.getStopsByDirection(Route.DIRECTION_BACKWARD).get(0L).getStopId());
        // The backward direction lists ids 8 to 14 in order, which is why stop 12 resolves to the
        // backward direction in the next check.
        assertEquals(Arrays.asList(8L, 9L, 10L, 11L, 12L, 13L, 14L), route.getRouteIdsByDirection(Route.DIRECTION_BACKWARD));
        assertEquals(Route.DIRECTION_BACKWARD, route.getDirectionOfStop(12));
        assertFalse(route.startsAtStop(1));
        // Time between forward positions 2 and 5 is the difference of their offsets: 1975.7 −
        // 493.9 = 1481.8.
        assertEquals(1975.7 - 493.9, route.getStops().timeBetween(2, 5, Route.DIRECTION_FORWARD), 0.01);
    }

    @Test
    public void journeysOrderByPriceThenCostThenInterval() {
        Route bus6 = db.getRoute(6);
        Route bus8 = db.getRoute(8);
        Stop westGate = db.getStop(1);
        Stop library = db.getStop(3);
        Stop eastDepot = db.getStop(7);
        // The transfer rides route 6 from stop 1 to stop 3, then route 8 from stop 3 to stop 7,
        // both forward.
        Journey transfer = new Journey(bus6, bus8, westGate, library, library, eastDepot, Route.DIRECTION_FORWARD, Route.DIRECTION_FORWARD);
        Journey longRide = new Journey(bus6, westGate, eastDepot, Route.DIRECTION_FORWARD);
        Journey shortRide = new Journey(bus6, westGate, library, Route.DIRECTION_FORWARD);
        List<Journey> journeys = new ArrayList<>(Arrays.asList(transfer, longRide, shortRide));

        // Sorting uses Journey's own ordering; both single rides come first, the shorter one ahead
        // of the longer, and the transfer comes last.
        Collections.sort(journeys);

        assertSame(shortRide, journeys.get(0));
        assertSame(longRide, journeys.get(1));
        assertSame(transfer, journeys.get(2));

        // Boarding after the alight stop rides on round the path, on the first leg as on the second.
        Journey roundRide = new Journey(bus6, db.getStop(5), db.getStop(2), Route.DIRECTION_FORWARD);
        // Boarding at stop 5 and getting off at stop 2 wraps round the path: 2963.6 less the
        // forward stretch from 2 to 5 (1481.8) leaves a first leg of 1481.8.
        assertEquals(2963.6 - (1975.7 - 493.9), roundRide.getFirstLength(), 0.01);
    }

    @Test
    public void aStopParcelledBeforeItsRouteListWasReadKeepsItsRoutes() {
        Parcel parcel = Parcel.obtain();
        // Stop 1 is written straight from the database, before anything has read its route list,
        // so the parcel has to carry the route ids itself.
        db.getStop(1).writeToParcel(parcel, 0);
        // Rewinds the parcel so createFromParcel reads from the first byte that was written.
        parcel.setDataPosition(0);
        assertEquals(Arrays.asList(6L, 104L), Stop.CREATOR.createFromParcel(parcel).getRouteIds());
        parcel.recycle();
    }

    @Test
    public void arrivalIsPredictedFromWhereTheVehicleIsOnItsRoute() {
        Route route = db.getRoute(6);
        // Halfway along segment 2, which starts at the second stop.
        LatLng from = route.getPath().segmentAt(2).getPosition();
        LatLng to = route.getPath().segmentAt(3).getPosition();
        long now = Utils.getServerTime();
        // The fix sits midway between the starts of segments 2 and 3; the timestamp is server time
        // divided by 1000, that is, in seconds.
        VehiclePosition fix = new VehiclePosition(1, "AA 1234", (from.latitude + to.latitude) / 2,
                (from.longitude + to.longitude) / 2, 20, 90, 1, now / 1000, "6", 6, "", 0, false);
        Vehicle vehicle = new Vehicle(fix);
        vehicle.setRoute(route);

        // The midpoint maps to stop position 2, the last stop the vehicle has passed.
        assertEquals(2, vehicle.predictStop(fix));

        // About 1358 m to stop 5 at the route's 19.5 km/h is about 251 s.
        Arrival ahead = new Arrival(vehicle, route.getStopsByDirection(Route.DIRECTION_FORWARD).get(5L));
        // Distance left is stop 5's offset 1975.7 minus the vehicle's place, which is segment 2's
        // start (494) plus half a segment (123.5). That gives about 1358, with a tolerance of 2.
        assertEquals(1975.7 - 494 - 123.5, ahead.getOffset(), 2.0);
        // 251 s is about 4.2 minutes, reported as 4.
        assertEquals(4, ahead.getMinutes());
        // A stop already passed, or on the other direction, gets no prediction.
        assertEquals(-1, new Arrival(vehicle, route.getStopsByDirection(Route.DIRECTION_FORWARD).get(1L)).getMinutes());
        // Key 10 is taken from the backward map, while the vehicle is on the forward direction.
        assertEquals(-1, new Arrival(vehicle, route.getStopsByDirection(Route.DIRECTION_BACKWARD).get(10L)).getMinutes());
    }
}
