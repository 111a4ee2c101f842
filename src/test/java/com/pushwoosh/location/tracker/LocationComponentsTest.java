/*
 * Checks the location objects that LocationComponents builds at app start. The provider wraps a
 * GoogleLocationTracker whose Play services client is connecting, and the location service is one
 * shared instance. Starting tracking records the started flag in the geolocation preferences, and
 * geofence enter and exit events update the stored list of entered zones. Private fields are read
 * by reflection through the field helper.
 */
package com.pushwoosh.location.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Application;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.Geofence;
import com.pushwoosh.internal.platform.AndroidPlatformModule;
import com.pushwoosh.location.internal.LocationComponents;
import com.pushwoosh.location.storage.GeolocationPrefs;
import com.pushwoosh.location.storage.LocationPrefsStore;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class LocationComponentsTest {

    /**
     * Looks only in the owner's own class, so a field declared in a superclass is not found and
     * getDeclaredField throws NoSuchFieldException.
     */
    static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    @Test
    public void theAppBuildsTheLocationGraphAndWiresItsDelegates() throws Exception {
        // MainApplication has run LocationComponents.init().
        LocationProvider provider = LocationComponents.getLocationTracker();
        // The provider keeps its tracker in a private field named tracker; the cast fails if that
        // field holds another kind of tracker.
        GoogleLocationTracker tracker = (GoogleLocationTracker) field(provider, "tracker");
        // A client that init asked to connect still reports connecting at this point.
        assertTrue(((GoogleApiClient) field(tracker, "googleApiClient")).isConnecting());
        assertSame(LocationComponents.getLocationService(), LocationComponents.getLocationService());

        // Updates starting reach LocationService, which keeps geolocation_started.
        ((GoogleLocationTracker.TrackingCallbacks) provider).start();
        assertTrue(new GeolocationPrefs(AndroidPlatformModule.getPrefsProvider()).getGeolocationStarted().get());
        // isReady is checked only after the started flag is set and fine location permission is
        // granted.
        Shadows.shadowOf((Application) RuntimeEnvironment.getApplication())
                .grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        assertTrue(LocationComponents.getLocationService().isReady());

        // Geofence transitions reach the geofence storage.
        LocationComponents.getGeofenceCallbacks().onGeofenceEvent(List.of("store-zurich-hb", "store-geneva"),
                Geofence.GEOFENCE_TRANSITION_ENTER);
        // Entering two zones and then leaving one leaves only the other stored, because an exit
        // removes its id from the entered list.
        LocationComponents.getGeofenceCallbacks().onGeofenceEvent(List.of("store-geneva"), Geofence.GEOFENCE_TRANSITION_EXIT);
        List<String> entered = new LocationPrefsStore(AndroidPlatformModule.getPrefsProvider()).getEnteredGeofences().get();
        assertEquals(List.of("store-zurich-hb"), entered);
        assertFalse(entered.contains("store-geneva"));
    }
}
