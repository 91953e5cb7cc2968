// Stand-in for Play services' LocationServices: the real fused provider needs the Google Play
// services app, which these machines lack, so its location task would never complete.
package com.google.android.gms.location;

import android.app.Activity;

public final class LocationServices {
    private LocationServices() {
    }

    public static FusedLocationProviderClient getFusedLocationProviderClient(Activity activity) {
        return new FusedLocationProviderClient(activity);
    }
}
