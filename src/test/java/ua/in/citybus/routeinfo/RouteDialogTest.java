/*
 * Drives the route dialog that opens from a row on the routes page, against a stub CityServer
 * started for each test. Static helpers open the dialog and find its tab fragments among the
 * dialog's child fragments. They also fetch the map tab's GoogleMap. Tests then check the info
 * tab's text, the stops list's rows and favourite icons, the polylines and markers for each
 * direction, and the add/remove button's effect on the selected routes. They also check that
 * showing the map leaves the cached route path unchanged across pause and resume.
 */
package ua.in.citybus.routeinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static ua.in.citybus.routes.RoutesTestSupport.drawerItem;
import static ua.in.citybus.routes.RoutesTestSupport.idle;
import static ua.in.citybus.routes.RoutesTestSupport.layout;
import static ua.in.citybus.routes.RoutesTestSupport.listOfType;
import static ua.in.citybus.routes.RoutesTestSupport.row;
import static ua.in.citybus.routes.RoutesTestSupport.startApp;
import static ua.in.citybus.routes.RoutesTestSupport.startAppController;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapProbe;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import stub.server.CityServer;
import ua.in.citybus.CityBusApplication;
import ua.in.citybus.MainActivity;
import ua.in.citybus.TestServer;
import ua.in.citybus.j.StopsSmartFragment;
import ua.in.citybus.model.FavStop;
import ua.in.citybus.model.TrackPoint;
import ua.in.citybus.routes.RoutesFragment;
import ua.in.citybus.sumy.R;

@RunWith(RobolectricTestRunner.class)
public class RouteDialogTest {

    /**
     * One server per test, stopped in tearDown so the next test starts its own.
     */
    private CityServer server;

    @Before
    public void setUp() throws Exception {
        server = TestServer.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Opens the routes page and taps the row of the bus route at that position, as a user does. */
    static RouteDialog openFromRoutesPage(MainActivity activity, int position) {
        // Switches the main screen to the routes page through the drawer, as a user would.
        drawerItem(activity, R.id.nav_routes);
        RoutesFragment page = (RoutesFragment) activity.getSupportFragmentManager().findFragmentByTag("routes_fragment");
        // listOfType(page, 1) picks one of the page's lists; position counts rows within that
        // list.
        row(listOfType(page, 1), position).performClick();
        // The dialog's window is attached on the frame after it shows.
        idle();
        idle();
        RouteDialog dialog = (RouteDialog) activity.getSupportFragmentManager().findFragmentByTag("routes_info_dialog");
        assertNotNull(dialog);
        // Lays out the dialog's view so its tabs and rows exist before anyone looks them up.
        layout(dialog.getView());
        idle();
        return dialog;
    }

    static <T extends Fragment> T tab(RouteDialog dialog, Class<T> type) {
        // Returns the first child fragment of the class asked for, and fails the test if there is
        // none.
        for (Fragment f : dialog.getChildFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        throw new AssertionError("no tab " + type.getSimpleName());
    }

    static GoogleMap mapOf(RouteMapFragment tab) {
        SupportMapFragment mapFragment = (SupportMapFragment) tab.getChildFragmentManager().findFragmentByTag("routes_info_map");
        GoogleMap[] map = new GoogleMap[1];
        // getMapAsync hands the map to a callback that runs once the looper is idled. The
        // one-element array carries the map out of the lambda.
        mapFragment.getMapAsync(m -> map[0] = m);
        idle();
        assertNotNull(map[0]);
        return map[0];
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static long visible(List<?> objects) {
        // The list must hold only markers or polylines, because anything else fails the cast.
        return objects.stream().filter(o -> o instanceof Marker ? ((Marker) o).isVisible() : ((Polyline) o).isVisible()).count();
    }

    @Test
    public void routesPageRowShowsInfoStopsAndMapAndAddsTheRouteToTheSelection() {
        // Saving stop 36 as a favourite before the app starts gives that stop's row a visible fav
        // icon.
        CityBusApplication.getInstance().getDatabase().saveFavStop(new FavStop("Rose Street", 36));
        MainActivity activity = startApp();
        // Row 3 of the list is route 17а, which is not yet selected, so the dialog offers to add
        // it.
        RouteDialog dialog = openFromRoutesPage(activity, 3);

        View info = tab(dialog, RouteInfoDataFragment.class).getView();
        assertEquals("17а", text(info, R.id.routes_info_name));
        assertEquals("Rose Street - City Hospital - Maple Street", text(info, R.id.routes_info_description));
        assertEquals("06:15", text(info, R.id.routes_info_work_start));
        assertEquals("21:40", text(info, R.id.routes_info_work_end));
        assertEquals("every 15 to 20 min", text(info, R.id.routes_info_interval));
        assertEquals(String.format(Locale.getDefault(), "%.2f UAH", 10.0f), text(info, R.id.routes_info_price));
        // The backward length of 1.9759 km is shown to one decimal, with the default locale's
        // separator.
        assertEquals(String.format(Locale.getDefault(), "%.1f km", 1.9759), text(info, R.id.routes_info_length_backward));

        RecyclerView stops = (RecyclerView) tab(dialog, StopsListFragment.class).getView();
        // 12 rows: a Forward header at row 0, five stops, a Backward header at row 6, and five
        // more stops.
        assertEquals(12, stops.getAdapter().getItemCount());
        assertEquals("Forward", text(row(stops, 0), R.id.text));
        assertEquals("Rose Street", text(row(stops, 1), R.id.text));
        assertEquals(View.VISIBLE, row(stops, 1).findViewById(R.id.fav).getVisibility());
        assertEquals(View.INVISIBLE, row(stops, 2).findViewById(R.id.fav).getVisibility());
        assertEquals("Backward", text(row(stops, 6), R.id.text));

        RouteMapFragment mapTab = tab(dialog, RouteMapFragment.class);
        GoogleMap map = mapOf(mapTab);
        List<Polyline> lines = MapProbe.objects(map, Polyline.class);
        List<Marker> markers = MapProbe.objects(map, Marker.class);
        assertEquals(2, lines.size());
        assertEquals(9, lines.get(0).getPoints().size());
        // Only the forward line is visible at first, with its five markers; markers 0 to 4 belong
        // to forward and 5 to 9 to backward.
        assertEquals(1, visible(lines));
        assertEquals(10, markers.size());
        assertEquals("Rose Street", markers.get(0).getTitle());
        assertEquals(5, visible(markers));
        // The backward button swaps which line and which markers are visible.
        mapTab.getView().findViewById(R.id.route_info_btn_backward).performClick();
        assertTrue(lines.get(1).isVisible());
        assertFalse(lines.get(0).isVisible());
        assertTrue(markers.get(5).isVisible());
        assertFalse(markers.get(0).isVisible());

        Button add = dialog.getView().findViewById(android.R.id.button3);
        assertEquals("Add to selected", add.getText().toString());
        add.performClick();
        idle();
        // Route 17 is appended after the ids already selected, and the dialog closes.
        assertEquals(Arrays.asList(12L, 6L, 8L, 49L, 17L), CityBusApplication.getInstance().getSelectedRouteIds());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("routes_info_dialog"));
        activity.onBackPressed();
        idle();
        // Back returns to the map, whose route strip now reflects the larger selection.
        RecyclerView strip = activity.findViewById(R.id.map_routes_recycler);
        assertEquals(6, strip.getAdapter().getItemCount());
    }

    @Test
    public void aStopOpensItsArrivalsAndTheButtonRemovesASelectedRoute() {
        MainActivity activity = startApp();
        // Row 0 is route 6, which is already selected, so the button offers to remove it.
        RouteDialog dialog = openFromRoutesPage(activity, 0);
        Button remove = dialog.getView().findViewById(android.R.id.button3);
        assertEquals("Remove from selected", remove.getText().toString());
        remove.performClick();
        idle();
        assertEquals(Arrays.asList(12L, 8L, 49L), CityBusApplication.getInstance().getSelectedRouteIds());

        dialog = openFromRoutesPage(activity, 0);
        RecyclerView stops = (RecyclerView) tab(dialog, StopsListFragment.class).getView();
        // Tapping a stop row replaces the page with StopsSmartFragment for that stop's id and
        // closes the dialog.
        row(stops, 2).performClick();
        idle();
        Fragment page = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertTrue(page instanceof StopsSmartFragment);
        assertEquals(2L, page.getArguments().getLong("args_stops_id"));
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("routes_info_dialog"));
    }

    @Test
    public void theMapTabLeavesTheCachedRoutePathAsItWas() {
        ActivityController<MainActivity> app = startAppController();
        RouteDialog dialog = openFromRoutesPage(app.get(), 0);
        // Holds the cached path's own segment list, plus a copy to compare against after the map
        // is drawn.
        List<TrackPoint> path = CityBusApplication.getInstance().getRouteCache().getRoute(6L).getPath().getSegments();
        List<TrackPoint> before = new ArrayList<>(path);
        RouteMapFragment mapTab = tab(dialog, RouteMapFragment.class);
        mapOf(mapTab);

        // Two pause/resume cycles make the map tab draw again; the cached list must keep its 24
        // points in the same order.
        app.pause().resume();
        idle();
        app.pause().resume();
        idle();
        GoogleMap map = mapOf(mapTab);

        assertEquals(24, path.size());
        assertEquals(before, path);
        // The drawn forward line has 13 points, while the cached path keeps all 24 segments.
        assertEquals(13, MapProbe.objects(map, Polyline.class).get(0).getPoints().size());
    }
}
