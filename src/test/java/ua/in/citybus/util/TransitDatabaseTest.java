/*
 * Checks the application's TransitDatabase against the data imported when the app starts: route
 * lookups and their ordering, stop searches by distance, bounds and name, favourite stops, and how
 * a route selection is stored in Prefs and posted as a sticky IdsHolder event. The expected counts
 * and ids (10 routes, 61 stops, stops 4 and 11 for "market") tie these tests to that bundled data,
 * and the saved-then-removed favourite expects a database with no favourites when the test starts.
 */
package ua.in.citybus.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import ua.in.citybus.CityBusApplication;
import ua.in.citybus.c.IdsHolder;
import ua.in.citybus.model.FavStop;
import ua.in.citybus.model.Route;
import ua.in.citybus.model.Stop;

@RunWith(RobolectricTestRunner.class)
public class TransitDatabaseTest {

    private final CityBusApplication app = CityBusApplication.getInstance();
    private final TransitDatabase db = app.getDatabase();

    /**
     * Keeps the list's order, so comparing its result with assertEquals also checks the order of
     * the stops.
     */
    private static List<Long> idsOf(List<Stop> stops) {
        List<Long> ids = new ArrayList<>();
        for (Stop stop : stops) ids.add(stop.getId());
        return ids;
    }

    @Test
    public void theAssetIsImportedAtStartAndMarkedDone() {
        // With both filters null, nothing is restricted and every route is returned.
        assertEquals(10, db.findRoutes(null, null).size());
        assertEquals(61, db.getAllStops().size());
        assertEquals(1558000000, Prefs.getDataBoxVersion());
        Route route = db.getRoute(17);
        assertEquals("17\u0430", route.getName());
        assertEquals(1017, route.getTrackerId());
    }

    @Test
    public void routesAreFoundByIdAndTypeInTypeThenNumberOrder() {
        // The second argument filters by route type as strings; type "2" yields four routes, and
        // the first is named "1" because results sort by type and then number.
        List<Route> trolleybuses = db.findRoutes(null, Collections.singleton("2"));
        assertEquals(4, trolleybuses.size());
        assertEquals("1", trolleybuses.get(0).getName());
        // Ids asked for as 101, 12, 6 come back as 6, 12, 101, so findRoutes does not keep the
        // requested order.
        List<Route> some = db.findRoutes(Arrays.asList(101L, 12L, 6L), null);
        assertEquals(Arrays.asList(6L, 12L, 101L), Arrays.asList(some.get(0).getId(), some.get(1).getId(), some.get(2).getId()));
        // The result is keyed by type, not indexed: types 1 and 2 give two groups, and key 2 holds
        // the same four routes found above.
        assertEquals(2, db.groupRoutesByNumber(null, Arrays.asList(1, 2)).size());
        assertEquals(4, db.groupRoutesByNumber(null, Arrays.asList(1, 2)).get(2).size());
        // The selection's order is kept.
        assertEquals(12L, db.findRoutesOrdered(Arrays.asList(12L, 6L), null, true).get(0).getId());
    }

    @Test
    public void stopsAreFoundNearAPointInBoundsAndByName() {
        Stop market = db.getStop(4);
        // Each stop found near the point carries its distance, which must not exceed the 100 asked
        // for; stop 4 itself and stop 11 are both within it.
        List<Stop> near = db.findStopsNear(market.getPosition(), 100);
        assertTrue(idsOf(near).contains(4L));
        assertTrue(idsOf(near).contains(11L));
        for (Stop stop : near) assertTrue(stop.getDistance() <= 100);

        // The bounds run from the south-west corner to the north-east one; every stop returned
        // must lie inside them, and stop 1 is among them.
        LatLngBounds bounds = new LatLngBounds(new LatLng(50.905, 34.775), new LatLng(50.915, 34.790));
        for (Stop stop : db.findStopsInBounds(bounds)) assertTrue(bounds.contains(stop.getPosition()));
        assertTrue(idsOf(db.findStopsInBounds(bounds)).contains(1L));

        List<Stop> found = db.searchStops("market");
        // A name search for "market" returns stop 4 before stop 11, in that order.
        assertEquals(Arrays.asList(4L, 11L), idsOf(found));
    }

    @Test
    public void favouriteStopsAreSavedAndRemoved() {
        // A favourite is looked up by its stop id, here 4; removing the saved object clears both
        // the lookup by id and the list.
        db.saveFavStop(new FavStop("Home", 4));
        FavStop saved = db.getFavStop(4);
        assertEquals("Home", saved.getName());
        assertEquals(1, db.getFavStops().size());

        db.removeFavStop(saved);
        assertNull(db.getFavStop(4));
        assertEquals(0, db.getFavStops().size());
    }

    @Test
    public void theSelectionIsStoredAndPostedAsACopy() {
        // Before any change, the sticky event holds the starting selection 12, 6, 8, 49.
        assertEquals(Arrays.asList(12L, 6L, 8L, 49L), EventBus.getDefault().getStickyEvent(IdsHolder.class).getIds());

        ArrayList<Long> ids = new ArrayList<>(Arrays.asList(6L, 101L));
        app.setSelectedRouteIds(ids);
        // The caller's list gains 8 after it is handed over, yet neither Prefs nor the posted
        // event sees it, and the posted list is a different object.
        ids.add(8L);

        assertEquals(Arrays.asList(6L, 101L), Prefs.getSelectedRouteIds());
        IdsHolder posted = EventBus.getDefault().getStickyEvent(IdsHolder.class);
        assertEquals(Arrays.asList(6L, 101L), posted.getIds());
        assertNotSame(ids, posted.getIds());
    }
}
