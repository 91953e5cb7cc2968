// Stand-in for the Google Maps SDK's LatLng: the real SDK needs the Google Play services app,
// which these machines lack.
package com.google.android.gms.maps.model;

public final class LatLng {
    public final double latitude;
    public final double longitude;

    public LatLng(double latitude, double longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }
}
