/*
 * Sits between the Google tracker and the rest of the module. It turns accuracy choices into
 * fused-location requests, forwards fixes to the location listener and start/stop to the tracking
 * callbacks, and answers availability checks. An accuracy change made before the client connects
 * is saved and applied when the tracker signals readiness.
 */
package com.pushwoosh.location.tracker;

import android.location.Location;
import android.support.annotation.Nullable;

import com.google.android.gms.location.LocationRequest;
import com.pushwoosh.internal.utils.PWLog;
import com.pushwoosh.location.internal.client.LocationProviderChecker;
import com.pushwoosh.location.internal.utils.LocationUtils;

final class LocationTrackingController implements GoogleLocationTracker.LocationListenerCallbacks, GoogleLocationTracker.TrackingCallbacks, LocationProvider {
    private final LocationTrackingCallbacks listener;
    private final LocationUpdateListener locationListener;
    private final GoogleLocationTracker tracker;
    private boolean highAccuracy = false;
    /**
     * Set when setHighAccuracy arrives while disconnected, and onLocationReady then sends the
     * saved mode. For example, setHighAccuracy(true) before connecting stores true, and on connect
     * a high-accuracy request is sent.
     */
    private boolean pendingUpdate = false;
    /**
     * Set by the first start or stop call, and notifyStart and notifyStop each forward only while
     * it is false.
     */
    private boolean notified = false;
    private final LocationProviderChecker availability;

    LocationTrackingController(LocationTrackingCallbacks listener, LocationUpdateListener locationListener, GoogleLocationTracker tracker, LocationProviderChecker availability) {
        this.listener = listener;
        this.locationListener = locationListener;
        this.tracker = tracker;
        // Listeners are attached before connect so that readiness and fixes reach this controller.
        // connect has no effect if the tracker already began connecting.
        tracker.setUpdateListener(this);
        tracker.setStateListener(this);
        this.availability = availability;
        tracker.connect();
    }

    private void updateLocationTracking(boolean highAccuracy) {
        PWLog.noise("PushwooshLocation", "[LocationTracker] updateLocationTracking with highAccuracy: false");
        this.highAccuracy = highAccuracy;
        tracker.requestLocationSettings(createLocationRequest(highAccuracy));
    }

    private LocationRequest createLocationRequest(boolean highAccuracy) {
        LocationRequest request = new LocationRequest();
        // Interval and priority both follow the flag: true selects the high-accuracy interval and
        // priority, false the balanced-power pair.
        request.setInterval(highAccuracy ? LocationUtils.HIGH_ACCURACY_INTERVAL : LocationUtils.BALANCED_POWER_INTERVAL);
        request.setPriority(highAccuracy ? LocationRequest.PRIORITY_HIGH_ACCURACY : LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
        return request;
    }

    private void notifyStart() {
        if (!notified) {
            listener.start();
            notified = true;
        }
    }

    private void notifyStop() {
        if (!notified) {
            listener.stop();
            notified = true;
        }
    }

    @Override
    public void onLocationReady() {
        // Forwards the last fix first. It can be null when permission is missing or no connection
        // can be ensured, so the location listener must accept null.
        onLocationUpdated(tracker.getLastLocation());
        if (pendingUpdate) {
            updateLocationTracking(highAccuracy);
            pendingUpdate = false;
        }
    }

    @Override
    public void onLocationUpdated(Location loc) {
        PWLog.noise("PushwooshLocation", "[LocationTracker] location updated: " + loc);
        locationListener.onLocationUpdated(loc);
    }

    @Override
    public void setHighAccuracy(boolean state) {
        // While disconnected, requestLocationSettings would drop the request, so it is deferred
        // until onLocationReady.
        if (!tracker.isConnected()) {
            highAccuracy = state;
            pendingUpdate = true;
        } else {
            updateLocationTracking(state);
        }
    }

    @Override
    public void start() {
        notifyStart();
    }

    @Override
    public void stop() {
        notifyStop();
    }

    @Override
    @Nullable
    public Location getLastKnownLocation() {
        return tracker.getLastLocation();
    }

    @Override
    public void disconnect() {
        tracker.disconnect();
    }

    @Override
    public boolean isAvailable() {
        boolean result = tracker.isLocationAvailable2();
        if (!result) {
            // Falls back to the provider checker when the fused provider reports unavailable or
            // cannot be asked.
            result = availability.isLocationEnabled();
        }
        return result;
    }
}
