/*
 * Checks, through the launched tracking page, how the app brings its transit database up to date
 * from the server depending on the stored update method and the versions the remote config
 * announces. Each test sets prefs, remote config and route selection, launches, then drives time
 * with the test scheduler until the stored versions or the route strip change. Assertions read the
 * stored prefs, the database rows and the server's request log. `await` and `runAWhile` both
 * advance the same scheduler, so any delayed upgrade only runs when a test moves that clock.
 */
package ua.in.citybus.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import stub.server.TransitData;
import ua.in.citybus.CityBusApplication;
import ua.in.citybus.sumy.R;
import ua.in.citybus.tracking.TrackingTestBase;
import ua.in.citybus.util.Prefs;
import ua.in.citybus.util.TransitDatabase;

/** The database update from the server, as the tracking page starts it. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseUpdateTest extends TrackingTestBase {

    /** The upgrade waits 10 s on the computation scheduler; the tests move that clock themselves. */
    private final TestScheduler computation = new TestScheduler();
    /**
     * Shared application database, read after the update to see renamed routes and dropped stops.
     */
    private final TransitDatabase db = CityBusApplication.getInstance().getDatabase();

    @Before
    public void setUp() throws Exception {
        // Must be installed before the server starts and the page launches, so every
        // computation-scheduler delay the app schedules lands on the test clock.
        RxJavaPlugins.setComputationSchedulerHandler(s -> computation);
        startServer();
    }

    @After
    public void resetRx() {
        // Restores real schedulers so later tests in the same JVM are not left with a clock nobody
        // advances.
        RxJavaPlugins.reset();
    }

    /**
     * Each poll first moves the test clock by one second and then checks, so a 10 s delay elapses
     * after about ten polls while the inherited `waitFor` keeps retrying.
     */
    private void await(String what, java.util.function.BooleanSupplier condition) {
        waitFor(what, () -> {
            computation.advanceTimeBy(1, TimeUnit.SECONDS);
            return condition.getAsBoolean();
        });
    }

    /** Lets 20 s of scheduler time pass. */
    private void runAWhile() {
        // Twenty one-second steps give twice the upgrade delay; idling the main looper 16 ms after
        // each step lets work posted to the main thread run, so a fetch that was going to happen
        // would already show in the request log.
        for (int i = 0; i < 20; i++) {
            computation.advanceTimeBy(1, TimeUnit.SECONDS);
            ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * The leading space and trailing "?" make the match exact on the path: " /api/sumy/update?"
     * does not match an "upgrade" request, and a request with no query string is not counted.
     */
    private boolean fetched(String call) {
        for (String request : server.getRequests()) {
            if (request.contains(" /api/sumy/" + call + "?")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns null while the holder at that position is not laid out, so a waiting condition
     * simply fails and is retried instead of throwing.
     */
    private String stripName(int position) {
        RecyclerView strip = activity.findViewById(R.id.map_routes_recycler);
        RecyclerView.ViewHolder holder = strip.findViewHolderForAdapterPosition(position);
        return holder == null ? null : ((TextView) holder.itemView.findViewById(R.id.route_name)).getText().toString();
    }

    @Test
    public void afterTheQuestionTheNewerDatabaseComesFromTheServerAndTheSelectionFollows() {
        // With no stored method the app asks how to update, which is the dialog this test answers.
        Prefs.getPrefs().edit().remove("db_update_method").commit();
        CityBusApplication.getInstance().setSelectedRouteIds(new ArrayList<>(Arrays.asList(55L, 6L)));
        remoteConfig("db_version", String.valueOf(TransitData.NEWER_VERSION));
        launch();
        // The strip showing route 55 first means the page is up with the old data and the question
        // has had a chance to appear.
        await("the strip", () -> "55".equals(stripName(0)));

        Dialog question = ShadowDialog.getLatestDialog();
        assertNotNull(question);
        // "Always" is preselected.
        ((AlertDialog) question).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Clicking the positive button with "Always" preselected should start the upgrade; the
        // wait ends once the stored database version reaches the newer one.
        await("the upgrade", () -> Prefs.getDbVersion() == TransitData.NEWER_VERSION);

        // Method 2 is what the test expects to be stored after choosing "Always".
        assertEquals(2, Prefs.getDbUpdateMethod());
        assertEquals(TransitData.NEWER_VERSION, Prefs.getDbMapping());
        assertEquals("56", db.getRoute(TransitData.RENAMED_ROUTE).getName());
        assertNull(db.getStop(TransitData.REMOVED_STOP));
        // The selected route keeps its place at the front under its new name, and the second
        // selected route is unchanged.
        await("the renamed route in the strip", () -> "56".equals(stripName(0)));
        assertEquals("6", stripName(1));
    }

    @Test
    public void aNewerMappingAloneCorrectsTheTrackerIds() {
        // Storing method 2 up front skips the question.
        Prefs.setDbUpdateMethod(2);
        remoteConfig("mapping_version", "1559000000");
        launch();
        await("the mapping", () -> Prefs.getDbMapping() == 1559000000L);

        assertEquals(TransitData.RENAMED_TRACKER_ID, db.getRoute(TransitData.RENAMED_ROUTE).getTrackerId());
        assertEquals(TransitData.ASSET_VERSION, Prefs.getDbVersion());
        // A newer mapping alone changes tracker ids but leaves the database version as shipped and
        // never calls the upgrade endpoint.
        assertFalse(fetched("upgrade"));
    }

    @Test
    public void withNeverNothingIsFetched() {
        remoteConfig("db_version", String.valueOf(TransitData.NEWER_VERSION));
        remoteConfig("mapping_version", "1559000000");
        launch();
        runAWhile();

        // The regular update call is still made; only the upgrade and mapping endpoints stay
        // untouched, and the shipped data is kept.
        assertTrue(fetched("update"));
        assertFalse(fetched("upgrade"));
        assertFalse(fetched("mapping"));
        assertEquals(TransitData.ASSET_VERSION, Prefs.getDbVersion());
        assertEquals("55", db.getRoute(TransitData.RENAMED_ROUTE).getName());
    }

    @Test
    public void whenTheStoredVersionsAreCurrentNothingIsFetched() {
        // With no newer version in remote config, even method 2 must not fetch anything beyond
        // what the page normally asks for.
        Prefs.setDbUpdateMethod(2);
        launch();
        runAWhile();

        assertFalse(fetched("upgrade"));
        assertFalse(fetched("mapping"));
        assertEquals(TransitData.ASSET_VERSION, Prefs.getDbVersion());
    }
}
