package com.pushwoosh.location.geofencer;

import java.util.List;

/**
 * Hears the device entering or leaving geofences.
 */
public interface GeofenceListener {
    /**
     * transition is Google's Geofence transition constant, and the names are the geozones' request
     * IDs.
     */
    void onGeofenceEvent(List<String> geofences, int transition);
}
