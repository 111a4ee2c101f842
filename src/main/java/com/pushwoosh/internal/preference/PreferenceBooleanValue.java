/*
 * Reads and writes one boolean preference through the given SharedPreferences; get gives the
 * default while the key is unset.
 */
package com.pushwoosh.internal.preference;

import android.content.SharedPreferences;

/**
 * A boolean kept in preferences under a key.
 */
public class PreferenceBooleanValue {
    private final SharedPreferences preferences;
    private final String key;
    private final boolean defaultValue;

    public PreferenceBooleanValue(SharedPreferences preferences, String key, boolean defaultValue) {
        this.preferences = preferences;
        this.key = key;
        this.defaultValue = defaultValue;
    }

    public boolean get() {
        return preferences.getBoolean(key, defaultValue);
    }

    public void set(boolean value) {
        // apply updates the in-memory values at once and writes to disk later, so a get right
        // after set already sees the new value.
        preferences.edit().putBoolean(key, value).apply();
    }
}
