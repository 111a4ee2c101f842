/*
 * Keeps the last zone list handed in until it can be registered, which needs both location
 * permission and a connected client. If the client is not connected, ensureConnected starts
 * connecting, and onConnected retries. After each successful pass, the earlier geofences are gone
 * and only the new zones are registered. Transitions arrive as broadcasts through one pending
 * intent.
 */
package com.pushwoosh.location.geofencer;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.pushwoosh.location.a.Geozone;
import com.pushwoosh.location.internal.client.GoogleApiConnector;
import com.pushwoosh.location.internal.client.LocationPermissionChecker;

import java.util.ArrayList;
import java.util.List;

/**
 * Registers the geozones with Google's geofencing, replacing the earlier ones, once its client is
 * connected; transitions arrive at GeofenceReceiver.
 */
class GoogleGeofencer implements Geofencer, GoogleApiClient.ConnectionCallbacks {
    private final LocationPermissionChecker permissionChecker;
    private final GoogleApiClient client;
    private final GoogleApiConnector connector = new GoogleApiConnector();
    private final PendingIntent geofenceIntent;
    /**
     * null means nothing is waiting. A newer setGeozones overwrites an older list that was never
     * registered, so only the latest list counts.
     */
    private List<Geozone> pendingGeozones;

    GoogleGeofencer(Context context, LocationPermissionChecker permissionChecker) {
        this.permissionChecker = permissionChecker;
        client = new GoogleApiClient.Builder(context)
                .addConnectionCallbacks(this)
                .addApi(LocationServices.API)
                .build();
        connector.setClient(client);
        // From Android S on, a PendingIntent must declare whether it is mutable. Mutable lets the
        // sender fill in the event extras that GeofencingEvent.fromIntent reads.
        int mutable = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0;
        geofenceIntent = PendingIntent.getBroadcast(context, 0, new Intent(context, GeofenceReceiver.class),
                PendingIntent.FLAG_UPDATE_CURRENT | mutable);
    }

    @Override
    public synchronized void setGeozones(List<Geozone> geozones) {
        pendingGeozones = geozones;
        register();
    }

    @SuppressLint("MissingPermission")
    private synchronized void register() {
        // Any unmet condition keeps the list pending. A missing permission is retried only on the
        // next setGeozones or connection, not by itself.
        if (pendingGeozones == null || !permissionChecker.hasPermission() || !connector.ensureConnected()) {
            return;
        }
        // Removes everything registered with this intent. Request code 0 and FLAG_UPDATE_CURRENT
        // make it the same intent each time, so this clears the previous pass.
        LocationServices.GeofencingApi.removeGeofences(client, geofenceIntent);
        // An empty list stops after the removal, which leaves no geofences.
        if (!pendingGeozones.isEmpty()) {
            List<Geofence> geofences = new ArrayList<>();
            for (Geozone zone : pendingGeozones) {
                geofences.add(new Geofence.Builder()
                        .setRequestId(zone.name)
                        .setCircularRegion(zone.latitude, zone.longitude, zone.radius)
                        .setExpirationDuration(Geofence.NEVER_EXPIRE)
                        .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT)
                        .build());
            }
            // With INITIAL_TRIGGER_ENTER, a device already inside a zone when it is added gets an
            // enter event right away.
            GeofencingRequest request = new GeofencingRequest.Builder()
                    .setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER)
                    .addGeofences(geofences)
                    .build();
            LocationServices.GeofencingApi.addGeofences(client, request, geofenceIntent);
        }
        // Cleared only after registering, so an earlier return leaves the zones for a later retry.
        pendingGeozones = null;
    }

    @Override
    public void onConnected(Bundle bundle) {
        // Registers any zones that waited for the connection.
        register();
    }

    @Override
    public void onConnectionSuspended(int cause) {
        // Tries to connect again after a suspension. Pending zones are registered by the next
        // onConnected.
        client.reconnect();
    }
}
