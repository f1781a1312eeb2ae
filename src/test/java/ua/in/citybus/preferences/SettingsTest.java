/*
 * Drives the settings screen the way a user reaches it: open the main screen's drawer, pick the
 * preferences item, then build PrefsActivity from the intent that was started. Helpers find
 * preferences in the hosted PreferenceFragment and act out a user's choice by calling the change
 * listener before storing the value. They open dialog preferences by calling their protected
 * onClick. Tests then check summaries, enabled state, values stored in Prefs and the effect on a
 * MainActivity rebuilt from the back intent. The main looper is idled after steps that post work,
 * so dialogs and listeners have run before the asserts.
 */
package ua.in.citybus.preferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.SwitchPreference;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import ua.in.citybus.MainActivity;
import ua.in.citybus.Screens;
import ua.in.citybus.SubscriptionsActivity;
import ua.in.citybus.sumy.R;
import ua.in.citybus.util.MarkerIconFactory;
import ua.in.citybus.util.Prefs;
import ua.in.citybus.util.Utils;
import ua.in.citybus.views.CustomSeekBar;

/** The settings screen. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private static Intent nextStarted() {
        // Pops the next activity intent the application recorded. Each call uses up one intent, so
        // calls must follow the order in which activities were started.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** The settings screen as the drawer opens it. */
    private static PrefsActivity settingsFromTheDrawer() {
        // Skips the tutorial so the drawer and its menu can be reached at once.
        MainActivity main = Screens.mainWithoutTutorial();
        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(Gravity.START, false);
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_preferences, 0);
        Intent intent = nextStarted();
        // Confirms the drawer item really launched the settings screen before building it.
        assertEquals(PrefsActivity.class.getName(), intent.getComponent().getClassName());
        // The drawer's own intent is reused to build the activity, so any extras it carries reach
        // PrefsActivity.
        PrefsActivity settings = Robolectric.buildActivity(PrefsActivity.class, intent).setup().get();
        // Runs work posted during setup before callers look up preferences.
        ShadowLooper.idleMainLooper();
        return settings;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Preference> T pref(PrefsActivity settings, String key) {
        // Preferences live in the fragment placed in the activity's content view. A key that
        // fragment never added comes back null, and the tests use this to check hidden entries.
        PreferenceFragment host = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        return (T) host.findPreference(key);
    }

    /** What a user's choice does: the preference's listener, then the stored value. */
    private static void choose(ListPreference preference, String value) {
        // Asserting true matches the framework, which stores a value only after the listener
        // accepts it. The listener is also what refreshes the summary.
        assertTrue(preference.getOnPreferenceChangeListener().onPreferenceChange(preference, value));
        preference.setValue(value);
    }

    private static void choose(SwitchPreference preference, boolean value) {
        Preference.OnPreferenceChangeListener listener = preference.getOnPreferenceChangeListener();
        // A switch may have no listener; then only the checked state is set.
        assertTrue(listener == null || listener.onPreferenceChange(preference, value));
        preference.setChecked(value);
    }

    private static void click(Preference preference) {
        // Preference.onClick is protected, so reflection calls it. For a dialog preference this
        // shows the dialog, and idling lets it attach.
        ReflectionHelpers.callInstanceMethod(preference, "onClick");
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void changedSettingsShowInTheirSummariesAndTakeEffectOnTheMainScreen() {
        PrefsActivity settings = settingsFromTheDrawer();
        ListPreference drawMode = pref(settings, "draw_mode");
        // Draw mode starts at value "2", and its summary is the entry label at that value's index.
        assertEquals(drawMode.getEntries()[drawMode.findIndexOfValue("2")], drawMode.getSummary());
        assertEquals("250", pref(settings, "search_radius_value").getSummary().toString());
        assertEquals("16.0", pref(settings, "tracking_zoom_threshold").getSummary().toString());
        assertNotNull(pref(settings, "search_vehicle_types").getSummary());
        assertNull("no subscriptions entry unless Remote Config enables it", pref(settings, "subscriptions"));
        assertNull(pref(settings, "show_route_schedule"));

        choose(drawMode, "0");
        assertEquals(drawMode.getEntries()[0], drawMode.getSummary());
        // Choosing "0" reaches the stored setting that the rest of the app reads through Prefs.
        assertEquals(0, Prefs.getDrawMode());
        ListPreference language = pref(settings, "app_language");
        choose(language, "uk");
        // Value "uk" is the third entry in the language list.
        assertEquals(language.getEntries()[2], language.getSummary());
        choose((SwitchPreference) pref(settings, "keep_screen_on"), true);

        // Back starts MainActivity with FLAG_ACTIVITY_CLEAR_TOP instead of only finishing. The
        // main screen is rebuilt from that intent to see the switch and the language applied.
        settings.onBackPressed();
        Intent back = nextStarted();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        MainActivity main = Screens.main(back);
        assertTrue((main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertEquals("uk", main.getResources().getConfiguration().getLocales().get(0).getLanguage());

        // The home item is handled as up navigation and also starts MainActivity.
        assertTrue(settings.onMenuItemSelected(0, new RoboMenuItem(android.R.id.home)));
        assertEquals("up returns to the main screen", MainActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void trackingZoomFollowsTheSmartViewSwitchAndStoresThePickedZoom() {
        PrefsActivity settings = settingsFromTheDrawer();
        Preference zoom = pref(settings, "tracking_zoom_threshold");
        SwitchPreference smartView = pref(settings, "smart_view_enabled");
        // The zoom threshold is usable only while the smart view switch is on. Its listener
        // toggles the enabled state both ways.
        assertTrue(zoom.isEnabled());
        choose(smartView, false);
        assertFalse(zoom.isEnabled());
        choose(smartView, true);
        assertTrue(zoom.isEnabled());

        for (float picked : new float[] {12f, 17.5f}) {
            click(zoom);
            // The picker is found by its dialog tag, and its private map field is read so the
            // camera can be moved the way a user's pinch would move it.
            MapZoomDialogFragment picker = (MapZoomDialogFragment) settings.getFragmentManager().findFragmentByTag("map_preference_dialog");
            GoogleMap map = ReflectionHelpers.getField(picker, "map");
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(map.getCameraPosition().target, picked));
            picker.getDialog().findViewById(android.R.id.button1).performClick();
            ShadowLooper.idleMainLooper();
            // 12 is below the picker's floor of 14 and is stored as 14, while 17.5 is kept as
            // picked. The summary shows the stored value, not the picked one.
            float stored = Math.max(14f, picked);
            assertEquals(stored, Prefs.getPrefs().getFloat("tracking_zoom_threshold", 0), 0.001);
            assertEquals(String.valueOf(stored), zoom.getSummary().toString());
        }
    }

    @Test
    public void markerEditorPreviewsSavesAndCancelKeepsWhatWasSaved() {
        // Seeds a saved marker size of 30 before the screen opens.
        Prefs.getPrefs().edit().putInt("marker_size", 30).apply();
        PrefsActivity settings = settingsFromTheDrawer();
        // Built now, this factory reflects the saved size. It is checked again after cancel to
        // show that unsaved edits did not reach it.
        MarkerIconFactory live = new MarkerIconFactory(settings);
        // 30 dp times the screen density, truncated to whole pixels.
        int savedPixels = (int) (30 * Utils.getDensity());
        assertEquals(savedPixels, live.getMarkerPixelSize());
        MarkerCustomizePreference editor = pref(settings, "marker_customize");

        click(editor);
        Dialog dialog = editor.getDialog();
        Drawable before = dialog.findViewById(R.id.marker).getBackground();
        SeekBar size = dialog.findViewById(R.id.seekbar_size).findViewById(R.id.seekbar);
        // The size slider's progress is offset by 12, so progress 28 means size 40 and, below,
        // progress 8 means size 20.
        size.setProgress(40 - 12);
        assertNotEquals("the preview redraws", before, dialog.findViewById(R.id.marker).getBackground());
        assertEquals((int) (40 * Utils.getDensity()), dialog.findViewById(R.id.marker).getLayoutParams().width);
        // button2 is the negative (cancel) button. The preview had changed, but nothing is stored.
        dialog.findViewById(android.R.id.button2).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());
        assertEquals(30, Prefs.getMarkerSize());
        assertEquals("cancel leaves the live markers as saved", savedPixels, live.getMarkerPixelSize());

        click(editor);
        dialog = editor.getDialog();
        ((SeekBar) dialog.findViewById(R.id.seekbar_size).findViewById(R.id.seekbar)).setProgress(20 - 12);
        ((SeekBar) dialog.findViewById(R.id.seekbar_ring_width).findViewById(R.id.seekbar)).setProgress(40);
        ((SeekBar) dialog.findViewById(R.id.seekbar_speed_multiplier).findViewById(R.id.seekbar)).setProgress(30);
        ((SeekBar) dialog.findViewById(R.id.seekbar_zero_speed_angle).findViewById(R.id.seekbar)).setProgress(10);
        dialog.findViewById(android.R.id.button1).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());
        assertEquals(20, Prefs.getMarkerSize());
        assertEquals(4.0f, Prefs.getMarkerRingWidth(), 0.01);
        assertEquals(3.0f, Prefs.getMarkerSpeedMultiplier(), 0.01);
        assertEquals(10, Prefs.getMarkerZeroSpeedAngle());
    }

    @Test
    public void sliderSettingStoresItsValueWithinItsBounds() {
        PrefsActivity settings = settingsFromTheDrawer();
        Preference radius = pref(settings, "search_radius_value");
        // Each pair is slider progress and stored value: 5000 is held to 1000, −50 to 100, and 400
        // is stored as 500.
        int[][] movesAndStored = {{5000, 1000}, {-50, 100}, {400, 500}};
        for (int[] move : movesAndStored) {
            click(radius);
            // The radius preference is a DialogPreference whose dialog holds a single seekbar.
            AlertDialog dialog = (AlertDialog) ((android.preference.DialogPreference) radius).getDialog();
            ((SeekBar) dialog.findViewById(R.id.seekbar)).setProgress(move[0]);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
            assertEquals(move[1], Prefs.getPrefs().getInt("search_radius_value", 0));
            assertEquals(String.valueOf(move[1]), radius.getSummary().toString());
        }

        // A slider made in code, with no attributes, starts from the plain defaults.
        CustomSeekBar inCode = new CustomSeekBar(settings);
        // With no attributes, the max label falls back to 100.
        assertEquals("100", ((TextView) inCode.findViewById(R.id.seekbar_max_value)).getText().toString());
    }

    @Test
    public void subscriptionsEntryShowsWhenRemoteConfigEnablesItAndOpensTheScreen() {
        // The flag has to be set before the settings screen builds, because the entry is added
        // only while it is on.
        Screens.config("subscriptions_enabled", "true");
        PrefsActivity settings = settingsFromTheDrawer();
        Preference subscriptions = pref(settings, "subscriptions");
        assertNotNull(subscriptions);
        // The click listener handles the tap itself, returning true, and starts the subscriptions
        // screen.
        assertTrue(subscriptions.getOnPreferenceClickListener().onPreferenceClick(subscriptions));
        Intent intent = nextStarted();
        assertEquals(SubscriptionsActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(2, intent.getIntExtra("caller", 0));
    }
}
