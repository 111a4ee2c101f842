/*
 * Reads and writes one String preference through the given SharedPreferences; get gives the
 * default while the key is unset.
 */
package com.pushwoosh.internal.preference;

import android.content.SharedPreferences;

/**
 * A String kept in preferences under a key.
 */
public class PreferenceStringValue {
    private final SharedPreferences preferences;
    private final String key;
    private final String defaultValue;

    public PreferenceStringValue(SharedPreferences preferences, String key, String defaultValue) {
        this.preferences = preferences;
        this.key = key;
        this.defaultValue = defaultValue;
    }

    public String get() {
        return preferences.getString(key, defaultValue);
    }

    public void set(String value) {
        // Passing null to putString removes the key, so a later get returns the default again.
        preferences.edit().putString(key, value).apply();
    }
}
