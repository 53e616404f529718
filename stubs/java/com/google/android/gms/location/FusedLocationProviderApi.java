// Stand-in for Google Play services fused location: passes on the GPS fixes Android's LocationManager reports.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

public final class FusedLocationProviderApi {
    /** Per client: each gms listener and the Android listener registered for it. */
    private static final Map<GoogleApiClient, Map<LocationListener, android.location.LocationListener>> UPDATES =
            new WeakHashMap<>();

    FusedLocationProviderApi() {}

    /** The last GPS fix Android knows, or null (also when location permission is missing). */
    public Location getLastLocation(GoogleApiClient client) {
        requireConnected(client);
        try {
            return locationManager(client).getLastKnownLocation(LocationManager.GPS_PROVIDER);
        } catch (SecurityException e) {
            return null;
        }
    }

    /**
     * Every GPS fix is forwarded on the main looper; the request's interval and displacement are
     * not applied. Asking again with the same listener replaces the earlier registration.
     */
    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request,
            final LocationListener listener) {
        requireConnected(client);
        if (request == null || listener == null) {
            throw new NullPointerException("request and listener are required");
        }
        removeLocationUpdates(client, listener);
        android.location.LocationListener forwarder = new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                listener.onLocationChanged(location);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {}

            @Override
            public void onProviderEnabled(String provider) {}

            @Override
            public void onProviderDisabled(String provider) {}
        };
        locationManager(client).requestLocationUpdates(
                LocationManager.GPS_PROVIDER, 0L, 0f, forwarder, Looper.getMainLooper());
        synchronized (UPDATES) {
            UPDATES.computeIfAbsent(client, c -> new HashMap<>()).put(listener, forwarder);
        }
    }

    public void removeLocationUpdates(GoogleApiClient client, LocationListener listener) {
        requireConnected(client);
        android.location.LocationListener forwarder;
        synchronized (UPDATES) {
            Map<LocationListener, android.location.LocationListener> forClient = UPDATES.get(client);
            forwarder = forClient == null ? null : forClient.remove(listener);
        }
        if (forwarder != null) {
            locationManager(client).removeUpdates(forwarder);
        }
    }

    /** Stand-in hook for GoogleApiClient.disconnect(): ends all updates made through the client. */
    public static void removeAllUpdates(GoogleApiClient client) {
        Map<LocationListener, android.location.LocationListener> forClient;
        synchronized (UPDATES) {
            forClient = UPDATES.remove(client);
        }
        if (forClient != null) {
            LocationManager manager = locationManager(client);
            for (android.location.LocationListener forwarder : forClient.values()) {
                manager.removeUpdates(forwarder);
            }
        }
    }

    private static void requireConnected(GoogleApiClient client) {
        if (!client.isConnected()) {
            throw new IllegalStateException("GoogleApiClient is not connected");
        }
    }

    private static LocationManager locationManager(GoogleApiClient client) {
        return (LocationManager) client.getContext().getSystemService(Context.LOCATION_SERVICE);
    }
}
