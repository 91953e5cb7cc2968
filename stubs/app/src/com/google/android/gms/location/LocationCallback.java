// Stand-in for Play services' LocationCallback: the real fused provider needs the Google Play
// services app, which these machines lack.
package com.google.android.gms.location;

public abstract class LocationCallback {
    public void onLocationResult(LocationResult result) {
    }
}
