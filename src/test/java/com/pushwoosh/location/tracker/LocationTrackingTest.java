/*
 * Tests the location provider that LocationTrackerFactory assembles, driving its
 * GoogleLocationTracker directly, with a ConnectedApiClient playing Play services. Each test gets
 * a fresh provider with fine location granted. Its start and stop callbacks are recorded in
 * tracking, and the locations it hands on are collected in locations. A test must call
 * connectClient before anything that needs a connected client. Settings answers go through
 * settingsAnswer, which idles the main looper so that their effects can be asserted.
 */
package com.pushwoosh.location.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.pushwoosh.location.internal.client.GoogleApiConnector;
import com.pushwoosh.location.internal.client.LocationPermissionChecker;
import com.pushwoosh.location.internal.client.LocationProviderChecker;
import com.pushwoosh.location.internal.utils.ResolutionActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A tracker as LocationTrackerFactory builds it, with Google's client played by the test: Play
 * services is not on this machine, so its client never connects by itself.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationTrackingTest {
    /**
     * Names of the LocationTrackingCallbacks calls, in the order they came. The settings tests
     * compare the whole list, so an extra start or stop fails them.
     */
    private final List<String> tracking = new ArrayList<>();
    /**
     * Every location the provider handed to its listener, in order, filled by locations::add.
     */
    private final List<Location> locations = new ArrayList<>();
    private Context context;
    private LocationProvider provider;
    private GoogleLocationTracker tracker;

    @Before
    public void buildTheTracker() throws Exception {
        context = RuntimeEnvironment.getApplication();
        // Fine location is granted for every test;
        // setHighAccuracyWhileDisconnectedWaitsForTheConnection withdraws it to take the path
        // without it.
        shadowOf((Application) context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        provider = LocationTrackerFactory.create(context, new LocationTrackingCallbacks() {
            @Override
            public void start() {
                tracking.add("start");
            }

            @Override
            public void stop() {
                tracking.add("stop");
            }
        }, new LocationPermissionChecker(context), new LocationProviderChecker(context), locations::add);
        // The tests call the tracker's connection and location callbacks themselves, as Play
        // services would.
        tracker = (GoogleLocationTracker) LocationComponentsTest.field(provider, "tracker");
    }

    /** Plays Play services: the client connects, and the settings check of a new request answers. */
    private ConnectedApiClient connectClient() throws Exception {
        ConnectedApiClient client = new ConnectedApiClient();
        Field field = GoogleLocationTracker.class.getDeclaredField("googleApiClient");
        field.setAccessible(true);
        // The tracker and its GoogleApiConnector must get the same client, so the client is also
        // handed to the connector below.
        field.set(tracker, client);
        ((GoogleApiConnector) LocationComponentsTest.field(tracker, "providerState")).setClient(client);
        return client;
    }

    private void settingsAnswer(int statusCode, PendingIntent resolution) throws Exception {
        ConnectedApiClient client = connectClient();
        // Needs the connection from connectClient first: while disconnected, setHighAccuracy only
        // marks the update as pending, as setHighAccuracyWhileDisconnectedWaitsForTheConnection
        // shows.
        provider.setHighAccuracy(true);
        // Answers the last call the client recorded, which is the settings check of the request
        // just sent.
        client.answerLast(new LocationSettingsResult(new Status(statusCode, null, resolution), null));
        // Runs the tasks queued on the main looper, so any work the answer posted there has run
        // before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void connectionAndLocationsArePassedOn() {
        // onConnected alone hands the listener exactly one location.
        tracker.onConnected(null);
        assertEquals(1, locations.size());

        Location zurich = new Location("fused");
        zurich.setLatitude(47.3779);
        zurich.setLongitude(8.5403);
        tracker.onLocationChanged(zurich);
        // Index 1, because the location from onConnected stays at index 0; the listener gets the
        // same location the tracker received.
        assertEquals(zurich, locations.get(1));
        // Without a connection there is no last location to hand on.
        assertNull(provider.getLastKnownLocation());
    }

    @Test
    public void settingsThatAreMetStartUpdates() throws Exception {
        settingsAnswer(CommonStatusCodes.SUCCESS, null);
        assertEquals(List.of("start"), tracking);
    }

    @Test
    public void settingsThatCantBeChangedStopUpdates() throws Exception {
        settingsAnswer(LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE, null);
        assertEquals(List.of("stop"), tracking);
    }

    @Test
    public void settingsThatNeedTheUserAreResolvedInResolutionActivity() throws Exception {
        // FLAG_IMMUTABLE because on Android 12 and later a PendingIntent must state its
        // mutability. This is the resolution that the settings answer carries.
        PendingIntent dialog = PendingIntent.getActivity(context, 0, new Intent("android.settings.LOCATION_SOURCE_SETTINGS"),
                PendingIntent.FLAG_IMMUTABLE);
        settingsAnswer(LocationSettingsStatusCodes.RESOLUTION_REQUIRED, dialog);
        // While the user still has the dialog, the tracker neither starts nor stops.
        assertTrue(tracking.isEmpty());

        Intent started = shadowOf((Application) context).getNextStartedActivity();
        assertEquals(ResolutionActivity.class.getName(), started.getComponent().getClassName());
        // setup() takes the activity through create, start and resume with the intent the tracker
        // started.
        ResolutionActivity activity = Robolectric.buildActivity(ResolutionActivity.class, started).setup().get();
        // Plays the user accepting the dialog: RESULT_OK for request code 1 is expected to give a
        // start callback and finish the activity.
        shadowOf(activity).callOnActivityResult(1, Activity.RESULT_OK, null);

        assertEquals(List.of("start"), tracking);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void setHighAccuracyWhileDisconnectedWaitsForTheConnection() throws Exception {
        provider.setHighAccuracy(true);
        // With no client connected yet, the request is held as pendingUpdate.
        assertTrue((Boolean) LocationComponentsTest.field(provider, "pendingUpdate"));

        // Without the permission no last location is asked for, only the new request is sent.
        shadowOf((Application) context).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ConnectedApiClient client = connectClient();
        // onConnected sends the held request and clears the flag.
        tracker.onConnected(null);
        assertFalse((Boolean) LocationComponentsTest.field(provider, "pendingUpdate"));
        // Earlier updates are removed, then the new request's settings are checked.
        assertEquals(2, client.calls.size());
    }

    @Test
    public void locationIsAvailableWhenTheGpsOrNetworkProviderIsOn() {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        assertFalse(provider.isAvailable());

        // One provider is enough: network alone, with GPS still off, makes the provider available.
        shadowOf(manager).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        assertTrue(provider.isAvailable());
    }
}
