package com.pushwoosh.location.network.sync;

import com.pushwoosh.location.storage.LocationDataSource;
import com.pushwoosh.location.tracker.LocationProvider;

/**
 * Fetches the geozones near the device; the work is network.c.a's.
 */
public class LocationNetworkService extends com.pushwoosh.location.network.c.a {

    public LocationNetworkService(LocationDataSource cache, LocationProvider locationProvider) {
        super(cache, locationProvider);
    }
}
