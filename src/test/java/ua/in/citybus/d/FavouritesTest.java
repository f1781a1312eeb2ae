/*
 * Robolectric tests of the favourites feature against a local CityServer, started before each test
 * and stopped after it. They drive the app through its real views: the save dialog for the current
 * route selection, the two-page favourites dialog with its route groups and stops, reordering by
 * dragging a row's handle, and removal. Results are checked in the app's TransitDatabase and
 * selected route ids. Helpers find dialogs by tag, pages by class and rows by position.
 */
package ua.in.citybus.d;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static ua.in.citybus.routes.RoutesTestSupport.drawerItem;
import static ua.in.citybus.routes.RoutesTestSupport.idle;
import static ua.in.citybus.routes.RoutesTestSupport.layout;
import static ua.in.citybus.routes.RoutesTestSupport.row;
import static ua.in.citybus.routes.RoutesTestSupport.startApp;
import static ua.in.citybus.routes.RoutesTestSupport.until;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stub.server.CityServer;
import ua.in.citybus.CityBusApplication;
import ua.in.citybus.MainActivity;
import ua.in.citybus.TestServer;
import ua.in.citybus.j.StopsSmartFragment;
import ua.in.citybus.model.FavRoute;
import ua.in.citybus.model.FavStop;
import ua.in.citybus.sumy.R;
import ua.in.citybus.util.TransitDatabase;

@RunWith(RobolectricTestRunner.class)
public class FavouritesTest {

    private CityServer server;

    @Before
    public void setUp() throws Exception {
        // Starting the server here points Remote Config at it before startApp builds the activity.
        server = TestServer.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static <T extends Fragment> T shown(MainActivity activity, String tag) {
        // The dialog's window is attached on the frame after it shows.
        idle();
        idle();
        @SuppressWarnings("unchecked")
        T dialog = (T) activity.getSupportFragmentManager().findFragmentByTag(tag);
        // The tag is the assertion message, so a missing dialog names itself.
        assertNotNull(tag, dialog);
        // The dialog's view is laid out before use so that its list rows can be looked up by
        // position.
        layout(dialog.getView());
        idle();
        return dialog;
    }

    private static FavouritesDialogFragment openFavourites(MainActivity activity) {
        drawerItem(activity, R.id.nav_favourites);
        return shown(activity, "favourites_dialog");
    }

    private static <T extends Fragment> T page(FavouritesDialogFragment dialog, Class<T> type) {
        // Returns the first child of the dialog whose class matches; the route and stop pages both
        // live in the dialog's child fragment manager.
        for (Fragment f : dialog.getChildFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        throw new AssertionError("no page " + type.getSimpleName());
    }

    private static RecyclerView list(Fragment page) {
        // Both pages use the same list id, so the page passed in decides which list comes back.
        return page.getView().findViewById(R.id.fav_list);
    }

    private static String name(View row) {
        return ((TextView) row.findViewById(R.id.name)).getText().toString();
    }

    private static List<String> groupNames() {
        List<String> names = new ArrayList<>();
        // Names come from the database in stored order, so the checks test what was saved rather
        // than what the list shows.
        for (FavRoute group : CityBusApplication.getInstance().getDatabase().getFavRoutes()) {
            names.add(group.getName());
        }
        return names;
    }

    /** Drags the row at from by its handle onto the row at to, as a finger does. */
    private static void drag(RecyclerView list, int from, int to) {
        View handle = row(list, from).findViewById(R.id.reorder);
        int[] at = new int[2];
        int[] listAt = new int[2];
        handle.getLocationInWindow(at);
        list.getLocationInWindow(listAt);
        // Finds the handle's centre in the list's own coordinates: the list's window position is
        // subtracted from the handle's, then half the handle's size is added. A handle at window y
        // 300, 48 high, in a list at window y 100 gives y 224.
        float x = at[0] - listAt[0] + handle.getWidth() / 2f;
        float y = at[1] - listAt[1] + handle.getHeight() / 2f;
        // Two pixels below the target row's top edge, so the drop lands inside that row.
        float targetY = row(list, to).getTop() + 2;
        long down = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            idle();
            layout(list);
            // Ten moves walk the finger in equal steps from y to targetY; with y 224 and targetY
            // 2, the fifth move is at 113. Idling and layout before each move let the list respond
            // before the next one.
            float step = y + (targetY - y) * i / 10f;
            list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x, step, 0));
        }
        idle();
        list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, targetY, 0));
        // Thirty idles after the release give the drop time to finish and the new order time to be
        // stored.
        for (int i = 0; i < 30; i++) {
            idle();
        }
    }

    @Test
    public void theSelectionIsSavedAsAGroupAndApplyingItLeavesOutToggledRoutes() {
        MainActivity activity = startApp();
        // With the default selection, tapping the favourites view opens the save dialog listing
        // those routes, 12 first.
        activity.getFavouritesView().performClick();
        FavRoutesSaveDialogFragment save = shown(activity, "fav_routes_save_dialog");
        RecyclerView chips = save.getView().findViewById(R.id.routes_list);
        assertEquals(4, chips.getAdapter().getItemCount());
        assertEquals("12", name(row(chips, 0)));
        ((EditText) save.getView().findViewById(R.id.name)).setText("Work");
        // button1 is the dialog's positive button, which saves the group under the typed name.
        save.getView().findViewById(android.R.id.button1).performClick();
        idle();
        List<FavRoute> groups = CityBusApplication.getInstance().getDatabase().getFavRoutes();
        assertEquals(1, groups.size());
        assertEquals("Work", groups.get(0).getName());
        // Route ids are stored in selection order.
        assertEquals(Arrays.asList(12L, 6L, 8L, 49L), groups.get(0).getRouteIds());

        // With no routes selected, the same tap shows a toast instead of the save dialog.
        CityBusApplication.getInstance().setSelectedRouteIds(new ArrayList<>());
        idle();
        activity.getFavouritesView().performClick();
        idle();
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("fav_routes_save_dialog"));
        assertEquals("No routes selected to save", ShadowToast.getTextOfLatestToast());

        FavouritesDialogFragment favourites = openFavourites(activity);
        RecyclerView groupList = list(page(favourites, FavRoutesPageFragment.class));
        assertEquals(1, groupList.getAdapter().getItemCount());
        View group = row(groupList, 0);
        assertEquals("Work", name(group));
        RecyclerView groupRoutes = group.findViewById(R.id.routes_list);
        layout(groupRoutes);
        // Tapping the group's second route chip (6) leaves that route out; tapping the group then
        // applies the rest and closes the dialog.
        row(groupRoutes, 1).performClick();
        group.performClick();
        idle();

        assertEquals(Arrays.asList(12L, 8L, 49L), CityBusApplication.getInstance().getSelectedRouteIds());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("favourites_dialog"));
        RecyclerView strip = activity.findViewById(R.id.map_routes_recycler);
        // Three applied routes plus the extra chip at the strip's end make 4.
        assertEquals(4, strip.getAdapter().getItemCount());
    }

    @Test
    public void reorderingAndDeletionAreKeptAndAFavouriteStopOpensItsArrivals() {
        TransitDatabase db = CityBusApplication.getInstance().getDatabase();
        for (String name : new String[]{"A", "B", "C"}) {
            // Three groups, A, B and C, each with routes 6 and 8, and two stops are stored before
            // the app starts.
            db.saveFavRoute(new FavRoute(name, new ArrayList<>(Arrays.asList(6L, 8L)),
                    FavRoute.groupRouteNamesByType(db.getRoutes(Arrays.asList(6L, 8L), null))));
        }
        db.saveFavStop(new FavStop("West Gate", 1));
        db.saveFavStop(new FavStop("Market Square", 4));
        MainActivity activity = startApp();

        // "Save current" swaps the dialog for the save dialog; cancelling that saves nothing.
        openFavourites(activity).getView().findViewById(android.R.id.button3).performClick();
        FavRoutesSaveDialogFragment save = shown(activity, "fav_routes_save_dialog");
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("favourites_dialog"));
        // button2 cancels, so the count stays at the three seeded groups.
        save.getView().findViewById(android.R.id.button2).performClick();
        idle();
        assertEquals(3, groupNames().size());

        FavouritesDialogFragment favourites = openFavourites(activity);
        RecyclerView groups = list(page(favourites, FavRoutesPageFragment.class));
        assertEquals("A", name(row(groups, 0)));
        // Dragging C, the third row, onto the first gives C, A, B; removing the second row then
        // deletes A.
        drag(groups, 2, 0);
        assertEquals(Arrays.asList("C", "A", "B"), groupNames());
        row(groups, 1).findViewById(R.id.remove).performClick();
        idle();
        assertEquals(Arrays.asList("C", "B"), groupNames());
        // Closing and reopening shows the stored order, with C first.
        favourites.getView().findViewById(android.R.id.button2).performClick();
        idle();

        favourites = openFavourites(activity);
        FavRoutesPageFragment routesPage = page(favourites, FavRoutesPageFragment.class);
        groups = list(routesPage);
        assertEquals("C", name(row(groups, 0)));
        row(groups, 0).findViewById(R.id.remove).performClick();
        idle();
        // After the first removal the list rebinds, so row 0 is now B; with both gone the page
        // swaps its list for the warning.
        row(groups, 0).findViewById(R.id.remove).performClick();
        idle();
        assertTrue(groupNames().isEmpty());
        assertEquals(View.VISIBLE, routesPage.getView().findViewById(R.id.fav_warning_container).getVisibility());
        assertEquals(View.GONE, routesPage.getView().findViewById(R.id.fav_list_container).getVisibility());

        ((ViewPager) favourites.getView().findViewById(R.id.dialog_pager)).setCurrentItem(1);
        idle();
        RecyclerView stops = list(page(favourites, FavStopsPageFragment.class));
        // Market Square, saved second, is expected at the top of the stops list.
        assertEquals("Market Square", name(row(stops, 0)));
        row(stops, 0).findViewById(R.id.remove).performClick();
        idle();
        assertEquals(1, db.getFavStops().size());
        favourites.getView().findViewById(android.R.id.button2).performClick();
        idle();

        // The dialog opens again on the stops tab; its stop opens the arrivals page.
        favourites = openFavourites(activity);
        assertEquals(1, ((ViewPager) favourites.getView().findViewById(R.id.dialog_pager)).getCurrentItem());
        stops = list(page(favourites, FavStopsPageFragment.class));
        assertEquals("West Gate", name(row(stops, 0)));
        row(stops, 0).performClick();
        // Background results (the tracker's poll) may leave a frame pending, so the commit can take more than one.
        until("the arrivals page", () -> activity.getSupportFragmentManager()
                .findFragmentById(R.id.fragment_container) instanceof StopsSmartFragment);
        Fragment arrivals = activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertTrue(arrivals instanceof StopsSmartFragment);
        // The arrivals page gets 1, the number West Gate was saved with, as its stop id argument.
        assertEquals(1L, arrivals.getArguments().getLong("args_stops_id"));
    }
}
