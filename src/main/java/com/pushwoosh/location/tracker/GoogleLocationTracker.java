/*
 * Wraps a Google Play services client for the fused location provider and starts connecting as
 * soon as it is built. A request goes through requestLocationSettings, whose result callback
 * stores the request and then starts updates, stops them, or launches a resolution screen whose
 * outcome returns through the event bus. Each path ends in updateLocationUpdates, which subscribes
 * or not and reports start or stop to the state listener. Connection readiness and fixes go to the
 * update listener, and the latest fix is cached until disconnect.
 */
package com.pushwoosh.location.tracker;

import android.content.Context;
import android.location.Location;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.pushwoosh.internal.event.EventBus;
import com.pushwoosh.internal.utils.PWLog;
import com.pushwoosh.location.internal.client.GoogleApiConnector;
import com.pushwoosh.location.internal.client.LocationPermissionChecker;
import com.pushwoosh.location.internal.utils.ResolutionActivity;

class GoogleLocationTracker implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {
    final Context context;
    @Nullable
    private LocationListenerCallbacks updateListener;
    @Nullable
    private TrackingCallbacks stateListener;
    private Location lastLocation;
    /**
     * Set by the settings callback; updateLocationUpdates subscribes with it, and reports stop
     * instead while it is null.
     */
    LocationRequest locationRequest;
    private final GoogleApiClient googleApiClient;
    private final GoogleApiConnector providerState;
    private final LocationPermissionChecker permissionState;
    /**
     * Set once a settings result has been handled, and while it is true later results are ignored.
     * Only a connection failure clears it.
     */
    boolean locationRequested;

    GoogleLocationTracker(Context context, GoogleApiConnector state, LocationPermissionChecker permission) {
        this.context = context;
        this.providerState = state;
        this.googleApiClient = (new GoogleApiClient.Builder(context))
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
        this.permissionState = permission;
        // The connector gets this client, and the ensureConnected calls below go through it.
        providerState.setClient(googleApiClient);
        // Resolution outcomes from ResolutionActivity arrive here and are turned into
        // updateLocationUpdates calls.
        EventBus.subscribe(ResolutionActivity.ResolutionEvent.class, ResolutionEventListener.create(this));
        connect();
    }

    void connect() {
        // Skips connecting when a connection is already up or underway, so the controller's extra
        // connect call has no effect.
        if (!googleApiClient.isConnected() && !googleApiClient.isConnecting()) {
            googleApiClient.connect();
        }
    }

    void requestLocationSettings(final LocationRequest locationRequest) {
        // Without a connection the request is dropped and no settings callback ever runs.
        if (!providerState.ensureConnected()) {
            return;
        }

        // Removes this listener's current subscription first, so a new request replaces the old
        // one instead of stacking. Updates resume only when the settings result leads to
        // updateLocationUpdates(true).
        LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this);
        LocationServices.SettingsApi.checkLocationSettings(googleApiClient,
                new LocationSettingsRequest.Builder().addLocationRequest(locationRequest).build())
                .setResultCallback(getSettingsResultCallback(locationRequest));
    }

    @NonNull
    private ResultCallback<LocationSettingsResult> getSettingsResultCallback(
            final LocationRequest locationRequest) {
        return LocationSettingsCallback.create(this, locationRequest);
    }

    void setUpdateListener(@Nullable LocationListenerCallbacks listener) {
        updateListener = listener;
        if (listener == null) {
            return;
        }
        // If the client connected before this listener was attached, onConnected fired without it,
        // so readiness and the cached fix are replayed here.
        if (isConnected()) {
            updateListener.onLocationReady();
            if (lastLocation != null) {
                listener.onLocationUpdated(lastLocation);
            }
        }
    }

    void setStateListener(@Nullable TrackingCallbacks listener) {
        stateListener = listener;
    }

    Location getLastLocation() {
        // Returns null without location permission or when the connector cannot ensure a
        // connection.
        if (permissionState.hasPermission() && providerState.ensureConnected()) {
            return LocationServices.FusedLocationApi.getLastLocation(googleApiClient);
        }
        return null;
    }

    boolean isConnected() {
        return googleApiClient.isConnected();
    }

    void disconnect() {
        if (googleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this);
            googleApiClient.disconnect();
        }
        // Cleared so that a listener attached later is not handed a fix from the previous
        // connection.
        lastLocation = null;
    }

    boolean isLocationAvailable2() {
        // Returns false without querying the provider when the client is disconnected or
        // permission is missing.
        if (!isConnected() || !permissionState.hasPermission()) {
            return false;
        }
        LocationAvailability availability = LocationServices.FusedLocationApi.getLocationAvailability(googleApiClient);
        return availability.isLocationAvailable();
    }

    void updateLocationUpdates(boolean isRequested) {
        // With no state listener, nothing is requested or reported.
        if (stateListener == null) {
            return;
        }

        if (isRequested) {
            // For example, if a resolution succeeds (isRequested is true) but permission was
            // revoked in the meantime, the listener is told stop and no updates are requested.
            if (!permissionState.hasPermission() || locationRequest == null) {
                stateListener.stop();
                return;
            }

            LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, this);
            stateListener.start();
        } else {
            stateListener.stop();
        }
    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {
        PWLog.noise("PushwooshLocation", "[LocationTracker] connected to google play service");
        if (updateListener != null) {
            updateListener.onLocationReady();
        }
    }

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
        // Clearing the flag lets the next settings result be acted on again.
        locationRequested = false;
        PWLog.error("PushwooshLocation", "[LocationTracker] connection failed: ConnectionResult.getErrorCode() = " + connectionResult.getErrorCode());
    }

    @Override
    public void onConnectionSuspended(int i) {
        PWLog.info("PushwooshLocation", "[LocationTracker] connection suspended");
        // Reconnects right away, and onConnected then signals readiness to the update listener
        // again.
        googleApiClient.reconnect();
    }

    @Override
    public void onLocationChanged(Location location) {
        lastLocation = location;
        if (updateListener != null) {
            updateListener.onLocationUpdated(location);
        }
    }

    interface LocationListenerCallbacks {
        void onLocationUpdated(Location loc);

        void onLocationReady();
    }

    interface TrackingCallbacks {
        void start();

        void stop();
    }
}
