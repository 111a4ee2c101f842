package com.pushwoosh.location.tracker;

import android.location.Location;

/**
 * The device's location as the tracker knows it.
 */
public interface LocationProvider {

    /**
     * A null here makes geozone loading fail unless cached zones exist.
     */
    Location getLastKnownLocation();

    void setHighAccuracy(boolean state);

    void disconnect();

    boolean isAvailable();
}
