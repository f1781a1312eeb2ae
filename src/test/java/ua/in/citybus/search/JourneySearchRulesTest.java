/*
 * Robolectric tests of SearchViewModel over the app's own database cover direct versus
 * one-transfer results, the walking radius and the vehicle-type filter. Each search builds a new
 * model, sets origin and destination, calls search() and waits on the model's loading value before
 * reading its routes. Expected results are reduced to short strings so that order and transfer
 * stops can be compared in one assertion.
 */
package ua.in.citybus.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static ua.in.citybus.search.SearchTestSupport.until;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.SphericalUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
import java.util.List;

import ua.in.citybus.CityBusApplication;
import ua.in.citybus.model.Journey;
import ua.in.citybus.util.Prefs;

/** The search engine over the local database: direct and one-transfer journeys, radius and vehicle types. */
@RunWith(RobolectricTestRunner.class)
public class JourneySearchRulesTest {

    /**
     * Converts a database stop id to its map position, so searches start and end exactly on stops.
     */
    static LatLng stop(long id) {
        return CityBusApplication.getInstance().getDatabase().getStop(id).getPosition();
    }

    /**
     * A new model for each call keeps one search's results and state away from the next.
     */
    static List<Journey> search(LatLng from, LatLng to) {
        SearchViewModel model = new SearchViewModel();
        model.origin.setValue(from);
        model.destination.setValue(to);
        model.search();
        until("the search", () -> model.loading.getValue());
        return model.routes.getValue();
    }

    /**
     * A direct journey reads as its route name, such as "6"; a transfer reads as
     * first>second@alight-board, so "12>6@12-3" means leaving route 12 at stop 12 and boarding
     * route 6 at stop 3.
     */
    static String names(Journey journey) {
        return journey.isTransfer() ? journey.getFirstRoute().getName() + ">" + journey.getSecondRoute().getName()
                + "@" + journey.getFirstAlight().getId() + "-" + journey.getSecondBoard().getId()
                : journey.getFirstRoute().getName();
    }

    @Test
    public void directComesBeforeTheDearerTransferAndTheTransferChangesAtTheNearStop() {
        // West Gate to Chestnut Street: route 6 direct, and trolleybuses 4 then 2 changing at Market Square.
        List<Journey> found = search(stop(1), stop(6));
        // Two results, and the direct route comes first.
        assertEquals(2, found.size());
        assertEquals("6", names(found.get(0)));
        assertEquals("4>2@11-11", names(found.get(1)));

        // School Lane has route 12 only: 12 to Library (12), a short walk to Library (3), then 6.
        found = search(stop(26), stop(6));
        assertEquals(1, found.size());
        assertEquals("12>6@12-3", names(found.get(0)));
        assertEquals(26L, found.get(0).getFirstBoard().getId());
        assertEquals(6L, found.get(0).getSecondAlight().getId());
    }

    @Test
    public void stopsFartherThanTheWalkingRadiusAreNotUsed() {
        // A point 200 m due north (heading 0) of stop 26: a 150 m radius reaches no stop, while
        // 250 m reaches stop 26 and gives one journey.
        LatLng north = SphericalUtil.computeOffset(stop(26), 200, 0);
        Prefs.setSearchRadiusValue(150);
        assertTrue(search(north, stop(6)).isEmpty());
        Prefs.setSearchRadiusValue(250);
        assertEquals(1, search(north, stop(6)).size());
    }

    @Test
    public void onlyRoutesOfTheChosenVehicleTypesAreUsed() {
        // Types are kept as strings; with only "2" just the trolleybus transfer is left, and with
        // only "1" just direct route 6.
        Prefs.setSearchVehicleTypes(Collections.singleton("2"));
        List<Journey> found = search(stop(1), stop(6));
        assertEquals(1, found.size());
        assertEquals("4>2@11-11", names(found.get(0)));

        Prefs.setSearchVehicleTypes(Collections.singleton("1"));
        found = search(stop(1), stop(6));
        assertEquals(1, found.size());
        assertEquals("6", names(found.get(0)));
        assertFalse(found.get(0).isTransfer());
    }
}
