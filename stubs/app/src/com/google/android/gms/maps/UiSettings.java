// Stand-in for the Google Maps SDK's UiSettings: the real SDK needs the Google Play services app,
// which these machines lack. The map stand-in draws no toolbar, so the setting changes nothing.
package com.google.android.gms.maps;

public final class UiSettings {

    public void setMapToolbarEnabled(boolean enabled) {
    }
}
