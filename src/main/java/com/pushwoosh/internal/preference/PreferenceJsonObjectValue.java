/*
 * Stores a JSONObject as its string form under one key and parses it back on every read.
 */
package com.pushwoosh.internal.preference;

import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A JSON object kept in preferences under a key; empty when none or unreadable.
 */
public class PreferenceJsonObjectValue {
    private final SharedPreferences preferences;
    private final String key;

    public PreferenceJsonObjectValue(SharedPreferences preferences, String key) {
        this.preferences = preferences;
        this.key = key;
    }

    /**
     * Each call parses afresh, so changes made to the returned object are kept only once passed to
     * set.
     */
    public JSONObject get() {
        try {
            return new JSONObject(preferences.getString(key, "{}"));
        } catch (JSONException e) {
            // A stored string that is not valid JSON reads as an empty object, the same as a
            // missing key.
            return new JSONObject();
        }
    }

    public void set(JSONObject value) {
        preferences.edit().putString(key, value.toString()).apply();
    }
}
