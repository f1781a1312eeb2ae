/*
 * Drives MainActivity under Robolectric through the navigation drawer, the back key, launch
 * intents, Remote Config values and preferences, and checks which fragment, dialog, toast or
 * started activity results. Each test builds its main screen through the Screens helpers, and any
 * config value or preference it needs is set before that screen is built. The tap helper opens the
 * drawer, fires one menu item, settles the screen and asserts the drawer closed; shown and
 * nextStarted then read the outcome. Started intents come off the activity's shadow queue one at a
 * time, so each tap that starts a screen must be followed by its own nextStarted read.
 */
package ua.in.citybus.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.Gravity;

import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

import ua.in.citybus.MainActivity;
import ua.in.citybus.Screens;
import ua.in.citybus.SubscriptionsActivity;
import ua.in.citybus.feedback.FeedbackActivity;
import ua.in.citybus.preferences.PrefsActivity;
import ua.in.citybus.sumy.R;
import ua.in.citybus.tutorial.AdBlockMonitor;
import ua.in.citybus.util.Prefs;

/** The drawer, launch intents, the startup message, back and exit, share, about, language. */
@RunWith(RobolectricTestRunner.class)
public class MainNavigationTest {

    /**
     * Runs before every test, so whatever Screens.forgetEarlierScreens resets starts anew for each
     * case.
     */
    @Before
    public void freshScreens() {
        Screens.forgetEarlierScreens();
    }

    /** Opens the drawer, taps the item as the user would, and lets the drawer settle. */
    private static void tap(MainActivity activity, int itemId) {
        // The drawer is opened without animation, so no animation frames need to run before the
        // menu action.
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        drawer.openDrawer(Gravity.START, false);
        NavigationView nav = activity.findViewById(R.id.nav_view);
        nav.getMenu().performIdentifierAction(itemId, 0);
        Screens.settle(activity);
        // Every drawer action, whether it swaps a page, starts a screen or shows a dialog, is
        // expected to close the drawer.
        assertFalse("the drawer closes", drawer.isDrawerOpen(Gravity.START));
    }

    private static boolean shown(MainActivity activity, String tag) {
        // The null check comes first because isVisible on a missing fragment would throw; a
        // fragment that is added but hidden counts as not shown.
        return Screens.fragment(activity, tag) != null && Screens.fragment(activity, tag).isVisible();
    }

    private static Intent nextStarted(MainActivity activity) {
        // getNextStartedActivity removes the intent it returns from the shadow's queue, so
        // successive calls walk the starts in order and return null once none are left.
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void drawerItemsOpenTheirPagesScreensAndDialogs() {
        MainActivity activity = Screens.mainWithoutTutorial();
        NavigationView nav = activity.findViewById(R.id.nav_view);
        // With no config set, the subscriptions item must be hidden; the next test covers the
        // enabled case.
        assertFalse("subscriptions stay hidden unless Remote Config enables them",
                nav.getMenu().findItem(R.id.nav_subscriptions).isVisible());

        tap(activity, R.id.nav_routes);
        assertTrue(shown(activity, "routes_fragment"));
        tap(activity, R.id.nav_search);
        assertTrue(shown(activity, "search_fragment"));
        tap(activity, R.id.nav_stops);
        assertTrue(shown(activity, "stops_fragment"));

        tap(activity, R.id.nav_preferences);
        // Each drawer item that opens another activity is checked by the class name in the started
        // intent's component.
        assertEquals(PrefsActivity.class.getName(), nextStarted(activity).getComponent().getClassName());
        tap(activity, R.id.nav_feedback);
        assertEquals(FeedbackActivity.class.getName(), nextStarted(activity).getComponent().getClassName());

        tap(activity, R.id.nav_about);
        Dialog about = Screens.dialog(activity, "about_dialog");
        List<String> texts = Screens.texts(about.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains(activity.getString(R.string.app_name)));
        // The about dialog must show the app name and a text containing 1.2.0.
        assertTrue(texts.toString(), texts.stream().anyMatch(t -> t.contains("1.2.0")));
        about.dismiss();

        tap(activity, R.id.nav_share);
        // Share starts a chooser whose EXTRA_INTENT carries the ACTION_SEND intent; its text must
        // include the package id.
        Intent chooser = nextStarted(activity);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("ua.in.citybus.sumy"));

        tap(activity, R.id.nav_favourites);
        assertNotNull(Screens.dialog(activity, "favourites_dialog"));
    }

    @Test
    public void subscriptionsItemShowsWhenRemoteConfigEnablesIt() {
        // The config is set before the activity is built, so the menu's visibility is checked
        // against it at launch.
        Screens.config("subscriptions_enabled", "true");
        MainActivity activity = Screens.mainWithoutTutorial();
        NavigationView nav = activity.findViewById(R.id.nav_view);
        assertTrue(nav.getMenu().findItem(R.id.nav_subscriptions).isVisible());
        tap(activity, R.id.nav_subscriptions);
        Intent intent = nextStarted(activity);
        assertEquals(SubscriptionsActivity.class.getName(), intent.getComponent().getClassName());
        // getIntExtra falls back to 0 here, so a missing caller extra fails the check instead of
        // passing.
        assertEquals(1, intent.getIntExtra("caller", 0));
    }

    @Test
    public void backClosesTheDrawerLeavesAPageAndExitsOnASecondPress() {
        MainActivity activity = Screens.mainWithoutTutorial();
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        drawer.openDrawer(Gravity.START, false);
        // With the drawer open, the first back only closes it and the tracking page stays.
        activity.onBackPressed();
        Screens.settle(activity);
        assertFalse(drawer.isDrawerOpen(Gravity.START));
        assertTrue(shown(activity, "tracking_fragment"));

        tap(activity, R.id.nav_routes);
        activity.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertTrue("back leaves a page for the tracking page", shown(activity, "tracking_fragment"));

        // On the tracking page the first back shows the quit toast and keeps the activity alive;
        // the next one finishes it.
        activity.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertEquals(activity.getString(R.string.nav_quit_message), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue("a second press within 3.5 s exits", activity.isFinishing());
    }

    @Test
    public void exitShowsTheLikeDialogWhenDueAndItSchedulesTheNextTime() {
        Screens.config("like_dialog_show_period", "3");
        // The like dialog is scheduled 1000 ms in the past, so it is already due when exit is
        // tapped.
        Prefs.scheduleLikeDialog(-1000);
        MainActivity activity = Screens.mainWithoutTutorial();

        tap(activity, R.id.nav_exit);
        assertNotNull(Screens.dialog(activity, "like_dialog"));
        assertFalse(activity.isFinishing());
        Screens.dialog(activity, "like_dialog").dismiss();
        ShadowLooper.idleMainLooper();
        long next = Prefs.getPrefs().getLong("like_dialog_show_at", 0);
        // 2 * 24 * 3600 * 1000L is 172,800,000 ms, so the next show time must lie more than two
        // days ahead, with the period configured as 3.
        assertTrue(next > System.currentTimeMillis() + 2 * 24 * 3600 * 1000L);

        tap(activity, R.id.nav_exit);
        // The second exit comes after the schedule moved forward, so no dialog blocks it and the
        // activity finishes.
        assertTrue("not due: exit finishes", activity.isFinishing());
    }

    @Test
    public void broadcastMessageShowsOncePerIdUntilItsTimeout() {
        // A timeout of 2592000 is 30 days counted in seconds (2592000 / 86400 = 30).
        Screens.config("broadcast_message",
                "{\"id\": 7, \"timeout\": 2592000, \"title\": \"Route 12 detour\", \"message\": \"Until Friday\"}");
        MainActivity first = Screens.mainWithoutTutorial();
        Dialog dialog = Screens.dialog(first, "info_dialog");
        List<String> texts = Screens.texts(dialog.getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains("Route 12 detour") && texts.contains("Until Friday"));

        // A second main screen built with a null intent must not show the same id again within its
        // timeout.
        assertNull("a 30-day timeout: shown once per id", Screens.fragment(Screens.main(null), "info_dialog"));

        Screens.config("broadcast_message", "{\"id\": 8, \"timeout\": 2592000, \"title\": \"New\", \"message\": \"m\"}");
        assertNotNull("a new id shows", Screens.fragment(Screens.main(null), "info_dialog"));

        // Moving the stored show time 1 ms into the past makes the timeout expire for the third
        // launch.
        Prefs.getPrefs().edit().putLong("broadcast_show_at", System.currentTimeMillis() - 1).apply();
        assertNotNull("shown again after its timeout", Screens.fragment(Screens.main(null), "info_dialog"));
    }

    @Test
    public void launchIntentWithTitleAndMessageShowsTheInfoDialogOnTheTrackingPage() {
        AdBlockMonitor.setAllStatuses(false);
        // A plain ACTION_MAIN intent with title and message extras is expected to open the info
        // dialog over the tracking page.
        Intent intent = new Intent(Intent.ACTION_MAIN).putExtra("title", "Hello").putExtra("message", "New routes");
        MainActivity activity = Screens.main(intent);
        List<String> texts = Screens.texts(Screens.dialog(activity, "info_dialog").getWindow().getDecorView());
        assertTrue(texts.toString(), texts.contains("Hello") && texts.contains("New routes"));
        assertTrue(shown(activity, "tracking_fragment"));
    }

    @Test
    public void recreatedActivityKeepsItsPage() {
        AdBlockMonitor.setAllStatuses(false);
        // A controller is kept here, unlike the other tests, because recreate needs it.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        ShadowLooper.idleMainLooper();
        tap(controller.get(), R.id.nav_stops);
        controller.recreate();
        ShadowLooper.idleMainLooper();
        assertTrue(shown(controller.get(), "stops_fragment"));
        controller.get().onBackPressed();
        ShadowLooper.idleMainLooper();
        // After recreation the restored stops page must still go back to tracking, not exit.
        assertTrue("the restored page still leaves for tracking", shown(controller.get(), "tracking_fragment"));
    }

    @Test
    public void appLanguageFromTheSettingsAppliesToTheMainScreen() throws Exception {
        Prefs.getPrefs().edit().putString("app_language", "uk").apply();
        MainActivity activity = Screens.mainWithoutTutorial();
        // The first locale of the resource configuration must carry the language stored in
        // app_language.
        assertEquals("uk", activity.getResources().getConfiguration().getLocales().get(0).getLanguage());

        // Settings return to the main screen with CLEAR_TOP: a standard launch mode makes that a new main
        // screen, so what it reads in onCreate (language, keep-screen-on) takes effect.
        ActivityInfo info = activity.getPackageManager().getActivityInfo(activity.getComponentName(), PackageManager.GET_META_DATA);
        // LAUNCH_MULTIPLE is the manifest's standard launch mode.
        assertEquals(ActivityInfo.LAUNCH_MULTIPLE, info.launchMode);
    }
}
