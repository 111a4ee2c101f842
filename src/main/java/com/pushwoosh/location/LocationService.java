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
    private final GeofenceStorage geofenceStorage;
    private final GeolocationPrefs geolocationPrefs;
    private final LocationProvider locationProvider;
    private final LocationPermissionChecker permissionChecker;
    private final LocationConfigurator locationConfigurator;

    public LocationService(GeofenceStorage geofenceStorage, GeolocationPrefs geolocationPrefs, LocationProvider locationProvider,
                           LocationPermissionChecker permissionChecker, LocationConfigurator locationConfigurator) {
        this.geofenceStorage = geofenceStorage;
        this.geolocationPrefs = geolocationPrefs;
        this.locationProvider = locationProvider;
        this.permissionChecker = permissionChecker;
        this.locationConfigurator = locationConfigurator;
    }

    @Override
    public boolean isReady() {
        return geolocationPrefs.getGeolocationStarted().get() && permissionChecker.hasPermission();
    }

    @Override
    public void start() {
        geolocationPrefs.getGeolocationStarted().set(true);
    }

    @Override
    public void stop() {
        geolocationPrefs.getGeolocationStarted().set(false);
    }
}
