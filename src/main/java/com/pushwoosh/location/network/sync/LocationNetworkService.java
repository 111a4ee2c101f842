/*
 * Serves two location calls. syncLocation sends a SyncLocationRequest and reports its result.
 * loadGeozones returns geozones either from the in-memory LocationDataSource or from a
 * LocationPostRequest built around the provider's last known location. Both methods get their
 * result before returning, so the callback has already run and the returned CancellableRequest has
 * finished. A successful fetch writes its list into the storage, and later non-forced calls reuse
 * it.
 */
package com.pushwoosh.location.network.sync;

import android.location.Location;
import android.support.v4.util.Pair;

import com.pushwoosh.exception.PushwooshException;
import com.pushwoosh.function.Callback;
import com.pushwoosh.function.Result;
import com.pushwoosh.internal.network.NetworkException;
import com.pushwoosh.location.a.Geozone;
import com.pushwoosh.location.network.b.CancellableRequest;
import com.pushwoosh.location.network.b.SyncLocationRequest;
import com.pushwoosh.location.network.request.FinishedRequest;
import com.pushwoosh.location.network.request.LocationPostRequest;
import com.pushwoosh.location.storage.LocationDataSource;
import com.pushwoosh.location.tracker.LocationProvider;

import java.util.List;

/**
 * Fetches the geozones near the device.
 */
public class LocationNetworkService {

    private final LocationDataSource locationStorage;
    private final LocationProvider locationProvider;

    public LocationNetworkService(LocationDataSource locationStorage, LocationProvider locationProvider) {
        this.locationStorage = locationStorage;
        this.locationProvider = locationProvider;
    }

    /**
     * Here callback may be null, which skips reporting; loadGeozones calls its callback without a
     * null check.
     */
    public CancellableRequest<Result<Void, NetworkException>> syncLocation(Callback<Void, NetworkException> callback) {
        SyncLocationRequest syncLocationRequest = new SyncLocationRequest();
        Result<Void, NetworkException> result = syncLocationRequest.send();
        if (callback != null) {
            callback.process(result);
        }
        return syncLocationRequest;
    }

    // Uses the cached list unless forced or nothing is cached; otherwise requests it and caches the result
    public CancellableRequest<Result<Pair<Location, List<Geozone>>, PushwooshException>> loadGeozones(boolean force, Callback<Pair<Location, List<Geozone>>, PushwooshException> callback) {
        List<Geozone> cachedLocations = locationStorage.getGeozones();
        // The location is read on a cache hit as well, so the cached pair carries the provider's
        // current location, not the one the zones were fetched for.
        Location lastKnownLocation = locationProvider.getLastKnownLocation();
        if (cachedLocations != null && !force) {
            callback.process(Result.<Pair<Location, List<Geozone>>, PushwooshException>fromData(new Pair<Location, List<Geozone>>(lastKnownLocation, cachedLocations)));
            return new FinishedRequest<>();
        }

        // If lastKnownLocation is null, LocationPostRequest fails without a network call, so
        // nothing is cached and the callback gets the error.
        LocationPostRequest locationPostRequest = new LocationPostRequest(lastKnownLocation);
        Result<Pair<Location, List<Geozone>>, PushwooshException> result = locationPostRequest.send();
        // Only a successful result with data replaces the cache; a failure leaves the previous
        // list, which a later non-forced call still serves.
        if (result.isSuccess()) {
            if (result.getData() != null) {
                locationStorage.setGeozones(result.getData().second);
            }
        }
        callback.process(result);

        return locationPostRequest;
    }

}
