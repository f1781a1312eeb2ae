/*
 * Exercises `DbCorrector` directly, without any screen: an upgrade between two database versions
 * and a tracker-id mapping, each against the test server. Both run asynchronously, so the test
 * routes the computation scheduler to a `TestScheduler` and advances it one second on every poll
 * until the callback result or the stored mapping version appears. Results are checked in the
 * database rows, the stored prefs and the server's request log.
 */
package ua.in.citybus.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import stub.server.CityServer;
import stub.server.TransitData;
import ua.in.citybus.CityBusApplication;
import ua.in.citybus.TestServer;
import ua.in.citybus.model.Route;
import ua.in.citybus.util.Prefs;
import ua.in.citybus.util.TransitDatabase;

/** DbCorrector applies the server's mapping and upgrade to the database. */
@RunWith(RobolectricTestRunner.class)
public class DbCorrectorTest {

    /**
     * Started fresh before each test and stopped after it, so request logs do not carry over
     * between tests.
     */
    private CityServer server;
    /** The upgrade waits 10 s on the computation scheduler; the tests move that clock themselves. */
    private final TestScheduler computation = new TestScheduler();
    private final TransitDatabase db = CityBusApplication.getInstance().getDatabase();

    @Before
    public void setUp() throws Exception {
        // Done before `DbCorrector` is created, so its 10 s delay is scheduled on the clock this
        // test advances.
        RxJavaPlugins.setComputationSchedulerHandler(s -> computation);
        server = TestServer.start();
    }

    @After
    public void tearDown() {
        server.stop();
        // Stopping the server first and then resetting Rx leaves no server or test scheduler
        // behind for the next test.
        RxJavaPlugins.reset();
    }

    /**
     * Wraps the sleeping, looper-idling poll of `TrackersTest.waitFor` and adds one second of
     * scheduler time on each check.
     */
    private void waitFor(String what, BooleanSupplier condition) {
        TrackersTest.waitFor(what, () -> {
            computation.advanceTimeBy(1, TimeUnit.SECONDS);
            return condition.getAsBoolean();
        });
    }

    @Test
    public void upgradeSavesChangedRoutesDropsRemovedStopsAndMovesTheVersions() {
        assertEquals("55", db.getRoute(55).getName());
        assertNotNull(db.getStop(TransitData.REMOVED_STOP));
        // A one-element array lets the lambda store the callback's answer; null means the callback
        // has not run yet.
        Boolean[] result = {null};

        new DbCorrector().applyUpgrade(TransitData.ASSET_VERSION, TransitData.NEWER_VERSION, r -> result[0] = r);
        waitFor("the upgrade", () -> result[0] != null);

        assertTrue(result[0]);
        // The exact query the server must have received for this upgrade, compared as a whole
        // request line.
        assertTrue(server.getRequests().contains("GET /api/sumy/upgrade?v=120&current=1558000000&upgrade=1560000000"));
        Route renamed = db.getRoute(55);
        assertEquals("56", renamed.getName());
        assertEquals(TransitData.RENAMED_TRACKER_ID, renamed.getTrackerId());
        assertNull(db.getStop(TransitData.REMOVED_STOP));
        // Only the removed stop is dropped; other stops such as 51 stay.
        assertNotNull(db.getStop(51));
        assertEquals(TransitData.NEWER_VERSION, Prefs.getDbVersion());
        // An upgrade moves both the database version and the mapping version to the target.
        assertEquals(TransitData.NEWER_VERSION, Prefs.getDbMapping());
    }

    @Test
    public void failedUpgradeReportsFalseAndKeepsTheVersion() {
        Boolean[] result = {null};

        // For this target version the upgrade reports false, and nothing in the database or the
        // stored version changes.
        new DbCorrector().applyUpgrade(TransitData.ASSET_VERSION, 1561000000L, r -> result[0] = r);
        waitFor("the upgrade", () -> result[0] != null);

        assertFalse(result[0]);
        assertEquals(TransitData.ASSET_VERSION, Prefs.getDbVersion());
        assertEquals("55", db.getRoute(55).getName());
    }

    @Test
    public void mappingRewritesTrackerIdsAndStoresTheMappingVersion() {
        // Before the mapping, route 55 has tracker id 0.
        assertEquals(0, db.getRoute(55).getTrackerId());

        // The mapping is applied asynchronously; storing its version is the last visible effect,
        // so the test waits on that.
        new DbCorrector().correctRouteCounts(1559000000L);
        waitFor("the mapping", () -> Prefs.getDbMapping() == 1559000000L);

        assertEquals(TransitData.RENAMED_TRACKER_ID, db.getRoute(55).getTrackerId());
        // Route 6 also gets its mapped tracker id, so the mapping covers more than one route.
        assertEquals(1006, db.getRoute(6).getTrackerId());
        // The mapping only rewrites tracker ids: names and the database version stay as shipped.
        assertEquals("55", db.getRoute(55).getName());
        assertEquals(TransitData.ASSET_VERSION, Prefs.getDbVersion());
    }
}
