package ua.in.citybus;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import java.io.IOException;

import stub.server.CityServer;
import ua.in.citybus.util.Prefs;

/**
 * Starts the server stand-in on a free port of this machine and points the app's Remote Config at it, as a
 * fetched config would. Vehicle markers are drawn static (the settings' draw mode 0): an animated marker ticks
 * every frame for as long as it lives, and idling Robolectric's main looper would run those frames for ever.
 */
public final class TestServer {

    private TestServer() {
    }

    public static CityServer start() throws IOException {
        // apply() updates the in-memory preferences at once, so the app reads draw mode 0 at start
        // even before the disk write.
        Prefs.getPrefs().edit().putString("draw_mode", "0").apply();
        CityServer server = new CityServer();
        server.start();
        FirebaseRemoteConfig config = CityBusApplication.getInstance().getRemoteConfig();
        config.setFetchedValue("api_url_primary", server.getApiUrl());
        config.setFetchedValue("live_feed_url", server.getFeedUrl());
        config.setFetchedValue("feedback_url", server.getFeedbackUrl());
        // The three URLs take effect for readers of the config only after this activation.
        config.activateFetched();
        return server;
    }
}
