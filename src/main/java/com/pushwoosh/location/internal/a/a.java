package com.pushwoosh.location.internal.a;

import com.google.android.gms.common.api.GoogleApiClient;

public class a {
    private GoogleApiClient a;

    public void a(GoogleApiClient client) {
        this.a = client;
    }

    // Returns true only if the client is connected; otherwise starts connecting if it is idle
    public boolean a() {
        if (a == null){
            return false;
        }
        // A non-connected client gets connect() only when it is not already connecting, so
        // repeated calls never stack connection attempts; the caller must poll again later.
        if (!a.isConnected()) {
            if (!a.isConnecting()) {
                a.connect();
            }
            return false;
        }
        return true;
    }
}
