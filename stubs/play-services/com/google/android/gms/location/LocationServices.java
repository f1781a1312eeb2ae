// Stand-in for Google Play services' location API (play-services-location), which cannot run here.
package com.google.android.gms.location;

import android.app.Activity;
import android.content.Context;

/** Entry point to the fused location provider. */
public class LocationServices {
    private LocationServices() {
    }

    public static FusedLocationProviderClient getFusedLocationProviderClient(Activity activity) {
        return new FusedLocationProviderClient(activity);
    }

    public static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return new FusedLocationProviderClient(context);
    }
}
