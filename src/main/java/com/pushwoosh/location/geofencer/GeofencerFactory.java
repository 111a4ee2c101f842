/*
 * Gives the Google-backed Geofencer, hiding the package-private class.
 */
package com.pushwoosh.location.geofencer;

import android.content.Context;

import com.pushwoosh.location.internal.client.LocationPermissionChecker;

public class GeofencerFactory {

    public static Geofencer create(Context context, LocationPermissionChecker permissionChecker) {
        return new GoogleGeofencer(context, permissionChecker);
    }
}
