/*
 * Holds the persisted flag recording whether geolocation was started. The flag lives in the
 * location module's own shared preferences file and reads false until set.
 */
package com.pushwoosh.location.storage;

import android.content.SharedPreferences;

import com.pushwoosh.internal.platform.prefs.PrefsProvider;
import com.pushwoosh.internal.preference.PreferenceBooleanValue;

public class GeolocationPrefs {
    private final PreferenceBooleanValue geolocationStarted;

    public GeolocationPrefs(PrefsProvider provider) {
        SharedPreferences prefs = provider.providePrefs("com.pushwoosh.location");
        geolocationStarted = new PreferenceBooleanValue(prefs, "geolocation_started", false);
    }

    public PreferenceBooleanValue getGeolocationStarted() {
        return geolocationStarted;
    }
}
