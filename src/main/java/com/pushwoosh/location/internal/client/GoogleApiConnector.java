package com.pushwoosh.location.internal.client;

import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Keeps Google's API client connected; the work is a's.
 */
public class GoogleApiConnector extends com.pushwoosh.location.internal.a.a {

    public void setClient(GoogleApiClient client) {
        a(client);
    }

    /**
     * @return whether the client is connected; if not, it starts connecting
     */
    public boolean ensureConnected() {
        return a();
    }
}
