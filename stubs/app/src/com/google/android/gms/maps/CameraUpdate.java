// Stand-in for the Google Maps SDK's CameraUpdate: the real SDK needs the Google Play services app,
// which these machines lack. It carries the camera position to move to.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {
    final CameraPosition position;

    CameraUpdate(CameraPosition position) {
        this.position = position;
    }
}
