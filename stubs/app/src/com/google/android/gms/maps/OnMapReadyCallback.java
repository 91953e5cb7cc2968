// Stand-in for the Google Maps SDK's OnMapReadyCallback: the real SDK needs the Google Play
// services app, which these machines lack, so the map stand-ins of this package replace it.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
