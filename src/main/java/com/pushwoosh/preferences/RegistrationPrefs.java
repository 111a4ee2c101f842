/*
 * Exposes the stored user_id string of the registration preferences through one
 * PreferenceStringValue, created when the object is constructed.
 */
package com.pushwoosh.preferences;

import android.content.SharedPreferences;

import com.pushwoosh.internal.preference.PreferenceStringValue;

public class RegistrationPrefs {
    private final PreferenceStringValue userId;

    RegistrationPrefs(SharedPreferences prefs) {
        userId = new PreferenceStringValue(prefs, "user_id", "");
    }

    public PreferenceStringValue userId() {
        return userId;
    }
}
