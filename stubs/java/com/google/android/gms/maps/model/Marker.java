// Stand-in for Google Play services maps: a marker on a GoogleMap stand-in; holds its options, renders nothing.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

public final class Marker {
    private final GoogleMap map;
    private final MarkerOptions options;
    private boolean removed;
    private boolean infoWindowShown;

    /** Made by GoogleMap.addMarker. */
    public Marker(GoogleMap map, MarkerOptions options) {
        if (options.getPosition() == null) {
            throw new IllegalArgumentException("no position set");
        }
        this.map = map;
        this.options = options;
    }

    public void remove() {
        removed = true;
        infoWindowShown = false;
    }

    /** Only one info window is open per map: opening this one closes the others. */
    public void showInfoWindow() {
        if (removed) return;
        for (Marker other : map.getMarkers()) {
            other.hideInfoWindow();
        }
        infoWindowShown = true;
    }

    public void hideInfoWindow() {
        infoWindowShown = false;
    }

    public boolean isInfoWindowShown() { return infoWindowShown; }
    public LatLng getPosition() { return options.getPosition(); }
    public String getTitle() { return options.getTitle(); }
    public float getRotation() { return options.getRotation(); }

    /** Test-facing: the options the marker was added with (icon, anchor, ...). */
    public MarkerOptions getOptions() { return options; }

    /** Test-facing: true once remove() or GoogleMap.clear() took it off the map. */
    public boolean isRemoved() { return removed; }

    @Override
    public String toString() {
        return "Marker{" + getTitle() + " @ " + getPosition() + (removed ? ", removed" : "") + "}";
    }
}
