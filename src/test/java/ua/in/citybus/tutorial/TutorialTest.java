/*
 * Walks the in-app tutorial over MainActivity the way a user would. A tip is found by searching
 * the window's view tree for a visible TutorialShowcase, read by its first text, and advanced by
 * clicking the visible button whose text matches a string resource; Screens.settle runs after
 * every tap or page change so fades and transactions finish before the next check. The tests cover
 * the first-run walk through the tracking, drawer, routes, errors and last tips, the search tips
 * with their demo search, Skip ending all tips across a second launch, and the settings switch
 * bringing the tips back. Tip progress is read through AdBlockMonitor's status checks and its
 * preferences.
 */
package ua.in.citybus.tutorial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import ua.in.citybus.MainActivity;
import ua.in.citybus.Screens;
import ua.in.citybus.preferences.PrefsActivity;
import ua.in.citybus.sumy.R;
import ua.in.citybus.tracking.TrackingMapFragment;
import ua.in.citybus.tracking.TrackingStateViewModel;
import ua.in.citybus.util.Prefs;

/** The tutorial tips over each page. */
@RunWith(RobolectricTestRunner.class)
public class TutorialTest {

    @Before
    public void freshScreens() {
        Screens.forgetEarlierScreens();
    }

    private static void settle(MainActivity activity) {
        Screens.settle(activity);
    }

    /** The tip on screen, or null. */
    private static TutorialShowcase tip(MainActivity activity) {
        return find(activity.getWindow().getDecorView());
    }

    /**
     * Depth-first search that returns null when no tip is shown; a TutorialShowcase that is not
     * VISIBLE is not returned itself, though its children are still searched if it is a ViewGroup.
     */
    private static TutorialShowcase find(View view) {
        if (view instanceof TutorialShowcase && view.getVisibility() == View.VISIBLE) {
            return (TutorialShowcase) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Children are visited last to first because later children draw over earlier ones, so
            // where views overlap the topmost tip is found first.
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                TutorialShowcase found = find(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    private static String title(MainActivity activity) {
        TutorialShowcase tip = tip(activity);
        assertNotNull("a tip is on screen", tip);
        // The tip's title is taken as the first string Screens.texts returns for it; with no tip
        // the assertion fails with a message instead of a NullPointerException.
        return Screens.texts(tip).get(0);
    }

    /** Taps the tip's button with that text, then lets the fades run. */
    private static void press(MainActivity activity, int textId) {
        // If no tip is shown, button(null, ...) returns null (null is no instance of View), so the
        // assertion below reports the missing button by its text.
        Button button = button(tip(activity), activity.getString(textId));
        assertNotNull("button " + activity.getString(textId), button);
        button.performClick();
        settle(activity);
    }

    private static Button button(View view, String text) {
        // Matches only a visible Button whose displayed text equals the given text exactly;
        // children are searched in order, so the first match in tree order wins.
        if (view instanceof Button && ((TextView) view).getText().toString().equals(text)
                && view.getVisibility() == View.VISIBLE) {
            return (Button) view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                Button found = button(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void open(MainActivity activity, int itemId) {
        ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(itemId, 0);
        settle(activity);
    }

    /** Starts the app on a fresh install and walks the tracking page's tips, up to the favourites tip in the drawer. */
    private static MainActivity walkTheTrackingTips() {
        // Each test starts from a freshly built main screen, so the first tip seen is the start
        // tip.
        MainActivity activity = Screens.main(null);
        settle(activity);

        assertEquals(activity.getString(R.string.tutorial_start_title), title(activity));
        press(activity, R.string.tutorial_button_start);
        // The array order is the order the tips must appear in after Start; reordering the
        // tutorial breaks this loop at the first mismatched title.
        int[] next = {R.string.tutorial_tracking_map_title, R.string.tutorial_tracking_info_title,
                R.string.tutorial_tracking_routes_list_title, R.string.tutorial_tracking_menu_button_title};
        for (int titleId : next) {
            assertEquals(activity.getString(titleId), title(activity));
            press(activity, R.string.tutorial_button_next);
        }
        // The favourites tip is left on screen for the caller, which decides what follows it.
        assertEquals(activity.getString(R.string.tutorial_tracking_fav_save_title), title(activity));
        return activity;
    }

    @Test
    public void firstStartWalksTheTrackingTipsThenEachPageThenTheLastTip() {
        MainActivity activity = walkTheTrackingTips();
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        // The favourites tip opens the drawer to point into it, and Next must close it again.
        assertTrue("the favourites tip points into the open drawer", drawer.isDrawerOpen(Gravity.START));
        press(activity, R.string.tutorial_button_next);
        assertFalse(drawer.isDrawerOpen(Gravity.START));

        open(activity, R.id.nav_routes);
        assertEquals(activity.getString(R.string.tutorial_routes_title), title(activity));
        // Back while the routes tip shows must leave the routes page in place.
        activity.onBackPressed();
        settle(activity);
        assertTrue("back does not leave a page under a tip", Screens.fragment(activity, "routes_fragment").isVisible());
        press(activity, R.string.tutorial_button_next);
        assertNull(tip(activity));

        // Once the routes tip is done, back returns to the tracking page, where the errors tip
        // appears together with the error panel held in TrackingStateViewModel.errorVisible.
        activity.onBackPressed();
        settle(activity);
        TrackingMapFragment tracking = (TrackingMapFragment) Screens.fragment(activity, "tracking_fragment");
        assertTrue(tracking.isVisible());
        assertEquals(activity.getString(R.string.tutorial_errors_title), title(activity));
        assertTrue("the errors tip shows with the error panel",
                ViewModelProviders.of(tracking).get(TrackingStateViewModel.class).errorVisible.getValue());
        press(activity, R.string.tutorial_button_next);
        assertEquals(activity.getString(R.string.tutorial_last_title), title(activity));
        // Complete ends the tutorial: no tip remains, the finished state is recorded, and the
        // routes select dialog opens.
        press(activity, R.string.tutorial_button_complete);

        assertNull(tip(activity));
        assertTrue(AdBlockMonitor.isFinished());
        assertNotNull("the routes select dialog follows the tutorial", Screens.fragment(activity, "routes_select_dialog"));
    }

    @Test
    public void searchTipsRunTheDemoSearchAndTheResultsTipsShowOverItsJourneys() {
        MainActivity activity = walkTheTrackingTips();
        // Next dismisses the favourites tip and closes the drawer before the search page is
        // opened.
        press(activity, R.string.tutorial_button_next);
        open(activity, R.id.nav_search);
        assertEquals(activity.getString(R.string.tutorial_search_start_title), title(activity));
        press(activity, R.string.tutorial_button_next);
        assertEquals(activity.getString(R.string.tutorial_search_find_title), title(activity));
        press(activity, R.string.tutorial_button_next);

        View results = Screens.fragment(activity, "routes_search_list_fragment").getView();
        RecyclerView list = results.findViewById(R.id.search_recycler);
        // The demo search answers asynchronously, so the list is checked only once its progress
        // bar is GONE.
        Screens.waitFor(() -> results.findViewById(R.id.search_progressbar).getVisibility() == View.GONE);
        assertEquals("the demo search finds journeys", View.VISIBLE, list.getVisibility());
        assertTrue(list.getAdapter().getItemCount() > 0);
        assertEquals(activity.getString(R.string.tutorial_search_list_start_title), title(activity));
        press(activity, R.string.tutorial_button_next);
        assertEquals(activity.getString(R.string.tutorial_search_list_show_title), title(activity));
        // The second results tip points at search_fab, so that button must already be visible.
        assertEquals("its tip points at the shown button", View.VISIBLE, results.findViewById(R.id.search_fab).getVisibility());
        press(activity, R.string.tutorial_button_next);
        assertNull(tip(activity));
    }

    @Test
    public void skipEndsTheWholeTutorialForGood() {
        MainActivity activity = Screens.main(null);
        settle(activity);
        assertEquals(activity.getString(R.string.tutorial_start_title), title(activity));
        press(activity, R.string.tutorial_button_skip);
        // The routes select dialog appears later than the tap, so it is awaited and not asserted
        // at once.
        Screens.waitFor(() -> Screens.fragment(activity, "routes_select_dialog") != null);
        assertNull(tip(activity));
        assertTrue(AdBlockMonitor.isSkipped());
        assertFalse(Prefs.isTutorial());

        // A second launch shows no tip at start or on the routes page, so the skip is stored and
        // not held in memory.
        MainActivity again = Screens.main(null);
        settle(again);
        assertNull("no tip shows again", tip(again));
        open(again, R.id.nav_routes);
        assertNull(tip(again));
    }

    /** Opens the settings and returns their tutorial switch. */
    private static SwitchPreference tutorialSwitch() {
        // Builds a new settings activity on every call and finds the platform PreferenceFragment
        // placed in android.R.id.content, then its "tutorial" preference.
        PrefsActivity settings = Robolectric.buildActivity(PrefsActivity.class).setup().get();
        PreferenceFragment host = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        return (SwitchPreference) host.findPreference("tutorial");
    }

    /** Turns the switch as a tap does: its listener hears the new value, then it is stored. */
    private static void turn(SwitchPreference tutorial, boolean on) {
        // setChecked alone does not call the change listener, so the listener is called first and
        // must accept the value before it is stored, in the order a tap uses.
        assertTrue(tutorial.getOnPreferenceChangeListener().onPreferenceChange(tutorial, on));
        tutorial.setChecked(on);
    }

    @Test
    public void settingsSwitchShowsTheTipsAgainAndOpeningTheSettingsChangesNothing() {
        tutorialSwitch();
        // On a fresh install the tutorial preferences are empty, and opening the settings must not
        // write to them.
        assertTrue("opening the settings on a fresh install changes nothing", AdBlockMonitor.getPrefs().getAll().isEmpty());

        // Puts every tip in the skipped state, as the isSkipped check after reopening the settings
        // confirms.
        AdBlockMonitor.setAllStatuses(false);
        SwitchPreference tutorial = tutorialSwitch();
        assertTrue("opening the settings changes nothing", AdBlockMonitor.isSkipped());
        turn(tutorial, true);
        turn(tutorial, false);
        assertTrue("on then off in one visit leaves the tips as they were", AdBlockMonitor.isSkipped());
        // The start tip's stored status must still be -1, not the fallback 0 that getInt returns
        // for a missing key.
        assertEquals(-1, AdBlockMonitor.getPrefs().getInt("status_tracking_start", 0));

        // Switching on and keeping it on clears the skipped state, so the next launch begins with
        // the start tip.
        turn(tutorial, true);
        assertFalse(AdBlockMonitor.isSkipped());

        MainActivity activity = Screens.main(null);
        settle(activity);
        assertEquals(activity.getString(R.string.tutorial_start_title), title(activity));
        press(activity, R.string.tutorial_button_start);
        assertEquals(activity.getString(R.string.tutorial_tracking_map_title), title(activity));

        // The switch still reads on: opening the settings again keeps the tips already seen.
        Robolectric.buildActivity(PrefsActivity.class).setup();
        // Reopening the settings while the switch reads on keeps the status of the start tip
        // already seen.
        assertEquals(-1, AdBlockMonitor.getPrefs().getInt("status_tracking_start", 0));
        press(activity, R.string.tutorial_button_next);
    }
}
