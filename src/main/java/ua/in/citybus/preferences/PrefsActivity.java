/*
 * Runs the settings screen. attachBaseContext applies the chosen app language, and onCreate places
 * a PrefsHost fragment into the content area and turns on up navigation. PrefsHost loads the
 * preference XML, then removes or adds tracking and subscription entries depending on AppConfig
 * flags and the API level. It links several preferences to one shared summary listener, which
 * receives each stored value as soon as it is bound. Both back and home relaunch MainActivity on
 * top of the task, and an analytics event is logged if the tutorial flag is set.
 */
package ua.in.citybus.preferences;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.view.MenuItem;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.HashSet;
import java.util.Locale;

import ua.in.citybus.CityBusApplication;
import ua.in.citybus.MainActivity;
import ua.in.citybus.util.AppConfig;
import ua.in.citybus.util.LocaleHelper;
import ua.in.citybus.util.Prefs;
import ua.in.citybus.sumy.R;

public class PrefsActivity extends AppCompatPreferenceActivity {

    /**
     * Masks the size bits of screenLayout and returns true only for extra-large screens;
     * onIsMultiPane uses this to choose the two-pane layout.
     */
    private static boolean isLargeScreen(Context context) {
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    /**
     * One static SummaryUpdater instance is shared by every bound preference.
     */
    private static Preference.OnPreferenceChangeListener preferenceChangeListener
            = new SummaryUpdater();

    /**
     * Attaches the shared change listener to the preference and passes it the
     * currently stored value once.
     *
     * @see #preferenceChangeListener
     */
    private static void bindPreference(Preference preference) {
        preference.setOnPreferenceChangeListener(preferenceChangeListener);

        Object value;
        // Reads the stored value with the type that preference stores: a string set for
        // multi-select lists, a boolean for switches, a float (default 16) for the zoom threshold,
        // an int (default 250) for the search radius, and otherwise a string (default "").
        // SharedPreferences throws ClassCastException when a key is read as the wrong type, so a
        // new non-string key needs its own branch here.
        if (preference instanceof MultiSelectListPreference)
            value = PreferenceManager.getDefaultSharedPreferences(preference.getContext())
                    .getStringSet(preference.getKey(), new HashSet<>());
        else if (preference instanceof SwitchPreference)
            value = Prefs.getPrefs().getBoolean(preference.getKey(), false);
        else if (preference.getKey().equals("tracking_zoom_threshold"))
            value = Prefs.getPrefs().getFloat(preference.getKey(), 16);
        else if (preference.getKey().equals("search_radius_value"))
            value = Prefs.getPrefs().getInt(preference.getKey(), 250);
        else
            value = Prefs.getPrefs().getString(preference.getKey(), "");

        // Calls the listener directly once, so the preference shows its current value before the
        // user changes anything.
        preferenceChangeListener.onPreferenceChange(preference, value);
    }


    private void launchMainActivity() {
        // Logs "tutorial_reset" only when the tutorial flag is set at the moment the user leaves
        // the screen.
        if (Prefs.isTutorial())
            FirebaseAnalytics.getInstance(CityBusApplication.getAppContext())
                    .logEvent(
                            "tutorial_reset",
                            null
                            );

        Intent intent = new Intent(this, MainActivity.class);
        // With CLEAR_TOP, if MainActivity is already in the task, the activities above it are
        // removed, including this one.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    private void enableUpNavigation() {
        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        if (null != actionBar)
            actionBar.setDisplayHomeAsUpEnabled(true);
    }


    @Override
    protected void attachBaseContext(Context newBase) {
        // The value "default" means the device locale; any other value is used as a language code
        // for new Locale.
        String language = Prefs.getAppLanguage();
        Context context = LocaleHelper.setLocale(
                newBase,
                language.equals("default")
                        ? Locale.getDefault()
                        : new Locale(language));
        super.attachBaseContext(context);
    }

    @Override
    protected boolean isValidFragment(String fragmentName) {
        // Only these two fragment classes may be loaded by this PreferenceActivity; any other
        // fragment name is refused.
        return PreferenceFragment.class.getName().equals(fragmentName)
                || PrefsHost.class.getName().equals(fragmentName);
    }

    @Override
    public void onBackPressed() {
        // Does not call super; back always goes through launchMainActivity instead.
        launchMainActivity();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AppConfig.logScreenEvent(this, "preferences");

        // Replaces the content with a new PrefsHost on each onCreate, including when the activity
        // is recreated.
        getFragmentManager().beginTransaction().replace(
                android.R.id.content,
                new PrefsHost()
        ).commit();

        enableUpNavigation();
    }

    @Override
    public boolean onIsMultiPane() {
        return isLargeScreen(this);
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The framework passes the item to the activity and its fragments first. PrefsHost
            // consumes home, so when it is attached super returns true and NavUtils is never
            // reached.
            if (!super.onMenuItemSelected(featureId, item))
                androidx.core.app.NavUtils.navigateUpFromSameTask(this);
            return true;
        } else {
            return super.onMenuItemSelected(featureId, item);
        }
    }

    /**
     * Fragment that builds and prunes the preference tree; all the findPreference keys below must
     * exist in R.xml.preferences.
     */
    public static class PrefsHost extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.preferences);
            setHasOptionsMenu(true);

            // When smart view is disabled and network strategy one is active, the smart-view
            // switch is removed. Otherwise a zoom-threshold preference is added and made dependent
            // on that switch, so it is disabled while the switch is off.
            if (!AppConfig.isSmartViewEnabled() && AppConfig.isNetworkStrategyOne()) {
                PreferenceCategory category = (PreferenceCategory) findPreference("preferences_category_tracking");
                category.removePreference(findPreference("smart_view_enabled"));
            } else {
                Preference camera;
                PreferenceCategory category = (PreferenceCategory) findPreference("preferences_category_tracking");
                // API 17 and above use the map-based TextPreference; older devices get a
                // NumberPickerPreference. Both default to 16, matching the float default in
                // bindPreference.
                if (Build.VERSION.SDK_INT >= 17) {
                    TextPreference textCamera = new TextPreference(getActivity());
                    textCamera.setKey("tracking_zoom_threshold");
                    textCamera.setTitle(R.string.preferences_tracking_zoom_switch);
                    textCamera.setDefaultValue(16f);
                    category.addPreference(textCamera);
                    // The dependency is set after the preference is added to the category, which
                    // already holds the smart_view_enabled switch.
                    textCamera.setDependency("smart_view_enabled");
                    camera = textCamera;
                } else {
                    NumberPickerPreference npp = new NumberPickerPreference(getActivity(), null);
                    npp.setKey("tracking_zoom_threshold");
                    npp.setTitle(R.string.preferences_tracking_zoom_switch);
                    npp.setDefaultValue(16f);
                    category.addPreference(npp);
                    npp.setDependency("smart_view_enabled");
                    camera = npp;
                }

                bindPreference(camera);
            }

            PreferenceCategory category = (PreferenceCategory) findPreference("preferences_category_tracking");
            // show_route_schedule is always removed, whatever the flags are.
            category.removePreference(findPreference("show_route_schedule"));

            // The subscriptions entry and its two divider preferences are removed together, so no
            // empty dividers remain.
            if (!AppConfig.isSubscriptionsEnabled()) {
                getPreferenceScreen().removePreference(findPreference("subscriptions"));
                getPreferenceScreen().removePreference(findPreference("preferences_subscriptions_divider_top"));
                getPreferenceScreen().removePreference(findPreference("preferences_subscriptions_divider_bottom"));
            } else
                findPreference("subscriptions")
                        .setOnPreferenceClickListener(new SubscriptionClickListener(this));

            // findPreference returns null for a key missing from the XML, and bindPreference would
            // then fail on its first call.
            bindPreference(findPreference("app_language"));
            bindPreference(findPreference("draw_mode"));
            bindPreference(findPreference("animation_framerate"));
            bindPreference(findPreference("time_filter_threshold_ms"));
            bindPreference(findPreference("search_radius_value"));
            bindPreference(findPreference("search_vehicle_types"));
            bindPreference(findPreference("tutorial"));
            bindPreference(findPreference("db_update_method"));
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            int id = item.getItemId();
            if (id == android.R.id.home) {
                ((PrefsActivity) getActivity()).launchMainActivity();
                return true;
            }
            return super.onOptionsItemSelected(item);
        }
    }
}
