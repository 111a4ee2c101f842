/*
 * Builds GeofenceStorage for callers outside this package, since its constructor is
 * package-private.
 */
package com.pushwoosh.location.geofence;

import com.pushwoosh.location.geofencer.Geofencer;
import com.pushwoosh.location.storage.LocationPrefsStore;
import com.pushwoosh.location.tracker.LocationProvider;

public class GeofenceStorageFactory {

    public static GeofenceStorage create(Geofencer geofencer, GeofenceStateListener stateListener,
                                         LocationPrefsStore prefsStore, LocationProvider locationProvider) {
        return new GeofenceStorage(geofencer, stateListener, prefsStore, locationProvider);
    }
}
