/*
 * Builds the location module's parts as lazily created, process-wide singletons and wires them to
 * each other: the service, geofence storage, geofencer, tracker, network sync and preferences.
 * Some components need each other while they are being built. Those get a small delegate object
 * instead of the real target, and each delegate drops calls (or reports not ready) until a getter
 * later points it at the real component. Calling init() builds the whole graph, because the
 * service getter pulls in geofence storage, and storage pulls in the geofencer and the tracker.
 * Each getter uses double-checked locking on a volatile field with its own lock.
 */
package com.pushwoosh.location.internal;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;

import com.pushwoosh.internal.platform.AndroidPlatformModule;
import com.pushwoosh.location.LocationService;
import com.pushwoosh.location.LocationSettings;
import com.pushwoosh.location.config.LocationConfigurator;
import com.pushwoosh.location.geofence.GeofenceStateListener;
import com.pushwoosh.location.geofence.GeofenceStorage;
import com.pushwoosh.location.geofence.GeofenceStorageFactory;
import com.pushwoosh.location.geofencer.GeofenceListener;
import com.pushwoosh.location.geofencer.Geofencer;
import com.pushwoosh.location.geofencer.GeofencerFactory;
import com.pushwoosh.location.internal.client.LocationPermissionChecker;
import com.pushwoosh.location.internal.client.LocationProviderChecker;
import com.pushwoosh.location.network.sync.LocationNetworkService;
import com.pushwoosh.location.storage.GeolocationPrefs;
import com.pushwoosh.location.storage.LocationDataSource;
import com.pushwoosh.location.storage.LocationPrefsStore;
import com.pushwoosh.location.tracker.LocationProvider;
import com.pushwoosh.location.tracker.LocationTrackerFactory;
import com.pushwoosh.location.tracker.LocationTrackingCallbacks;
import com.pushwoosh.location.tracker.LocationUpdateListener;

import java.util.List;

@SuppressLint("StaticFieldLeak")
public class LocationComponents {
    //singletons
    private static volatile GeolocationPrefs geolocationPrefs;
    private static volatile LocationService locationService;
    private static volatile GeofenceStorage geofenceStorage;
    private static volatile LocationProvider locationTracker;
    private static volatile Geofencer geofencer;
    private static volatile LocationNetworkService locationNetwork;

    // locks
    private final static Object geolocationPrefsLock = new Object();
    /**
     * This lock is held while the service is built, so the storage, geofencer and tracker locks
     * are taken inside it. Within these getters the locks nest in that order.
     */
    private final static Object locationServiceLock = new Object();
    private final static Object geofenceStorageLock = new Object();
    private final static Object locationTrackerLock = new Object();
    private final static Object geofencerLock = new Object();
    private final static Object locationNetworkLock = new Object();

    // initialised immediately
    private final static LocationDataSource locationCache = new LocationDataSource();
    /**
     * This field is also built at class load, so the prefs provider must be available before this
     * class is first touched.
     */
    private final static LocationPrefsStore prefsStore = new LocationPrefsStore(AndroidPlatformModule.getPrefsProvider());
    private final static LocationSettings locationSettings = new LocationSettings();
    /**
     * These fields are created when the class loads. The platform module must already have an
     * application context before this class is first used.
     */
    private static final LocationPermissionChecker permissionChecker = new LocationPermissionChecker(getContext());
    private static final LocationProviderChecker providerChecker = new LocationProviderChecker(getContext());
    private static final LocationConfigurator locationConfig = new LocationConfigurator(getContext());

    // list of delegates in current implementation.
    private final static TrackerDelegate trackerDelegate = new TrackerDelegate();
    /**
     * Handed to the tracker as its start/stop callbacks, and forwards them to the service once
     * getLocationService wires it. trackerDelegate plays the same role for storage's readiness
     * checks.
     */
    private final static GeofenceDelegate geofenceDelegate = new GeofenceDelegate();
    /**
     * Exposed through getGeofenceCallbacks, and forwards geofence events to geofence storage once
     * storage exists.
     */
    private final static ServiceDelegate serviceDelegate = new ServiceDelegate();
    /**
     * Given to the tracker as its location listener, and forwards fixes to geofence storage once
     * getGeofenceStorage wires it.
     */
    private final static LocationDelegate locationDelegate = new LocationDelegate();

    /**
     * Touching the service getter builds the service and every component it depends on, but not
     * the network service.
     */
    public static void init() {
        LocationComponents.getLocationService();
    }

    public static LocationProvider getLocationTracker() {
        if (locationTracker == null) {
            synchronized (locationTrackerLock) {
                if (locationTracker == null) {
                    // The tracker gets delegates rather than the service or storage, because those
                    // are built later and themselves need the tracker.
                    locationTracker = LocationTrackerFactory.create(getContext(), geofenceDelegate, permissionChecker, providerChecker, locationDelegate);
                }
            }
        }
        return locationTracker;
    }

    public static LocationService getLocationService() {
        if (locationService == null) {
            synchronized (locationServiceLock) {
                if (locationService == null) {
                    // Arguments are evaluated left to right, so getGeofenceStorage builds the
                    // geofencer and the tracker first. The later getLocationTracker call then
                    // returns the existing tracker.
                    LocationService service = new LocationService(getGeofenceStorage(), getGeolocationPrefs(), getLocationTracker(), permissionChecker, locationConfig);

                    // Wired after the constructor returns, so callbacks fired during
                    // LocationService construction are dropped. Other threads see the service
                    // only once it is wired.
                    trackerDelegate.setListener(service);
                    geofenceDelegate.setListener(service);
                    locationService = service;
                }
            }
        }
        return locationService;
    }

    public static GeofenceStorage getGeofenceStorage() {
        if (geofenceStorage == null) {
            synchronized (geofenceStorageLock) {
                if (geofenceStorage == null) {
                    // Storage receives trackerDelegate, which answers isReady with false until
                    // getLocationService wires the service into it.
                    geofenceStorage = GeofenceStorageFactory.create(getGeofencer(), trackerDelegate, prefsStore, getLocationTracker());

                    // From here on, geofence events and location fixes reach storage; any that
                    // arrived earlier were dropped by the delegates.
                    serviceDelegate.setListener(geofenceStorage);
                    locationDelegate.setListener(geofenceStorage);
                }
            }
        }
        return geofenceStorage;
    }

    public static Geofencer getGeofencer() {
        if (geofencer == null) {
            synchronized (geofencerLock) {
                if (geofencer == null) {
                    geofencer = GeofencerFactory.create(getContext(), permissionChecker);
                }
            }
        }
        return geofencer;
    }

    public static LocationNetworkService getLocationNetwork() {
        if (locationNetwork == null) {
            synchronized (locationNetworkLock) {
                if (locationNetwork == null) {
                    // init() does not build this service; its first use builds it, along with the
                    // tracker if that is not yet built.
                    locationNetwork = new LocationNetworkService(locationCache, getLocationTracker());
                }
            }
        }
        return locationNetwork;
    }

    public static GeolocationPrefs getGeolocationPrefs() {
        if (geolocationPrefs == null) {
            synchronized (geolocationPrefsLock) {
                if (geolocationPrefs == null) {
                    geolocationPrefs = new GeolocationPrefs(AndroidPlatformModule.getPrefsProvider());
                }
            }
        }
        return geolocationPrefs;
    }

    public static LocationSettings getLocationSettings() {
        return locationSettings;
    }

    /**
     * Returns the delegate rather than storage, so callers can hold the callback object before
     * storage exists; events that arrive earlier are dropped.
     */
    public static GeofenceListener getGeofenceCallbacks() {
        return serviceDelegate;
    }

    private static Context getContext() {
        return AndroidPlatformModule.getApplicationContext();
    }

    /**
     * Lets geofence storage ask whether the service is ready before the service exists: it answers
     * false until wired, then defers to the service.
     */
    private static class TrackerDelegate implements GeofenceStateListener {
        private volatile GeofenceStateListener listener;

        @Override
        public boolean isReady() {
            return listener != null && listener.isReady();
        }

        void setListener(GeofenceStateListener listener) {
            this.listener = listener;
        }
    }

    private static class GeofenceDelegate implements LocationTrackingCallbacks {
        private volatile LocationTrackingCallbacks listener;

        void setListener(LocationTrackingCallbacks listener) {
            this.listener = listener;
        }

        @Override
        public void start() {
            if (listener != null) {
                listener.start();
            }
        }

        @Override
        public void stop() {
            if (listener != null) {
                listener.stop();
            }
        }
    }

    /**
     * Geofence events that arrive before geofence storage is built are dropped here rather than
     * queued.
     */
    private static class ServiceDelegate implements GeofenceListener {
        private volatile GeofenceListener listener;

        void setListener(GeofenceListener listener) {
            this.listener = listener;
        }

        @Override
        public void onGeofenceEvent(List<String> geofences, int transition) {
            if (listener != null) {
                listener.onGeofenceEvent(geofences, transition);
            }
        }
    }

    /**
     * Location fixes that arrive before geofence storage is built are dropped, including those
     * from the tracker's first connection.
     */
    private static class LocationDelegate implements LocationUpdateListener {
        private volatile LocationUpdateListener listener;

        @Override
        public void onLocationUpdated(Location location) {
            if (listener != null) {
                listener.onLocationUpdated(location);
            }
        }

        void setListener(LocationUpdateListener listener) {
            this.listener = listener;
        }
    }
}
