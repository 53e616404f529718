// Stand-in for Google Play services maps: remembers the map's UI toggles.
package com.google.android.gms.maps;

public final class UiSettings {
    private boolean zoomControlsEnabled;
    private boolean compassEnabled = true;
    private boolean mapToolbarEnabled = true;

    UiSettings() {}

    /**
     * These setters only store the flag, unlike the Google Play services settings, whose changes
     * show on the map.
     */
    public void setZoomControlsEnabled(boolean enabled) { zoomControlsEnabled = enabled; }
    public void setCompassEnabled(boolean enabled) { compassEnabled = enabled; }
    public void setMapToolbarEnabled(boolean enabled) { mapToolbarEnabled = enabled; }

    public boolean isZoomControlsEnabled() { return zoomControlsEnabled; }
    public boolean isCompassEnabled() { return compassEnabled; }
    public boolean isMapToolbarEnabled() { return mapToolbarEnabled; }
}
