package ua.in.citybus;

import android.app.Application;
import android.content.Context;
import android.preference.PreferenceManager;

import com.google.firebase.FirebaseApp;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.greenrobot.eventbus.EventBus;

import java.util.ArrayList;

import ua.in.citybus.c.IdsHolder;
import ua.in.citybus.sumy.R;
import ua.in.citybus.util.Prefs;
import ua.in.citybus.util.RouteCache;
import ua.in.citybus.util.TransitDatabase;

/**
 * The application: holds the transit database, the route cache, Remote Config and the route selection that the
 * pages share. The selection is stored through Prefs and posted as a sticky IdsHolder on every change.
 */
public class CityBusApplication extends Application {

    /**
     * Null until onCreate runs, so the static getters return null before that point.
     */
    private static CityBusApplication instance;

    private FirebaseRemoteConfig remoteConfig;
    private TransitDatabase database;
    private RouteCache routeCache;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        FirebaseApp.initializeApp(this);
        Prefs.setPrefs(PreferenceManager.getDefaultSharedPreferences(this));
        remoteConfig = FirebaseRemoteConfig.getInstance();
        // Defaults are set before any read, so every key has a value before a fetch completes.
        remoteConfig.setDefaults(R.xml.remote_config_defaults);
        database = new TransitDatabase(this);
        // RouteCache is built over the database, so the database has to exist first.
        routeCache = new RouteCache(database);
        // This needs routeCache, because postSelection looks each id up in it. The post is sticky,
        // so pages that subscribe later still get the startup selection.
        postSelection(Prefs.getSelectedRouteIds());
    }

    public static CityBusApplication getInstance() {
        return instance;
    }

    public static Context getAppContext() {
        return instance;
    }

    public static Context getContext() {
        return instance;
    }

    public FirebaseRemoteConfig getRemoteConfig() {
        return remoteConfig;
    }

    /**
     * Called once fetched values are activated. AppConfig reads every value from Remote Config at each use, so
     * nothing the application holds needs rebuilding.
     */
    public void applyRemoteConfig() {
    }

    public TransitDatabase getDatabase() {
        return database;
    }

    public TransitDatabase getStorage() {
        return database;
    }

    public TransitDatabase getDataManager() {
        return database;
    }

    public TransitDatabase getStopRepository() {
        return database;
    }

    public TransitDatabase getStopsRepository() {
        return database;
    }

    public TransitDatabase getCacheProvider() {
        return database;
    }

    public RouteCache getRouteCache() {
        return routeCache;
    }

    public RouteCache getRouteRepository() {
        return routeCache;
    }

    public RouteCache getRoutes() {
        return routeCache;
    }

    /** A fresh list each call: callers change it. */
    public ArrayList<Long> getSelectedRouteIds() {
        return Prefs.getSelectedRouteIds();
    }

    public ArrayList<Long> getSelectedRoutes() {
        return getSelectedRouteIds();
    }

    public ArrayList<Long> getFavoriteRoutes() {
        return getSelectedRouteIds();
    }

    /**
     * Prefs keeps the list exactly as given, including ids the cache no longer knows. Only the
     * posted IdsHolder drops them.
     */
    public void setSelectedRouteIds(ArrayList<Long> ids) {
        Prefs.setSelectedRouteIds(ids);
        postSelection(ids);
    }

    public void setSelectedRoutes(ArrayList<Long> ids) {
        setSelectedRouteIds(ids);
    }

    public void saveRouteIds(ArrayList<Long> ids) {
        setSelectedRouteIds(ids);
    }

    public void updateSelectedRoutes(ArrayList<Long> ids) {
        setSelectedRouteIds(ids);
    }

    public void setFavoriteRoutes(ArrayList<Long> ids) {
        setSelectedRouteIds(ids);
    }

    /**
     * Order and duplicates are kept. An empty list posts an empty IdsHolder rather than nothing.
     */
    private void postSelection(ArrayList<Long> ids) {
        ArrayList<Long> known = new ArrayList<>(ids.size());
        // A route the database no longer holds (an upgrade deleted it) is left out of what the pages get.
        for (Long id : ids) {
            if (routeCache.getRoute(id) != null) known.add(id);
        }
        EventBus.getDefault().postSticky(new IdsHolder(known));
    }
}
