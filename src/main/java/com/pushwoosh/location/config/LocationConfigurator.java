package com.pushwoosh.location.config;

import android.content.Context;

/**
 * Configures location tracking for the app's context.
 */
public class LocationConfigurator {
    /**
     * Only holds the context it was given.
     */
    private final Context context;

    public LocationConfigurator(Context context) {
        this.context = context;
    }
}
