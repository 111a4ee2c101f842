/*
 * Reports whether device location is switched on, through the system LocationManager.
 */
package com.pushwoosh.location.internal.client;

import android.content.Context;
import android.location.LocationManager;

/**
 * Tells whether a location provider is on.
 */
public class LocationProviderChecker {
    private final LocationManager locationManager;

    public LocationProviderChecker(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    // Whether the GPS or the network location provider is enabled
    public boolean isLocationEnabled() {
        boolean gpsEnabled = false;
        boolean networkEnabled = false;

        // Each provider is checked in its own try, so a failure of one counts as off without
        // hiding the other.
        try {
            gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ignored) {
        }

        try {
            networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ignored) {
        }

        // True when at least one of the GPS or network providers is on.
        return gpsEnabled || networkEnabled;
    }
}
