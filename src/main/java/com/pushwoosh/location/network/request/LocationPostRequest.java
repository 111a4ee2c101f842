/*
 * Runs one geozone lookup for a location. send() checks that a location was given and passes the
 * inner GeozonesRequest to the request manager's sendRequestSync. It then turns that
 * NetworkException-typed result into a PushwooshException result, paired with the location that
 * was queried. GeozonesRequest names the service method, puts lat and lng into the parameters, and
 * parses the reply's geozones array into Geozone objects. The result is complete when send()
 * returns, so cancel() has nothing to stop.
 */
package com.pushwoosh.location.network.request;

import android.location.Location;
import android.support.v4.util.Pair;

import com.pushwoosh.exception.PushwooshException;
import com.pushwoosh.function.Result;
import com.pushwoosh.internal.network.NetworkException;
import com.pushwoosh.internal.network.NetworkModule;
import com.pushwoosh.internal.network.PushRequest;
import com.pushwoosh.location.a.Geozone;
import com.pushwoosh.location.network.b.CancellableRequest;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the push service for the geozones near a location, synchronously.
 */
public class LocationPostRequest implements CancellableRequest<Result<Pair<Location, List<Geozone>>, PushwooshException>> {
    private final Location location;

    public LocationPostRequest(Location location) {
        this.location = location;
    }

    public Result<Pair<Location, List<Geozone>>, PushwooshException> send() {
        // A null location fails at once, before any request is built or sent.
        if (location == null) {
            return Result.fromException(new PushwooshException("No location known"));
        }
        Result<List<Geozone>, NetworkException> result =
                NetworkModule.getRequestManager().sendRequestSync(new GeozonesRequest(location));
        if (!result.isSuccess()) {
            // Only the network error's message is carried over; its exception type and cause are
            // not kept.
            return Result.fromException(new PushwooshException(result.getException().getMessage()));
        }
        // The pair's first element is the location that was queried and its second is the parsed
        // list, which LocationNetworkService caches.
        return Result.fromData(new Pair<>(location, result.getData()));
    }

    /**
     * Runs synchronously, so there is nothing to cancel.
     */
    @Override
    public void cancel() {
    }

    /**
     * getGeozones with lat and lng, answered by {"geozones": [{"name", "lat", "lng", "range"}]}.
     */
    private static class GeozonesRequest extends PushRequest<List<Geozone>> {
        private final Location location;

        GeozonesRequest(Location location) {
            this.location = location;
        }

        @Override
        protected void buildParams(JSONObject params) throws JSONException {
            params.put("lat", location.getLatitude());
            params.put("lng", location.getLongitude());
        }

        @Override
        public String getMethod() {
            return "getGeozones";
        }

        @Override
        protected List<Geozone> parseResponse(JSONObject response) throws JSONException {
            List<Geozone> geozones = new ArrayList<>();
            // A null response, or one without a geozones array, skips the loop and returns an
            // empty list rather than null.
            JSONArray array = response == null ? null : response.optJSONArray("geozones");
            for (int i = 0; array != null && i < array.length(); i++) {
                JSONObject zone = array.getJSONObject(i);
                // Every entry must have name, lat, lng and range. A missing or non-numeric field
                // throws JSONException and fails the whole parse instead of skipping that zone.
                // range is narrowed from double to float.
                geozones.add(new Geozone(zone.getString("name"), zone.getDouble("lat"),
                        zone.getDouble("lng"), (float) zone.getDouble("range")));
            }
            return geozones;
        }
    }
}
