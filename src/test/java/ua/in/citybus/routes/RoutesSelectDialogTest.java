/*
 * A Robolectric test of the route selection dialog opened from the tracking page's strip, run
 * against a stub server started and stopped around the test. It checks that OK commits the ticked
 * routes and closes the dialog, and that the database-update question follows that OK and, once
 * answered, is not asked again. It also checks that "All" clears only the dialog's own selection
 * and that cancel leaves the application's selection as it was. Robolectric's ShadowDialog list is
 * used to count which questions are still on screen.
 */
package ua.in.citybus.routes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static ua.in.citybus.routes.RoutesTestSupport.iconOf;
import static ua.in.citybus.routes.RoutesTestSupport.idle;
import static ua.in.citybus.routes.RoutesTestSupport.listOfType;
import static ua.in.citybus.routes.RoutesTestSupport.row;
import static ua.in.citybus.routes.RoutesTestSupport.startApp;
import static ua.in.citybus.routes.RoutesTestSupport.until;

import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import androidx.appcompat.app.AlertDialog;

import java.util.Arrays;

import stub.server.CityServer;
import ua.in.citybus.CityBusApplication;
import ua.in.citybus.MainActivity;
import ua.in.citybus.TestServer;
import ua.in.citybus.sumy.R;
import ua.in.citybus.util.Prefs;

@RunWith(RobolectricTestRunner.class)
public class RoutesSelectDialogTest {

    private CityServer server;

    @Before
    public void setUp() throws Exception {
        server = TestServer.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Taps the tracking strip's trailing "more" item, as a user opens the dialog. */
    private static RoutesSelectDialog openFromStrip(MainActivity activity) {
        RecyclerView strip = activity.findViewById(R.id.map_routes_recycler);
        row(strip, strip.getAdapter().getItemCount() - 1).performClick();
        // The dialog's window is attached on the frame after it shows.
        idle();
        idle();
        RoutesSelectDialog dialog = (RoutesSelectDialog) activity.getSupportFragmentManager()
                .findFragmentByTag("routes_select_dialog");
        assertNotNull(dialog);
        return dialog;
    }

    /**
     * Counts the AlertDialogs that Robolectric recorded as shown and that are still showing;
     * cancelled or answered ones drop out of the count.
     */
    private static long showingQuestions() {
        return ShadowDialog.getShownDialogs().stream().filter(d -> d instanceof AlertDialog && d.isShowing()).count();
    }

    @Test
    public void okSetsTheTickedRoutesCancelKeepsTheSelectionAndTheUpdateQuestionComesOnce() {
        MainActivity activity = startApp();
        // With the tutorial done the tracking page asks too; that question is left unanswered here.
        assertEquals(1, showingQuestions());
        ((AlertDialog) ShadowDialog.getLatestDialog()).cancel();
        // The cancelled question saves no update method, which leaves room for the question to
        // come again after OK.
        assertFalse(Prefs.hasDbUpdateMethod());
        RoutesSelectDialog dialog = openFromStrip(activity);

        // listOfType also works on the dialog, because it searches the child fragments of any
        // fragment for a routes_type argument.
        RecyclerView buses = listOfType(dialog, 1);
        assertEquals(6, buses.getAdapter().getItemCount());
        View row = row(buses, 3);
        assertEquals("17а", ((TextView) row.findViewById(R.id.routes_select_name)).getText().toString());
        assertFalse(((CheckBox) row.findViewById(R.id.routes_select_checkbox)).isChecked());
        until("the live counts",
                () -> iconOf(row(buses, 5), R.id.routes_select_tracking) == R.drawable.ic_location_on);

        // Here a tap on the whole row toggles its checkbox, whereas on the routes page a row tap
        // opens the route dialog.
        row.performClick();
        assertTrue(((CheckBox) row(buses, 3).findViewById(R.id.routes_select_checkbox)).isChecked());
        // android.R.id.button1 is OK.
        dialog.getView().findViewById(android.R.id.button1).performClick();
        idle();

        assertEquals(Arrays.asList(12L, 6L, 8L, 49L, 17L), CityBusApplication.getInstance().getSelectedRouteIds());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("routes_select_dialog"));
        RecyclerView strip = activity.findViewById(R.id.map_routes_recycler);
        assertEquals(6, strip.getAdapter().getItemCount());
        // Closing asks how to update the database.
        AlertDialog question = (AlertDialog) ShadowDialog.getLatestDialog();
        // Exactly one question is showing, the one raised by this OK.
        assertEquals(1, showingQuestions());
        // The positive answer stores an update method, which Prefs.hasDbUpdateMethod then reports.
        question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(Prefs.hasDbUpdateMethod());

        // "All" clears the selection; cancel leaves the app's selection as it was, and asks nothing.
        dialog = openFromStrip(activity);
        // android.R.id.button3 is "All"; pressing it empties the dialog's view-model selection.
        dialog.getView().findViewById(android.R.id.button3).performClick();
        assertEquals(0, dialog.viewModel.selectedIds.getValue().size());
        dialog.getView().findViewById(android.R.id.button2).performClick();
        idle();
        assertEquals(Arrays.asList(12L, 6L, 8L, 49L, 17L), CityBusApplication.getInstance().getSelectedRouteIds());
        // Zero also confirms that the earlier question closed once it was answered.
        assertEquals(0, showingQuestions());
        assertEquals(6, strip.getAdapter().getItemCount());
    }
}
