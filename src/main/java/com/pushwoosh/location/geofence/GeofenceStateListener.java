package com.pushwoosh.location.geofence;

/**
 * Tells the geofence storage whether geofencing may go on.
 */
public interface GeofenceStateListener {
    /**
     * Asked on each location update, before geozones are fetched.
     */
    boolean isReady();
}
