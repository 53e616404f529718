// Stand-in for Google Play services maps: a camera move; a null part keeps the current value.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdate {
    final LatLng target;
    final Float zoom;
    /** Bounds updates need the map view to have a size, as they fit the bounds to it. */
    final boolean needsLayout;

    CameraUpdate(LatLng target, Float zoom, boolean needsLayout) {
        this.target = target;
        this.zoom = zoom;
        this.needsLayout = needsLayout;
    }
}
