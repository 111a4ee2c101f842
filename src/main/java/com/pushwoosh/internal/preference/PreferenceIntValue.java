/*
 * Reads and writes one int preference through the given SharedPreferences; get gives the default
 * while the key is unset.
 */
package com.pushwoosh.internal.preference;

import android.content.SharedPreferences;

/**
 * A int kept in preferences under a key.
 */
public class PreferenceIntValue {
    private final SharedPreferences preferences;
    private final String key;
    private final int defaultValue;

    public PreferenceIntValue(SharedPreferences preferences, String key, int defaultValue) {
        this.preferences = preferences;
        this.key = key;
        this.defaultValue = defaultValue;
    }

    public int get() {
        return preferences.getInt(key, defaultValue);
    }

    public void set(int value) {
        // apply updates the in-memory values at once and writes to disk later, so get sees the
        // value immediately.
        preferences.edit().putInt(key, value).apply();
    }
}
