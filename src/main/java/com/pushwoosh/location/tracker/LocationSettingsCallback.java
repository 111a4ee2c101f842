/*
 * Handles the result of one location settings check and turns it into a start, a stop or a
 * settings resolution prompt on the tracker.
 */
package com.pushwoosh.location.tracker;

import android.support.annotation.NonNull;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.pushwoosh.internal.utils.PWLog;
import com.pushwoosh.location.internal.utils.LocationUtils;
import com.pushwoosh.location.internal.utils.ResolutionActivity;

final class LocationSettingsCallback implements ResultCallback {
    private final GoogleLocationTracker tracker;
    private final LocationRequest request;

    private LocationSettingsCallback(GoogleLocationTracker tracker, LocationRequest request) {
        this.tracker = tracker;
        this.request = request;
    }

    public static ResultCallback create(GoogleLocationTracker tracker, LocationRequest request) {
        return new LocationSettingsCallback(tracker, request);
    }

    @Override
    public void onResult(@NonNull Result result) {
        // Only the first result is acted on. The flag stays set until a connection failure, so
        // later checks are ignored even when they carry a different request.
        if (!tracker.locationRequested) {
            tracker.locationRequested = true;
            // Stored before the switch so that updateLocationUpdates, whether called here or after
            // a resolution event, subscribes with this request.
            tracker.locationRequest = this.request;
            // The cast holds because instances are only created through getSettingsResultCallback
            // for checkLocationSettings results.
            Status status = ((LocationSettingsResult) result).getStatus();
            PWLog.noise("PushwooshLocation", "[LocationTracker] Requesting location has status " + status);
            switch (status.getStatusCode()) {
                case CommonStatusCodes.SUCCESS:
                    tracker.updateLocationUpdates(true);
                    break;
                case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                    if (LocationUtils.canResolveSettings()) {
                        // The user's choice comes back later as a ResolutionEvent, which
                        // ResolutionEventListener turns into a start or a stop.
                        ResolutionActivity.start(tracker.context, status);
                        break;
                    }
                    // falls through when the settings cannot be resolved
                case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                    tracker.updateLocationUpdates(false);
                    break;
                // Other status codes leave updates unchanged, yet the flag stays set, so no
                // further result is processed.
                default:
                    break;
            }

        }
    }
}
