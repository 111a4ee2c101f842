package com.pushwoosh.location.geofencer;

import com.pushwoosh.location.a.Geozone;

import java.util.List;

/**
 * Registers geozones as geofences with the system.
 */
public interface Geofencer {
    /**
     * GoogleGeofencer replaces all earlier geofences, so an empty list clears them.
     */
    void setGeozones(List<Geozone> geozones);
}
