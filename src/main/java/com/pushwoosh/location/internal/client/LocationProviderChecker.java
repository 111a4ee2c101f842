package com.pushwoosh.location.internal.client;

import android.content.Context;

/**
 * Tells whether a location provider is on; the work is c's.
 */
public class LocationProviderChecker extends com.pushwoosh.location.internal.a.c {

    public LocationProviderChecker(Context context) {
        super(context);
    }

    public boolean isLocationEnabled() {
        return a();
    }
}
