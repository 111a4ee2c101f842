package com.pushwoosh.location.network.a;

import com.pushwoosh.internal.network.PushRequest;

import org.json.JSONObject;

/**
 * Tells the push service that the device syncs its location data.
 */
public class SyncLocationPushRequest extends PushRequest<Void> {

    /**
     * Takes no parameters: the method name alone makes up the request.
     */
    @Override
    protected void buildParams(JSONObject params) {
    }

    @Override
    public String getMethod() {
        return "syncLocation";
    }
}
