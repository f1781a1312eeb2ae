/*
 * Checks that the two tracker implementations deliver vehicles for the selected routes from the
 * test server: the polling one repeats its request, and the live one merges one feed per tracked
 * route. The listener appends every delivered list to `batches` and every error code to `errors`.
 * Each test sets the server clock to one instant, so the vehicles the server's fleet reports for
 * that instant can be compared as sorted id sets with what the tracker delivered. The static
 * `waitFor` here is also reused by `DbCorrectorTest`.
 */
package ua.in.citybus.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.BooleanSupplier;

import stub.server.CityServer;
import stub.server.Fleet;
import ua.in.citybus.TestServer;
import ua.in.citybus.model.VehiclePosition;

/** The trackers deliver the vehicles of the selected routes from the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TrackersTest {

    private CityServer server;
    private Tracker tracker;
    /**
     * One entry per `onSuccess` call, in arrival order; the first entry is the first reply.
     */
    private final List<List<VehiclePosition>> batches = new ArrayList<>();
    private final List<Integer> errors = new ArrayList<>();

    /**
     * Only successes and errors are recorded; start and finish are ignored.
     */
    private final Tracker.TrackerListener listener = new Tracker.TrackerListener() {
        @Override
        public void onStart() {
        }

        @Override
        public void onSuccess(List<VehiclePosition> list) {
            batches.add(list);
        }

        @Override
        public void onFinish() {
        }

        @Override
        public void onError(int code) {
            errors.add(code);
        }
    };

    @Before
    public void setUp() throws Exception {
        server = TestServer.start();
    }

    @After
    public void tearDown() {
        // The tracker is null when a test failed before creating one.
        if (tracker != null) {
            tracker.stop();
        }
        server.stop();
    }

    /**
     * Asks the server's own fleet which vehicles each route has at the given time and gathers
     * their ids in a sorted set, so the comparison ignores order and duplicates.
     */
    private Set<Long> serverIds(long time, long... routeIds) {
        Set<Long> ids = new TreeSet<>();
        for (long id : routeIds) {
            for (Fleet.Vehicle v : server.getFleet().ofRoute(server.getData().current().routes.get(id), time)) {
                ids.add(v.id);
            }
        }
        return ids;
    }

    private static Set<Long> ids(List<VehiclePosition> list) {
        Set<Long> ids = new TreeSet<>();
        for (VehiclePosition v : list) {
            ids.add(v.getId());
        }
        return ids;
    }

    /**
     * Checks the condition first, so a condition that already holds returns at once without
     * idling; otherwise it polls every 50 ms for up to 10 s of wall-clock time, idling the main
     * looper between checks so callbacks posted to it are delivered, and an interrupted sleep
     * fails the test.
     */
    static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            ShadowLooper.idleMainLooper();
        }
    }

    @Test
    public void pollingTrackerDeliversTheSelectedRoutesAndPollsAgain() {
        // Freezing the server clock keeps vehicle positions still, so `serverIds(now, ...)`
        // describes exactly what the tracker was sent.
        long now = System.currentTimeMillis();
        server.setClock(() -> now);
        tracker = new PollingTracker(listener);
        tracker.setRouteIds(new ArrayList<>(Arrays.asList(6L, 101L)));
        tracker.start();

        // A second reply shows the tracker polls again after the first.
        waitFor("two replies", () -> batches.size() >= 2);
        assertEquals(serverIds(now, 6, 101), ids(batches.get(0)));
        VehiclePosition first = batches.get(0).get(0);
        assertEquals(6L, first.getRouteId());
        // The expected time is `now` cut to whole seconds minus 6000 ms; for example, `now` = 12
        // 345 gives 12 000 − 6 000 = 6 000.
        assertEquals(now / 1000 * 1000 - 6000, first.getTimeMs());
        assertTrue(errors.isEmpty());
    }

    @Test
    public void liveTrackerMergesTheFeedsOfTheTrackedRoutes() {
        long now = System.currentTimeMillis();
        server.setClock(() -> now);
        tracker = new LiveTracker(listener);
        // 55 has no tracker, so it has no feed; 17's name is written with a Cyrillic letter.
        tracker.setRouteIds(new ArrayList<>(Arrays.asList(6L, 17L, 55L, 101L)));
        tracker.start();

        waitFor("a reply", () -> !batches.isEmpty());
        assertEquals(serverIds(now, 6, 17, 101), ids(batches.get(0)));
        for (VehiclePosition v : batches.get(0)) {
            // Vehicle ids carry their route in the hundreds: id 601 gives 601 / 100 = 6 by integer
            // division.
            assertEquals(v.getId() / 100, v.getRouteId());
        }
        // Dropping the trailing `?time=` query leaves the bare feed paths, so the set compares
        // regardless of when each request was made.
        List<String> feeds = new ArrayList<>();
        for (String request : server.getRequests()) {
            feeds.add(request.replaceAll("\\?time=\\d+$", ""));
        }
        // Three feeds for routes 6, 17 and 101; route 55 adds none.
        assertEquals(new TreeSet<>(Arrays.asList("GET /feed/bus6.json", "GET /feed/bus17A.json", "GET /feed/trol1.json")),
                new TreeSet<>(feeds));
    }
}
