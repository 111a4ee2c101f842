/*
 * Builds a location provider from a Google Play services tracker with a fresh connector, wrapped
 * in a controller that attaches itself as the tracker's listeners. The tracker starts connecting
 * while it is being built.
 */
package com.pushwoosh.location.tracker;

import android.content.Context;

import com.pushwoosh.location.internal.client.GoogleApiConnector;
import com.pushwoosh.location.internal.client.LocationPermissionChecker;
import com.pushwoosh.location.internal.client.LocationProviderChecker;

public class LocationTrackerFactory {
    public static LocationProvider create(Context context, LocationTrackingCallbacks tracking, LocationPermissionChecker permission, LocationProviderChecker availability, LocationUpdateListener listener) {
        return new LocationTrackingController(tracking, listener, new GoogleLocationTracker(context, new GoogleApiConnector(), permission), availability);
    }
}
