package com.pushwoosh.location.internal.client;

import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Keeps Google's API client connected.
 */
public class GoogleApiConnector {
    private GoogleApiClient client;

    /**
     * Replaces the client without disconnecting the previous one; with null, ensureConnected
     * returns false until another client is set.
     */
    public void setClient(GoogleApiClient client) {
        this.client = client;
    }

    // Returns true only if the client is connected; otherwise starts connecting if it is idle
    public boolean ensureConnected() {
        if (client == null){
            return false;
        }
        // A non-connected client gets connect() only when it is not already connecting, so
        // repeated calls never stack connection attempts; the caller must poll again later.
        if (!client.isConnected()) {
            if (!client.isConnecting()) {
                client.connect();
            }
            return false;
        }
        return true;
    }
}
