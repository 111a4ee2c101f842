package com.pushwoosh.internal.network;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A request kept in the store until it can be sent again: its method and parameters as they were
 * first built.
 */
public class StoredRequest extends PushRequest<Void> {
    private final long key;
    private final String method;
    private final JSONObject params;

    /**
     * Package-private, so only RequestStore creates these, with the key they are stored under.
     */
    StoredRequest(long key, String method, JSONObject params) {
        this.key = key;
        this.method = method;
        this.params = params;
    }

    /**
     * @return the key it is stored under
     */
    public long getKey() {
        return key;
    }

    @Override
    protected void buildParams(JSONObject params) throws JSONException {
        // Copies into the fresh object on each call, so the "hwid" added when sending never
        // reaches the stored params.
        for (java.util.Iterator<String> keys = this.params.keys(); keys.hasNext(); ) {
            String name = keys.next();
            params.put(name, this.params.get(name));
        }
    }

    @Override
    public String getMethod() {
        return method;
    }
}
