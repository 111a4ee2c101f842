package com.pushwoosh.preferences;

import android.content.Context;
import android.content.SharedPreferences;

import com.pushwoosh.internal.preference.PreferenceStringValue;

public class RequestPrefs {
    private final PreferenceStringValue baseUrl;

    RequestPrefs(SharedPreferences prefs, Context context) {
        // The string resource pw_base_url gives the push service's address until one is set.
        int id = context.getResources().getIdentifier("pw_base_url", "string", context.getPackageName());
        // getIdentifier returns 0 when no such resource exists, and getString(0) would throw,
        // hence the check.
        baseUrl = new PreferenceStringValue(prefs, "base_url", id == 0 ? "" : context.getString(id));
    }

    public PreferenceStringValue baseUrl() {
        return baseUrl;
    }
}
