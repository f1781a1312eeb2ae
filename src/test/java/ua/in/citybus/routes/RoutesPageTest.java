/*
 * Robolectric tests drive the routes page of MainActivity against a stub city server that is
 * started before each test and stopped after it. Each test starts the app and opens the page
 * through the navigation drawer. It then checks the per-type route lists, the tracking icons, the
 * tick and select-all controls, and how a set selection reaches the application and the tracking
 * page. Frames are paused by the shared helpers, so every tap is followed by idle() or a bounded
 * until() wait before its effects are read.
 */
package ua.in.citybus.routes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static ua.in.citybus.routes.RoutesTestSupport.drawerItem;
import static ua.in.citybus.routes.RoutesTestSupport.iconOf;
import static ua.in.citybus.routes.RoutesTestSupport.idle;
import static ua.in.citybus.routes.RoutesTestSupport.listOfType;
import static ua.in.citybus.routes.RoutesTestSupport.row;
import static ua.in.citybus.routes.RoutesTestSupport.startApp;
import static ua.in.citybus.routes.RoutesTestSupport.until;

import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Locale;

import stub.server.CityServer;
import ua.in.citybus.CityBusApplication;
import ua.in.citybus.MainActivity;
import ua.in.citybus.TestServer;
import ua.in.citybus.routeinfo.RouteDialog;
import ua.in.citybus.sumy.R;
import ua.in.citybus.tracking.TrackingMapFragment;

@RunWith(RobolectricTestRunner.class)
public class RoutesPageTest {

    /**
     * The exact request line the page's live-count poll is expected to send; the first test looks
     * for it among the server's recorded requests.
     */
    private static final String STATUS = "POST /api/sumy/update/status/?v=120";

    private CityServer server;

    @Before
    public void setUp() throws Exception {
        // A fresh server for each test keeps recorded requests and edited data, such as route 6
        // losing its tracker, from leaking into the next test.
        server = TestServer.start();
    }

    @After
    public void tearDown() {
        // The third test stops and restarts the server itself; this stop ends whichever instance
        // is running when the test finishes.
        server.stop();
    }

    /**
     * The drawer step idles once, so the fragment is in place by the time it is looked up by its
     * tag.
     */
    private static RoutesFragment openPage(MainActivity activity) {
        drawerItem(activity, R.id.nav_routes);
        return (RoutesFragment) activity.getSupportFragmentManager().findFragmentByTag("routes_fragment");
    }

    /**
     * Throws ClassCastException if the id does not belong to a TextView.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void pageListsRoutesByTypeMarksLiveOnesAndSetsTheTickedSelection() {
        MainActivity activity = startApp();
        RoutesFragment page = openPage(activity);

        // There is one tab per vehicle type; the six type 1 rows and four type 2 rows add up to
        // the ten routes that the long-press test selects.
        assertEquals(2, ((TabLayout) page.getView().findViewById(R.id.tabs)).getTabCount());
        RecyclerView buses = listOfType(page, 1);
        assertEquals(6, buses.getAdapter().getItemCount());
        assertEquals(4, listOfType(page, 2).getAdapter().getItemCount());
        View first = row(buses, 0);
        assertEquals("6", text(first, R.id.routes_name));
        // Price and length are formatted in the default locale, so the expected text is built the
        // same way; for example 2.9636f with "%.1f" reads "3.0 km" where the decimal mark is a
        // dot.
        assertEquals(String.format(Locale.getDefault(), "%.2f UAH", 10.0f), text(first, R.id.routes_price));
        assertEquals("West Gate", text(first, R.id.routes_start_name));
        assertEquals("Market Square", text(first, R.id.routes_middle_name));
        assertEquals("East Depot", text(first, R.id.routes_finish_name));
        assertEquals(String.format(Locale.getDefault(), "%.1f km", 2.9636f), text(first, R.id.routes_length_forward));

        // Route 55 has no tracker in the app's data; the server's newer data gives it vehicles.
        assertEquals("55", text(row(buses, 5), R.id.routes_name));
        // The icon starts as off and turns on only after the poll answers; until gives up after 10
        // s.
        assertEquals(R.drawable.ic_location_off, iconOf(row(buses, 5), R.id.routes_tracking_enabled));
        until("the live counts", () -> iconOf(row(buses, 5), R.id.routes_tracking_enabled) == R.drawable.ic_location_on);
        assertTrue(server.getRequests().contains(STATUS));

        // Ticking route 17 (row 3) and then pressing Set commits it; idle lets the switch to the
        // tracking page run.
        row(buses, 3).findViewById(R.id.routes_check).performClick();
        page.getView().findViewById(R.id.routes_set).performClick();
        idle();

        // The newly ticked route comes last, after the routes that were already selected.
        assertEquals(Arrays.asList(12L, 6L, 8L, 49L, 17L), CityBusApplication.getInstance().getSelectedRouteIds());
        TrackingMapFragment tracking = (TrackingMapFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.fragment_container);
        assertTrue(tracking.isVisible());
        RecyclerView strip = activity.findViewById(R.id.map_routes_recycler);
        // The strip has six items for five routes; the extra one is the trailing "more" item that
        // opens the selection dialog.
        assertEquals(6, strip.getAdapter().getItemCount());
    }

    @Test
    public void selectAllTogglesTheTabLongPressTakesEveryTypeAndTheTabIsRestored() {
        MainActivity activity = startApp();
        RoutesFragment page = openPage(activity);
        // Set once the page shows: the tracking page's live feed (strategy 1) is not this test's.
        CityBusApplication.getInstance().getRemoteConfig().setFetchedValue("network_strategy", "1");
        CityBusApplication.getInstance().getRemoteConfig().activateFetched();
        View all = page.getView().findViewById(R.id.routes_select_all);
        View warning = page.getView().findViewById(R.id.text);
        ((ViewPager) page.getView().findViewById(R.id.pager)).setCurrentItem(1);
        idle();

        // Select-all toggles: the first tap leaves no id selected at all, and the second selects
        // exactly the four ids of the current tab.
        all.performClick();
        assertEquals(0, page.viewModel.selectedIds.getValue().size());
        all.performClick();
        assertEquals(Arrays.asList(101L, 102L, 104L, 109L), page.viewModel.selectedIds.getValue());
        assertTrue(((android.widget.CheckBox) row(listOfType(page, 2), 0).findViewById(R.id.routes_check)).isChecked());
        // The warning stays hidden with four routes selected and shows once the long press has
        // taken all ten.
        assertEquals(View.GONE, warning.getVisibility());

        all.performLongClick();
        // A long press selects every route of both types: 6 + 4 = 10.
        assertEquals(10, page.viewModel.selectedIds.getValue().size());
        assertEquals(View.VISIBLE, warning.getVisibility());

        // Set goes back to tracking; the page opens again on the trolleybus tab.
        page.getView().findViewById(R.id.routes_set).performClick();
        idle();
        // All ten routes reach the application even though the warning is showing.
        assertEquals(10, CityBusApplication.getInstance().getSelectedRouteIds().size());
        page = openPage(activity);
        // Page 1 after reopening shows that the chosen tab survives leaving the page.
        assertEquals(1, ((ViewPager) page.getView().findViewById(R.id.pager)).getCurrentItem());
    }

    @Test
    public void countsFollowTheServerAndPollingOutlivesANetworkError() throws Exception {
        MainActivity activity = startApp();
        RoutesFragment page = openPage(activity);
        RecyclerView buses = listOfType(page, 1);
        // Route 6 (row 0) must show live vehicles before the connection is broken, so a later
        // change in its icon can be credited to the restart.
        until("the live counts", () -> iconOf(row(buses, 0), R.id.routes_tracking_enabled) == R.drawable.ic_location_on);

        // The server goes away for a while, then comes back on the same port with route 6's vehicles gone.
        int port = server.getPort();
        server.stop();
        // Real time passes while nothing is listening, so polls in this span get no answer; the
        // idle that follows runs whatever was posted to the main looper in the meantime.
        Thread.sleep(3000);
        idle();
        // A tracker_id of 0 on route 6 in the server's current data is what the test expects the
        // page to show as zero vehicles.
        server.getData().current().routes.get(6L).addProperty("tracker_id", 0);
        // The count is taken before the restart, so the next wait proves that a request arrived
        // after the error.
        int before = server.getRequests().size();
        server.start(port);

        until("polling again", () -> server.getRequests().size() > before);
        // Route 6 is the first type 1 route, and a count of 0 shows ic_location, not the
        // ic_location_off used for a route without a tracker; row 1 stays on.
        until("route 6 without vehicles", () -> page.viewModel.getRoutes(1).get(0).getCount() == 0);
        assertEquals(R.drawable.ic_location, iconOf(row(buses, 0), R.id.routes_tracking_enabled));
        assertEquals(R.drawable.ic_location_on, iconOf(row(buses, 1), R.id.routes_tracking_enabled));
    }

    @Test
    public void ticksLeftUnsetAfterTheRouteDialogAddsARouteStayOffTheTrackingPage() {
        MainActivity activity = startApp();
        RoutesFragment page = openPage(activity);
        RecyclerView buses = listOfType(page, 1);
        // Tapping the row itself, not its checkbox, opens the route dialog; the two idles let the
        // dialog show and attach its view.
        row(buses, 3).performClick();
        idle();
        idle();
        RouteDialog dialog = (RouteDialog) activity.getSupportFragmentManager().findFragmentByTag("routes_info_dialog");
        // android.R.id.button3 is the dialog's neutral button; pressing it ticks route 17 on the
        // page, as the next assertion checks.
        dialog.getView().findViewById(android.R.id.button3).performClick();
        idle();
        assertTrue(((CheckBox) row(buses, 3).findViewById(R.id.routes_check)).isChecked());

        // Route 55 is ticked but not set, then the user goes back.
        row(buses, 5).findViewById(R.id.routes_check).performClick();
        activity.onBackPressed();
        idle();

        // Route 17 added from the dialog is in the application's selection while route 55 is not,
        // and the strip still holds five routes plus "more".
        assertEquals(Arrays.asList(12L, 6L, 8L, 49L, 17L), CityBusApplication.getInstance().getSelectedRouteIds());
        RecyclerView strip = activity.findViewById(R.id.map_routes_recycler);
        assertEquals(6, strip.getAdapter().getItemCount());
    }
}
