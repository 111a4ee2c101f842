package com.pushwoosh.location.network.c;

import android.location.Location;
import android.support.v4.util.Pair;

import com.pushwoosh.exception.PushwooshException;
import com.pushwoosh.function.Callback;
import com.pushwoosh.function.Result;
import com.pushwoosh.internal.network.NetworkException;
import com.pushwoosh.location.d.c;
import com.pushwoosh.location.e.e;
import com.pushwoosh.location.network.request.b;
import com.pushwoosh.location.network.request.d;

import java.util.List;

public class a {

    private final c a;
    private final e b;

    public a(c locationStorage, e locationProvider) {
        this.a = locationStorage;
        this.b = locationProvider;
    }

    /**
     * Sends synchronously before returning; the callback, when given, receives the result on the
     * calling thread and the returned object has already completed.
     */
    public com.pushwoosh.location.network.b.c<Result<Void, NetworkException>> a(Callback<Void, NetworkException> callback) {
        com.pushwoosh.location.network.b.a syncLocationRequest = new com.pushwoosh.location.network.b.a();
        Result<Void, NetworkException> result = syncLocationRequest.a();
        if (callback != null) {
            callback.process(result);
        }
        return syncLocationRequest;
    }

    // Uses the cached list unless forced or nothing is cached; otherwise requests it and caches the result
    public com.pushwoosh.location.network.b.c<Result<Pair<Location, List<com.pushwoosh.location.a.a>>, PushwooshException>> a(boolean force, Callback<Pair<Location, List<com.pushwoosh.location.a.a>>, PushwooshException> callback) {
        List<com.pushwoosh.location.a.a> cachedLocations = a.a();
        Location lastKnownLocation = b.d();
        // A cached list is used even when it is empty; only null or force triggers a network
        // request. The callback must be non-null on every path.
        if (cachedLocations != null && !force) {
            callback.process(Result.<Pair<Location, List<com.pushwoosh.location.a.a>>, PushwooshException>fromData(new Pair<Location, List<com.pushwoosh.location.a.a>>(lastKnownLocation, cachedLocations)));
            return new b<>();
        }

        d locationPostRequest = new d(lastKnownLocation);
        Result<Pair<Location, List<com.pushwoosh.location.a.a>>, PushwooshException> result = locationPostRequest.a();
        // The cache is overwritten only by a successful result with data, so a failed request
        // leaves the previous cache in place.
        if (result.isSuccess()) {
            if (result.getData() != null) {
                a.a(result.getData().second);
            }
        }
        // The callback gets failures too, after the cache update, so it never sees a stale cache
        // for a successful result.
        callback.process(result);

        return locationPostRequest;
    }

}
