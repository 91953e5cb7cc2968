// Stand-in for the Google Maps SDK's BitmapDescriptor: the real SDK needs the Google Play services
// app, which these machines lack. A default marker image is known by its hue.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    private final float hue;

    BitmapDescriptor(float hue) {
        this.hue = hue;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BitmapDescriptor && ((BitmapDescriptor) o).hue == hue;
    }

    @Override
    public int hashCode() {
        return Float.hashCode(hue);
    }
}
