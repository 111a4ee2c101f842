/*
 * Gives typed access to the settings that local pushes use, all kept in the app's default
 * preferences file.
 */
package com.pushwoosh.localpush;

import android.content.SharedPreferences;

import com.pushwoosh.internal.platform.AndroidPlatformModule;
import com.pushwoosh.internal.preference.PreferenceBooleanValue;
import com.pushwoosh.internal.preference.PreferenceJsonObjectValue;

public class PreferenceManager {
    private final PreferenceBooleanValue vibrateEnabled;
    private final PreferenceJsonObjectValue placeholders;

    private PreferenceManager(SharedPreferences prefs) {
        // Vibration stays off until something sets it.
        vibrateEnabled = new PreferenceBooleanValue(prefs, "vibrate_enabled", false);
        placeholders = new PreferenceJsonObjectValue(prefs, "placeholders");
    }

    public static PreferenceManager getInstance() {
        // Each call builds a new manager. Every instance reads the same default preferences, so a
        // value set through one is seen by the others. It needs AndroidPlatformModule.init to have
        // run first.
        return new PreferenceManager(AndroidPlatformModule.getPrefsProvider().provideDefault());
    }

    public PreferenceBooleanValue vibrateEnabled() {
        return vibrateEnabled;
    }

    /**
     * The values that fill rich media placeholders.
     */
    public PreferenceJsonObjectValue placeholders() {
        return placeholders;
    }
}
