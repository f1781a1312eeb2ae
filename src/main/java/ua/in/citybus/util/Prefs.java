/*
 * Static getters and setters for the app's settings, all backed by one SharedPreferences that
 * setPrefs has to install before any other call, or each call throws NullPointerException. Getters
 * supply their defaults in place, and several numeric settings are stored as strings and parsed on
 * read, so a non-numeric stored value throws NumberFormatException. Writers use apply, so a later
 * read sees the change at once while the disk write happens in the background. Some accessors
 * share a key: the smart hint visible and enabled pairs use one value, and setDataBoxVersion also
 * writes db_version.
 */
package ua.in.citybus.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.text.TextUtils;

import androidx.core.net.ConnectivityManagerCompat;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@SuppressWarnings({"WeakerAccess", "unused"})
public abstract class Prefs {

    private static SharedPreferences prefs;

    public static boolean isShowStops() {
        return prefs.getBoolean("show_stops", true);
    }

    public static boolean isStopsSmartHintEnabled() {
        return prefs.getBoolean("stops_smart_hint_enabled", true);
    }

    public static int getTimeFilterThresholdMs() {
        // Stored as a string; the default "300000" parses to 300000 ms, five minutes.
        return Integer.parseInt(prefs.getString("time_filter_threshold_ms", "300000"));
    }

    public static boolean isTutorial() {
        return prefs.getBoolean("tutorial", false);
    }

    public static String getUserName() {
        return prefs.getString("user_name", "");
    }

    public static String getToken() {
        return prefs.getString("token", "");
    }

    public static boolean isZoomToFit() {
        return prefs.getBoolean("zoom_to_fit", false);
    }

    public static boolean hasDbUpdateMethod() {
        // Passes a null default so a missing key can be told apart from a stored value, unlike
        // getDbUpdateMethod, which falls back to "1".
        return prefs.getString("db_update_method", null) != null;
    }

    public static boolean isMapRotationEnabled() {
        return prefs.getBoolean("map_rotation_enabled", true);
    }

    private static boolean isSmartViewEnabled() {
        return prefs.getBoolean("smart_view_enabled", true);
    }

    private static float getTrackingZoomThreshold() {
        // Clamped to 14..21: a stored 12 reads as 14, a stored 25 as 21, and the default 16 passes
        // through unchanged.
        float value = prefs.getFloat("tracking_zoom_threshold", 16);
        if (value < 14) value = 14;
        if (value > 21) value = 21;
        return value;
    }

    public static int getAnimationFramerate() {
        // Parsed from a string, with "1" when nothing is stored.
        return Integer.parseInt(prefs.getString("animation_framerate", "1"));
    }

    public static void setDbUpdateMethod(int value) {
        // Stored as a string because getDbUpdateMethod parses it back with Integer.parseInt.
        prefs.edit().putString("db_update_method", String.valueOf(value)).apply();
    }

    // Seconds are multiplied as long, so even a timeout of many days does not overflow;
    // 60 seconds gives now + 60000 ms.
    public static void scheduleBroadcast(int id, int afterSeconds) {
        prefs.edit()
            .putInt("broadcast_last_id", id)
            .putLong("broadcast_show_at", System.currentTimeMillis() + 1000L * afterSeconds)
            .apply();
    }

    public static void scheduleLikeDialog(long afterMs) {
        prefs.edit()
            .putLong("like_dialog_show_at", System.currentTimeMillis() + afterMs)
            .apply();
    }

    public static void setPrefs(SharedPreferences prefs) {
        Prefs.prefs = prefs;
    }

    public static void saveCameraPosition(CameraPosition cameraPosition) {
        // Positions more than 1.0 degree from the default center in either coordinate are not
        // saved, e.g. a latitude of 52.0 is dropped while 51.5 is kept.
        if (!Utils.isWithin(cameraPosition.target.latitude, 50.91f, 1.0)) return;
        if (!Utils.isWithin(cameraPosition.target.longitude, 34.8f, 1.0)) return;
        prefs.edit()
            .putFloat("buses_map_camera_lat",  (float) cameraPosition.target.latitude)
            .putFloat("buses_map_camera_lng",  (float) cameraPosition.target.longitude)
            .putFloat("buses_map_camera_zoom", cameraPosition.zoom)
            .putFloat("buses_map_camera_bearing", cameraPosition.bearing)
            .apply();
    }

    public static void setUserName(String userName) {
        prefs.edit().putString("user_name", userName).apply();
    }

    public static void setSelectedRouteIds(List<Long> selectedRouteIds) {
        // Joined with commas, e.g. [12, 6] becomes "12,6", the format that getSelectedRouteIds
        // splits again.
        prefs.edit().putString("routes_ids_selected", TextUtils.join(",", selectedRouteIds)).apply();
    }

    public static void setSearchVehicleTypes(Set<String> searchVehicleTypes) {
        prefs.edit().putStringSet("search_vehicle_types", searchVehicleTypes).apply();
    }

    public static void setMapTrafficEnabled(boolean value) {
        prefs.edit().putBoolean("map_traffic_enabled", value).apply();
    }

    public static boolean isSmartViewActive(float zoom) {
        // Both conditions must hold: with the default threshold of 16, zoom 15.5 gives false and
        // zoom 16 gives true.
        return isSmartViewEnabled() && (zoom >= getTrackingZoomThreshold());
    }

    public static boolean isConnectionAllowed(Context context) {
        // Method 1 allows network use only when the active network is not metered, method 2 always
        // allows it, and any other number forbids it; with nothing stored the method is 1.
        switch (getDbUpdateMethod()) {
            case 1: {
                ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                // A missing ConnectivityManager counts as not allowed.
                return connectivityManager != null && !ConnectivityManagerCompat.isActiveNetworkMetered(connectivityManager);
            }
            case 2: {
                return true;
            }
            default: {
                return false;
            }
        }
    }

    public static String getAppLanguage() {
        return prefs.getString("app_language", "default");
    }

    static void setDataBoxVersion(int value) {
        // Writes the same number under data_box_version as an int and under db_version as a long,
        // so getDbVersion reflects it as well.
        prefs.edit().putInt("data_box_version", value).putLong("db_version", value).apply();
    }

    public static void setDbMapping(long value) {
        prefs.edit().putLong("db_mapping", value).apply();
    }

    public static void setTokenValue(String token) {
        prefs.edit().putString("token", token).apply();
    }

    public static void setStopsSmartHintEnabled(boolean value) {
        prefs.edit().putBoolean("stops_smart_hint_enabled", value).apply();
    }

    public static CameraPosition getBusesMapCamera() {
        float lat = prefs.getFloat("buses_map_camera_lat", 50.91f);
        float lng = prefs.getFloat("buses_map_camera_lng", 34.80f);
        // A stored point more than 1.0 degree from the default center falls back to that center,
        // and the stored zoom is then replaced by 12; the stored bearing is used in both cases.
        boolean isNearTheCity = Utils.isWithin(lat, 50.91f, 1.0) && Utils.isWithin(lng, 34.8f, 1.0);
        if (!isNearTheCity) { lat = (float) 50.91; lng = (float) 34.80; }
        LatLng latLng = new LatLng(lat, lng);
        float zoom = isNearTheCity ? prefs.getFloat("buses_map_camera_zoom", 12) : 12;
        float bearing = prefs.getFloat("buses_map_camera_bearing", 0);
        CameraPosition.Builder builder = CameraPosition.builder();
        builder.target(latLng);
        builder.zoom(zoom);
        builder.bearing(bearing);
        return builder.build();
    }

    public static void setLatestFavTypeIndex(int index) {
        prefs.edit().putInt("latest_fav_type_index", index).apply();
    }

    public static void setDbVersion(long version) {
        prefs.edit().putLong("db_version", version).apply();
    }

    public static void setTutorial(boolean value) {
        prefs.edit().putBoolean("tutorial", value).apply();
    }

    static int getDataBoxVersion() {
        return prefs.getInt("data_box_version", 0);
    }

    public static void setLatestRouteTypeIndex(int index) {
        prefs.edit().putInt("latest_route_type_index", index).apply();
    }

    public static boolean shouldShowLikeDialog(long afterMs) {
        long showAt = prefs.getLong("like_dialog_show_at", 0);
        if (showAt == 0) {
            // The first call only stores now + afterMs and returns false; later calls return true
            // once that moment has passed, e.g. afterMs 86400000 delays the dialog by one day from
            // the first check.
            Prefs.scheduleLikeDialog(afterMs);
            return false;
        }
        return showAt < System.currentTimeMillis();
    }

    public static long getDbMapping() {
        // Shares its default with getDbVersion.
        return prefs.getLong("db_mapping", 1558000000L);
    }

    public static void setMapType(int value) {
        prefs.edit().putString("map_type", String.valueOf(value)).apply();
    }

    public static int getDbUpdateMethod() {
        return Integer.parseInt(prefs.getString("db_update_method", "1"));
    }

    public static void setSearchRadiusValue(int value) {
        prefs.edit().putInt("search_radius_value", value).apply();
    }

    public static long getDbVersion() {
        return prefs.getLong("db_version", 1558000000L);
    }

    public static boolean isBroadcastNew(int id) {
        // True when the id differs from the last scheduled one or when its scheduled time has
        // passed; the same id before its time gives false.
        return id != prefs.getInt("broadcast_last_id", 0) ||
            prefs.getLong("broadcast_show_at", 0) < System.currentTimeMillis();
    }

    public static SharedPreferences getPrefs() {
        return prefs;
    }

    public static int getDrawMode() {
        // Parsed from a string, with "2" when nothing is stored.
        return Integer.parseInt(prefs.getString("draw_mode", "2"));
    }

    public static boolean isKeepScreenOn() {
        return prefs.getBoolean("keep_screen_on", false);
    }

    public static int getLatestFavTypeIndex() {
        return prefs.getInt("latest_fav_type_index", 0);
    }

    public static int getLatestRouteTypeIndex() {
        return prefs.getInt("latest_route_type_index", 0);
    }

    public static boolean isMapTrafficEnabled() {
        return prefs.getBoolean("map_traffic_enabled", false);
    }

    public static int getMapType() {
        // The default is the string form of MAP_TYPE_NORMAL, matching setMapType, which also
        // stores a string.
        return Integer.parseInt(prefs.getString("map_type", String.valueOf(GoogleMap.MAP_TYPE_NORMAL)));
    }

    public static float getMarkerRingWidth() {
        return prefs.getFloat("marker_ring_width", 2.5f);
    }

    public static int getMarkerSize() {
        return prefs.getInt("marker_size", 28);
    }

    public static float getMarkerSpeedMultiplier() {
        return prefs.getFloat("marker_speed_multiplier", 2f);
    }

    public static int getMarkerZeroSpeedAngle() {
        return prefs.getInt("marker_zero_speed_angle", 5);
    }

    public static boolean isMultiplePathsEnabled() {
        return prefs.getBoolean("multiple_paths_enabled", false);
    }

    public static boolean isPathsAutoShow() {
        return prefs.getBoolean("paths_auto_show", false);
    }

    public static ArrayList<Long> getSelectedRouteIds() {
        // The default "12,6,8,49" yields [12, 6, 8, 49]; an empty stored string gives an empty
        // array from TextUtils.split and so an empty list, while a non-numeric piece throws
        // NumberFormatException.
        String[] routeIds = TextUtils.split(prefs.getString("routes_ids_selected", "12,6,8,49"), ",");
        ArrayList<Long> result = new ArrayList<>(routeIds.length);
        for (String routeIdStr: routeIds) result.add(Long.valueOf(routeIdStr));
        return result;
    }

    public static int getSearchRadiusValue() {
        return prefs.getInt("search_radius_value", 250);
    }

    public static Set<String> getSearchVehicleTypes() {
        // With nothing stored the set is {"1", "2"}.
        return prefs.getStringSet("search_vehicle_types",
            new HashSet<>(Arrays.asList(TextUtils.split("1,2", ","))));
    }

    public static boolean isShowBusesCount() {
        return prefs.getBoolean("show_buses_count", false);
    }

    public static boolean isShowFavStops() {
        return prefs.getBoolean("show_fav_stops", true);
    }

    public static boolean isShowRouteSchedule() {
        return prefs.getBoolean("show_route_schedule", false);
    }

    public static boolean isStopsSmartHintVisible() {
        // Reads the enabled key, so visible and enabled are one stored value.
        return isStopsSmartHintEnabled();
    }

    public static void setStopsSmartHintVisible(boolean value) {
        // Writes the enabled key, so it changes what isStopsSmartHintEnabled returns too.
        setStopsSmartHintEnabled(value);
    }
}
