/*
 * Tells geofencing whether it may go on. It keeps a persisted "started" flag through start and
 * stop, and checks location permission each time isReady is asked. GeofenceStorage asks isReady
 * before it acts on each location update.
 */
package com.pushwoosh.location;

import com.pushwoosh.location.config.LocationConfigurator;
import com.pushwoosh.location.geofence.GeofenceStateListener;
import com.pushwoosh.location.geofence.GeofenceStorage;
import com.pushwoosh.location.internal.client.LocationPermissionChecker;
import com.pushwoosh.location.storage.GeolocationPrefs;
import com.pushwoosh.location.tracker.LocationProvider;
import com.pushwoosh.location.tracker.LocationTrackingCallbacks;

/**
 * Keeps whether location updates run, and lets geofencing go on while they do and the app may read
 * the location.
 */
public class LocationService implements GeofenceStateListener, LocationTrackingCallbacks {
    private final GeolocationPrefs geolocationPrefs;
    private final LocationPermissionChecker permissionChecker;

    public LocationService(GeofenceStorage geofenceStorage, GeolocationPrefs geolocationPrefs, LocationProvider locationProvider,
                           LocationPermissionChecker permissionChecker, LocationConfigurator locationConfigurator) {
        this.geolocationPrefs = geolocationPrefs;
        this.permissionChecker = permissionChecker;
    }

    @Override
    public boolean isReady() {
        // Both must hold: tracking was started and not stopped, and either location permission is
        // granted right now. If the user revokes the permission, this turns false without a stop.
        return geolocationPrefs.getGeolocationStarted().get() && permissionChecker.hasPermission();
    }

    @Override
    public void start() {
        // Only the persisted flag changes here, so the state outlives the process.
        geolocationPrefs.getGeolocationStarted().set(true);
    }

    @Override
    public void stop() {
        geolocationPrefs.getGeolocationStarted().set(false);
    }
}
