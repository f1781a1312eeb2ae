/*
 * Tests the arrivals page of a stop, opened from the stops page's sheet: vehicles coming to the
 * stop are listed soonest first, refreshed on pull, and an empty view shows when none come.
 * `openArrivals` is shared navigation, and `updateRequests` counts update calls to detect a
 * refresh. The last test bypasses the server: it stops loading, builds vehicle positions along
 * route 6's path, and passes them to the view model's private `applyUpdates` by reflection to see
 * which ones are kept and in what order.
 */
package ua.in.citybus.j;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static ua.in.citybus.j.StopsPageTest.fragment;
import static ua.in.citybus.j.StopsPageTest.pickByName;
import static ua.in.citybus.search.SearchTestSupport.drawerItem;
import static ua.in.citybus.search.SearchTestSupport.idle;
import static ua.in.citybus.search.SearchTestSupport.row;
import static ua.in.citybus.search.SearchTestSupport.startApp;
import static ua.in.citybus.search.SearchTestSupport.until;

import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import stub.server.CityServer;
import ua.in.citybus.CityBusApplication;
import ua.in.citybus.MainActivity;
import ua.in.citybus.model.RoutePath;
import ua.in.citybus.model.VehiclePosition;
import ua.in.citybus.TestServer;
import ua.in.citybus.sumy.R;
import ua.in.citybus.util.Prefs;
import ua.in.citybus.util.Utils;

/**
 * Uses the stops page helpers from `StopsPageTest` and the app helpers from `SearchTestSupport`.
 */
@RunWith(RobolectricTestRunner.class)
public class StopArrivalsPageTest {

    /** Opens the arrivals page of the first stop found by the name, from the stops page's sheet. */
    static Fragment openArrivals(MainActivity activity, String name) {
        // Goes to the stops page, picks the first stop matching the name, taps the arrivals button
        // and lets the UI settle before looking up the new fragment by tag.
        drawerItem(activity, R.id.nav_stops);
        StopsFragment page = (StopsFragment) fragment(activity, "stops_fragment");
        pickByName(activity, page, name);
        page.getView().findViewById(R.id.stops_smart).performClick();
        idle();
        return fragment(activity, "stops_smart_fragment");
    }

    /**
     * Counts only update calls, so a later count above an earlier one means a new request was
     * made.
     */
    static long updateRequests(CityServer server) {
        return server.getRequests().stream().filter(r -> r.startsWith("GET /api/sumy/update?")).count();
    }

    @Test
    public void theArrivalsPageListsComingVehiclesSoonestFirstAndRefreshesOnPull() throws Exception {
        CityServer server = TestServer.start();
        // The vehicles start where they stood at a fixed moment, so the same ones come on every run.
        long start = System.currentTimeMillis();
        // The server clock starts at a set instant and then runs with the wall clock, so vehicles
        // move but always start from the same places.
        server.setClock(() -> 1_767_225_600_000L + System.currentTimeMillis() - start);
        try {
            MainActivity activity = startApp();
            Fragment arrivals = openArrivals(activity, "Market");
            View view = arrivals.getView();
            assertEquals("Market Square", ((TextView) view.findViewById(R.id.name)).getText().toString());
            RecyclerView list = view.findViewById(R.id.list);
            until("arrivals", () -> list.getAdapter().getItemCount() == 2);
            // The latest request must ask for every route serving the stop, one `r[]=` parameter
            // per route.
            String request = server.getRequests().get(server.getRequests().size() - 1);
            for (String route : new String[]{"6", "8", "102", "104"}) {
                assertTrue(request, request.contains("r[]=" + route));
            }
            // Starting at -1 lets the first estimate pass, and then each row's minutes must not be
            // below the previous row's.
            int last = -1;
            for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
                View row = row(list, i);
                int minutes = Integer.parseInt(((TextView) row.findViewById(R.id.estimate)).getText().toString());
                assertTrue(minutes >= last);
                last = minutes;
                assertTrue(((TextView) row.findViewById(R.id.time)).getText().toString().matches("\\d\\d:\\d\\d"));
            }
            // Invisible rather than gone is the state asserted while there are rows.
            assertEquals(View.INVISIBLE, view.findViewById(R.id.empty).getVisibility());

            long before = updateRequests(server);
            SwipeRefreshLayout refresh = view.findViewById(R.id.refresh_list);
            // The refresh listener is private to `SwipeRefreshLayout`; reading it by reflection
            // and calling `onRefresh` starts the same refresh a pull would.
            Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
            listener.setAccessible(true);
            ((SwipeRefreshLayout.OnRefreshListener) listener.get(refresh)).onRefresh();
            until("a new request", () -> updateRequests(server) > before);

            // The hint, once dismissed, stays away.
            View hint = view.findViewById(R.id.hint);
            assertEquals(View.VISIBLE, hint.getVisibility());
            view.findViewById(R.id.hint_close).performClick();
            assertEquals(View.GONE, hint.getVisibility());
            // Closing the hint is stored in prefs, so it stays hidden later.
            assertFalse(Prefs.isStopsSmartHintVisible());
        } finally {
            server.stop();
            // The app's clock offset is static: later tests in this JVM start from the wall clock again.
            Field offset = Utils.class.getDeclaredField("serverTimeOffset");
            offset.setAccessible(true);
            offset.setLong(null, 0L);
        }
    }

    @Test
    public void aStopWithNoComingVehiclesShowsTheEmptyView() throws Exception {
        CityServer server = TestServer.start();
        try {
            MainActivity activity = startApp();
            // Riverside has route 55 only, which has no tracked vehicles.
            Fragment arrivals = openArrivals(activity, "Riverside");
            View empty = arrivals.getView().findViewById(R.id.empty);
            until("the empty view", () -> empty.getVisibility() == View.VISIBLE);
            assertEquals(0, ((RecyclerView) arrivals.getView().findViewById(R.id.list)).getAdapter().getItemCount());
        } finally {
            server.stop();
        }
    }

    /**
     * Builds a position for the given route whose time is the server time in seconds minus the
     * age; an age of 300 makes it five minutes old, against 5 seconds for fresh ones.
     */
    static VehiclePosition fix(long id, long routeId, LatLng at, long ageSeconds) {
        return new VehiclePosition(id, "AA " + id, at.latitude, at.longitude, 20, 90, 1,
                Utils.getServerTime() / 1000 - ageSeconds, String.valueOf(routeId), routeId, "", 0, false);
    }

    /**
     * Returns the midpoint of path segments `segment` and `segment + 1` by averaging their
     * coordinates; for example, segment 2 gives a point between path points 2 and 3.
     */
    static LatLng alongRoute6(int segment) {
        RoutePath path = CityBusApplication.getInstance().getRouteRepository().getRoute(6L).getPath();
        LatLng from = path.segmentAt(segment).getPosition();
        LatLng to = path.segmentAt(segment + 1).getPosition();
        return new LatLng((from.latitude + to.latitude) / 2, (from.longitude + to.longitude) / 2);
    }

    @Test
    public void staleParkedAndOtherRouteVehiclesAreDroppedAndTheNearestComesFirst() throws Exception {
        CityServer server = TestServer.start();
        try {
            MainActivity activity = startApp();
            Fragment arrivals = openArrivals(activity, "Market");
            StopArrivalsViewModel model = ViewModelProviders.of(arrivals).get(StopArrivalsViewModel.class);
            // After the first answer, loading is cancelled and the arrivals are cleared, so only
            // the positions given below are in play.
            until("the first answer", () -> model.status.getValue() == 200);
            model.cancelLoading();
            model.getArrivals().clear();

            // Market Square (4) lies at path point 6 of route 6 forward.
            RoutePath path = CityBusApplication.getInstance().getRouteRepository().getRoute(6L).getPath();
            // Vehicle 2 sits between points 4 and 5, nearer the stop than vehicle 1 between points
            // 2 and 3; vehicle 3 is 300 s old, vehicle 4 stands at the path's first point, and
            // vehicle 5 belongs to route 12.
            List<VehiclePosition> fixes = Arrays.asList(
                    fix(1, 6, alongRoute6(2), 5),
                    fix(2, 6, alongRoute6(4), 5),
                    fix(3, 6, alongRoute6(3), 300),
                    fix(4, 6, path.segmentAt(0).getPosition(), 5),
                    fix(5, 12, alongRoute6(3), 5));
            // `applyUpdates` is private, so it is called by reflection with the list.
            Method apply = StopArrivalsViewModel.class.getDeclaredMethod("applyUpdates", List.class);
            apply.setAccessible(true);
            apply.invoke(model, fixes);
            // The stale fix and the route not serving the stop are never tracked.
            assertEquals(new HashSet<>(Arrays.asList(1L, 2L, 4L)), model.getArrivals().keySet());
            // Setting the status again and idling lets the page render from the arrivals just
            // applied.
            model.status.setValue(200);
            idle();

            // The vehicle parked at the route's start is not listed.
            RecyclerView list = arrivals.getView().findViewById(R.id.list);
            // Vehicle 4 is tracked but not listed, leaving two rows, with vehicle 2 first because
            // it is nearer the stop.
            assertEquals(2, list.getAdapter().getItemCount());
            assertEquals("AA 2", ((TextView) row(list, 0).findViewById(R.id.plates)).getText().toString());
            assertEquals("AA 1", ((TextView) row(list, 1).findViewById(R.id.plates)).getText().toString());
        } finally {
            server.stop();
        }
    }
}
