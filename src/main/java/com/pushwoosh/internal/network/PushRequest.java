package com.pushwoosh.internal.network;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A call of the push service's API: its method and parameters, and how its reply is read.
 */
public abstract class PushRequest<T> {

    /**
     * Runs again on each getParams call, which also happens when a failed request is stored, so it
     * must build the same params each time.
     */
    protected abstract void buildParams(JSONObject params) throws JSONException;

    public abstract String getMethod();

    /**
     * Reads the reply's "response" object, which may be null. By default the reply carries no data.
     */
    protected T parseResponse(JSONObject response) throws JSONException {
        return null;
    }

    /**
     * Always a fresh object, so callers may add keys such as "hwid" without changing the request.
     */
    JSONObject getParams() throws JSONException {
        JSONObject params = new JSONObject();
        buildParams(params);
        return params;
    }
}
