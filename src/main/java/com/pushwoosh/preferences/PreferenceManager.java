/*
 * Builds a new wrapper on each call, over the platform's pw_registration or pw_requests
 * preferences. RequestPrefs also gets the application context so it can read its default base URL.
 */
package com.pushwoosh.preferences;

import com.pushwoosh.internal.platform.AndroidPlatformModule;

public class PreferenceManager {

    public static RegistrationPrefs getRegistrationPrefs() {
        return new RegistrationPrefs(AndroidPlatformModule.getPrefsProvider().providePrefs("pw_registration"));
    }

    public static RequestPrefs getRequestPrefs() {
        return new RequestPrefs(AndroidPlatformModule.getPrefsProvider().providePrefs("pw_requests"),
                AndroidPlatformModule.getApplicationContext());
    }
}
