/*
 * Links location updates to geofence registration. Each non-null location, while the state
 * listener says ready, fetches the geozones near it on a single worker thread and hands them to
 * the Geofencer. Transitions coming back from the system update the list of entered geofences in
 * the prefs store.
 */
package com.pushwoosh.location.geofence;

import android.location.Location;

import com.google.android.gms.location.Geofence;
import com.pushwoosh.internal.utils.PWLog;
import com.pushwoosh.location.geofencer.GeofenceListener;
import com.pushwoosh.location.geofencer.Geofencer;
import com.pushwoosh.location.internal.LocationComponents;
import com.pushwoosh.location.storage.LocationPrefsStore;
import com.pushwoosh.location.tracker.LocationProvider;
import com.pushwoosh.location.tracker.LocationUpdateListener;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Keeps the geofences around the device: each location, while geofencing may go on, has the
 * geozones near it fetched (off the main thread) and registered; entering and leaving geofences is
 * kept in the prefs.
 */
public class GeofenceStorage implements GeofenceListener, LocationUpdateListener {
    private final Geofencer geofencer;
    private final GeofenceStateListener stateListener;
    private final LocationPrefsStore prefsStore;
    /**
     * One thread, so geozone loads run one at a time in the order the locations came in.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    GeofenceStorage(Geofencer geofencer, GeofenceStateListener stateListener, LocationPrefsStore prefsStore,
                    LocationProvider locationProvider) {
        this.geofencer = geofencer;
        this.stateListener = stateListener;
        this.prefsStore = prefsStore;
    }

    @Override
    public void onLocationUpdated(Location location) {
        // A null location, or geofencing not ready, ends the update with no network call.
        if (location == null || !stateListener.isReady()) {
            return;
        }
        worker.execute(() -> LocationComponents.getLocationNetwork().loadGeozones(false, result -> {
            if (result.isSuccess()) {
                // The second part of the result's data holds the zones. The Geofencer replaces all
                // earlier registrations with them, and an empty list clears them.
                geofencer.setGeozones(result.getData().second);
            } else {
                PWLog.warn("GeofenceStorage", "No geozones near " + location, result.getException());
            }
        }));
    }

    @Override
    public void onGeofenceEvent(List<String> geofences, int transition) {
        for (String geofence : geofences) {
            // An exit removes the name. An enter adds it only if it is missing, so the list has no
            // duplicates. Any other transition value is ignored.
            if (transition == Geofence.GEOFENCE_TRANSITION_EXIT) {
                prefsStore.getEnteredGeofences().remove(geofence);
            } else if (transition == Geofence.GEOFENCE_TRANSITION_ENTER
                    && !prefsStore.getEnteredGeofences().get().contains(geofence)) {
                // The list keeps a bounded number of entries and drops the oldest when full.
                prefsStore.getEnteredGeofences().add(geofence);
            }
        }
    }
}
