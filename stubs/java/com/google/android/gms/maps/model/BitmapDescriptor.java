// Stand-in for Google Play services maps: names a marker icon by resource id; draws nothing.
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {
    private final int resourceId;

    BitmapDescriptor(int resourceId) {
        this.resourceId = resourceId;
    }

    /** Test-facing: the drawable resource this icon was made from. */
    public int getResourceId() {
        return resourceId;
    }
}
