package com.pushwoosh.location.tracker;

/**
 * Hears location updates start and stop.
 */
public interface LocationTrackingCallbacks {
    void start();

    void stop();
}
