/*
 * Exposes application settings read from Firebase Remote Config, plus screen-view analytics
 * logging. Every getter fetches the config instance from the application at call time and converts
 * the raw value for its key. Each call therefore sees the config's current values rather than a
 * cached copy.
 */
package ua.in.citybus.util;

import android.content.Context;
import android.os.Bundle;

import com.google.gson.JsonParseException;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ua.in.citybus.CityBusApplication;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public abstract class AppConfig {

    public static String getAdBannerId() {
        return getRemoteConfig().getString("ad_fan_banner_id");
    }

    public static void logScreenEvent(Context context, String itemName) {
        Bundle params = new Bundle();
        params.putString("item_name", itemName);
        FirebaseAnalytics.getInstance(context).logEvent("screen", params);
    }

    public static List<Long> getAdPriorities() {
        FirebaseRemoteConfig config = getRemoteConfig();
        // The order is fixed as target, mediation, admob, fan. The result is a resizable copy, so
        // callers may reorder or edit it.
        return new ArrayList<>(Arrays.asList(new Long[]{
                config.getLong("ad_priority_target"),
                config.getLong("ad_priority_mediation"),
                config.getLong("ad_priority_admob"),
                config.getLong("ad_priority_fan")
        }));
    }

    public static String getApiUrl() {
        // Appends a fixed path segment, so the configured value must end with its own separator.
        return getRemoteConfig().getString("api_url_primary") + "sumy/";
    }

    public static String getNewestVersionName() {
        return getRemoteConfig().getString("app_newest_version");
    }

    public static long getNewestVersionCode() {
        return getRemoteConfig().getLong("app_newest_version_code");
    }

    public static Bundle getBroadcastMessage() {
        String s = getRemoteConfig().getString("broadcast_message");
        // An empty value means there is no message. Text that Gson cannot parse also yields null
        // rather than an exception.
        if (s.length() == 0) {
            return null;
        }
        GsonBuilder gsonBuilder = new GsonBuilder();
        gsonBuilder.registerTypeAdapterFactory(new BundleTypeAdapterFactory());
        Gson gson = gsonBuilder.create();
        try {
            return gson.fromJson(s, Bundle.class);
        } catch (JsonParseException e) {
            return null;
        }
    }

    public static long getDbVersion() {
        return getRemoteConfig().getLong("db_version");
    }

    public static long getLikeDialogShowPeriodMillis() {
        // Converts a period in days to milliseconds: 3 gives 3 × 86,400,000 = 259,200,000. A value
        // of 0 disables the dialog through isLikeDialogEnabled.
        return getRemoteConfig().getLong("like_dialog_show_period") * 24 * 60 * 60 * 1000;
    }

    public static long getMappingVersion() {
        return getRemoteConfig().getLong("mapping_version");
    }

    public static String[] getSubscriptionIds() {
        // Splits on a semicolon plus a space, so "a; b" gives two ids. An empty value gives one
        // empty id, not an empty array.
        return getRemoteConfig().getString("subscriptions_ids").split("; ");
    }

    public static boolean isAdBottomBannerEnabled() {
        return getRemoteConfig().getBoolean("ad_bottom_banner_enabled");
    }

    public static boolean isLikeDialogEnabled() {
        return getRemoteConfig().getLong("like_dialog_show_period") != 0;
    }

    public static boolean isNetworkStrategyOne() {
        // Only the value 1 selects this strategy; any other number gives false.
        return getRemoteConfig().getLong("network_strategy") == 1;
    }

    public static boolean isSearchSuggestsEnabled() {
        return getRemoteConfig().getBoolean("search_suggests_enabled");
    }

    public static boolean isSubscriptionsEnabled() {
        return getRemoteConfig().getBoolean("subscriptions_enabled");
    }

    public static boolean isSmartViewEnabled() {
        return getRemoteConfig().getBoolean("smart_view_enabled");
    }

    private static FirebaseRemoteConfig getRemoteConfig() {
        return CityBusApplication.getInstance().getRemoteConfig();
    }

    /**
     * Same as logScreenEvent: logs a "screen" event with the page name as item_name.
     */
    public static void onPageOpened(Context context, String itemName) {
        logScreenEvent(context, itemName);
    }
}
