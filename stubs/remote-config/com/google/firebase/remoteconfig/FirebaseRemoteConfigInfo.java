// Stand-in for Firebase Remote Config (firebase-config, not served here): state of the instance.
package com.google.firebase.remoteconfig;

/** What FirebaseRemoteConfig.getInfo() tells. */
public interface FirebaseRemoteConfigInfo {
    /**
     * No getFetchTimeMillis or getLastFetchStatus here, unlike Firebase's.
     */
    FirebaseRemoteConfigSettings getConfigSettings();
}
