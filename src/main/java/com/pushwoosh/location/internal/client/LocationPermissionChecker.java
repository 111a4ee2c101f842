/*
 * Checks location permission for this app or its caller.
 */
package com.pushwoosh.location.internal.client;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Tells whether the app may read the device's location, finely or coarsely.
 */
public class LocationPermissionChecker {
    private final Context context;

    public LocationPermissionChecker(Context context) {
        this.context = context;
    }

    public boolean hasPermission() {
        // Either fine or coarse access is enough for true.
        return context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }
}
