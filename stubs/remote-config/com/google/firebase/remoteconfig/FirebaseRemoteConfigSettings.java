// Stand-in for Firebase Remote Config (firebase-config, not served here): the instance's settings.
package com.google.firebase.remoteconfig;

/** Settings of a FirebaseRemoteConfig; developer mode is off. */
public class FirebaseRemoteConfigSettings {
    private final boolean developerModeEnabled;

    /**
     * No Builder here, unlike Firebase's.
     */
    FirebaseRemoteConfigSettings(boolean developerModeEnabled) {
        this.developerModeEnabled = developerModeEnabled;
    }

    public boolean isDeveloperModeEnabled() {
        return developerModeEnabled;
    }
}
