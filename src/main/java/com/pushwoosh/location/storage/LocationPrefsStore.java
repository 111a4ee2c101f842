/*
 * Holds the entered geofences as a persisted list of strings, kept under the key entered_geofences
 * in the location preferences with 100 as its size argument. Callers read and change the list
 * through the single PreferenceArrayListValue returned.
 */
package com.pushwoosh.location.storage;

import com.pushwoosh.internal.platform.prefs.PrefsProvider;
import com.pushwoosh.internal.preference.PreferenceArrayListValue;

/**
 * The geofences the device is inside.
 */
public class LocationPrefsStore {
    private final PreferenceArrayListValue<String> enteredGeofences;

    public LocationPrefsStore(PrefsProvider provider) {
        enteredGeofences = new PreferenceArrayListValue<>(provider.providePrefs("com.pushwoosh.location"), "entered_geofences", 100);
    }

    public PreferenceArrayListValue<String> getEnteredGeofences() {
        return enteredGeofences;
    }
}
