/*
 * Receives the broadcasts that Google's geofencing sends to GoogleGeofencer's pending intent. It
 * turns each event into the request ids of the geofences involved and passes them to the shared
 * geofence callbacks.
 */
package com.pushwoosh.location.geofencer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.pushwoosh.location.internal.LocationComponents;

import java.util.ArrayList;
import java.util.List;

/**
 * Hands the geofence transitions that Google's geofencing sends on to the location components.
 */
public class GeofenceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        GeofencingEvent event = GeofencingEvent.fromIntent(intent);
        // Events that cannot be read, that report an error or that name no geofences are dropped
        // without a callback.
        if (event == null || event.hasError() || event.getTriggeringGeofences() == null) {
            return;
        }
        List<String> geofences = new ArrayList<>();
        for (Geofence geofence : event.getTriggeringGeofences()) {
            // Request ids are the geozone names that GoogleGeofencer set, so the names flow on
            // into the entered-geofence list.
            geofences.add(geofence.getRequestId());
        }
        LocationComponents.getGeofenceCallbacks().onGeofenceEvent(geofences, event.getGeofenceTransition());
    }
}
