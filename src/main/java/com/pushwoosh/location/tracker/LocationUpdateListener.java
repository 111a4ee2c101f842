/*
 * Receives each updated Location through onLocationUpdated.
 */
package com.pushwoosh.location.tracker;

import android.location.Location;

public interface LocationUpdateListener {
    void onLocationUpdated(Location location);
}
