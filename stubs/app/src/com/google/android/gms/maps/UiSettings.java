// Stand-in for the Google Maps SDK's UiSettings: the real SDK needs the Google Play services app,
// which these machines lack. It keeps the settings the app changes.
package com.google.android.gms.maps;

public final class UiSettings {
    private boolean mapToolbarEnabled = true;

    public void setMapToolbarEnabled(boolean enabled) {
        mapToolbarEnabled = enabled;
    }
}
