// Stand-in for Firebase Remote Config (firebase-config, not served here): defaults from the app's XML, no backend.
package com.google.firebase.remoteconfig;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Remote Config without a backend. A value is the activated fetched one, else the default (from
 * setDefaults), else "", 0 or false. fetch completes at once with nothing new from a backend; only
 * setFetchedValue (the stand-in's test hook) makes fetched values, and activateFetched brings them in.
 */
public class FirebaseRemoteConfig {
    private static final Pattern TRUE = Pattern.compile("^(1|true|t|yes|y|on)$", Pattern.CASE_INSENSITIVE);
    private static final Pattern FALSE = Pattern.compile("^(0|false|f|no|n|off|)$", Pattern.CASE_INSENSITIVE);

    private static FirebaseRemoteConfig instance;

    private final Context context;
    private final Map<String, String> defaults = new HashMap<>();
    private final Map<String, String> fetched = new HashMap<>();
    private Map<String, String> activated = new HashMap<>();
    private boolean fetchedNotActivated;
    private final FirebaseRemoteConfigSettings settings = new FirebaseRemoteConfigSettings(false);

    private FirebaseRemoteConfig(Context context) {
        this.context = context;
    }

    /** The instance of the application: of the current application, else of the default FirebaseApp's context. */
    public static synchronized FirebaseRemoteConfig getInstance() {
        // A new instance, with no defaults or values, is made whenever the application context
        // changes; the real class keeps one instance per FirebaseApp.
        Context context = applicationContext();
        if (instance == null || instance.context != context) {
            instance = new FirebaseRemoteConfig(context);
        }
        return instance;
    }

    private static Context applicationContext() {
        try {
            Context current = (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
            if (current != null) return current;
        } catch (ReflectiveOperationException e) {
            // no current application
        }
        return FirebaseApp.getInstance().getApplicationContext();
    }

    /** Replaces the defaults with the entries of an XML resource: defaultsMap / entry / key, value. */
    public synchronized void setDefaults(int resourceId) {
        Map<String, String> values = new HashMap<>();
        XmlResourceParser parser = context.getResources().getXml(resourceId);
        try {
            String tag = null;
            String key = null;
            String value = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    tag = parser.getName();
                    if ("entry".equals(tag)) {
                        key = null;
                        value = null;
                    }
                } else if (event == XmlPullParser.END_TAG) {
                    if ("entry".equals(parser.getName()) && key != null) {
                        values.put(key, value != null ? value : "");
                    }
                    tag = null;
                } else if (event == XmlPullParser.TEXT) {
                    if ("key".equals(tag)) {
                        key = parser.getText();
                    } else if ("value".equals(tag)) {
                        value = parser.getText();
                    }
                }
            }
        } catch (XmlPullParserException | IOException e) {
            Log.e("FirebaseRemoteConfig", "Could not read the defaults XML", e);
        } finally {
            parser.close();
        }
        defaults.clear();
        defaults.putAll(values);
    }

    public synchronized String getString(String key) {
        String value = activated.get(key);
        if (value == null) {
            value = defaults.get(key);
        }
        return value != null ? value : "";
    }

    /** The activated value if it reads as a number, else the default if it does, else 0. */
    public synchronized long getLong(String key) {
        for (String value : new String[] {activated.get(key), defaults.get(key)}) {
            if (value != null) {
                try {
                    return Long.parseLong(value.trim());
                } catch (NumberFormatException notANumber) {
                    // next source
                }
            }
        }
        return 0L;
    }

    /** The activated value if it reads as a boolean (1/true/t/yes/y/on or 0/false/f/no/n/off/""), else the default if it does, else false. */
    public synchronized boolean getBoolean(String key) {
        for (String value : new String[] {activated.get(key), defaults.get(key)}) {
            if (value != null) {
                if (TRUE.matcher(value).matches()) {
                    return true;
                }
                if (FALSE.matcher(value).matches()) {
                    return false;
                }
            }
        }
        return false;
    }

    /** No backend: completes successfully at once and brings nothing new. */
    public Task<Void> fetch(long cacheExpirationSeconds) {
        // cacheExpirationSeconds is ignored; the real fetch uses it to decide whether to call the
        // backend.
        return Tasks.forResult(null);
    }

    /** Makes the fetched values the active ones; false when there was nothing fetched since the last activation. */
    public synchronized boolean activateFetched() {
        if (!fetchedNotActivated) {
            return false;
        }
        activated = new HashMap<>(fetched);
        fetchedNotActivated = false;
        return true;
    }

    public FirebaseRemoteConfigInfo getInfo() {
        // There is no setConfigSettings here, so developer mode stays off; the real class can
        // change it.
        return () -> settings;
    }

    /**
     * Stand-in test hook (the real class has no such method): a value as if the backend served it and a
     * fetch brought it; it takes effect at the next activateFetched(). Values set so far stay fetched.
     */
    public synchronized void setFetchedValue(String key, String value) {
        fetched.put(key, value);
        fetchedNotActivated = true;
    }
}
