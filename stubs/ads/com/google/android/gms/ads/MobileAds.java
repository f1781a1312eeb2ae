// Stand-in for Google Mobile Ads (AdMob, play-services-ads): no ad server is reachable here.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {

    private static String applicationId;

    private MobileAds() {
    }

    /**
     * Keeps the app id; there is nothing to connect to.
     */
    public static void initialize(Context context, String appId) {
        applicationId = appId;
    }
}
