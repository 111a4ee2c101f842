package com.pushwoosh.a;

import android.content.SharedPreferences;

import com.pushwoosh.internal.preference.PreferenceIntValue;

/**
 * Notification settings.
 */
public class NotificationPrefs {
    private final PreferenceIntValue urlDelay;

    /**
     * Made by NotificationPrefsProvider over the default preferences.
     */
    NotificationPrefs(SharedPreferences prefs) {
        // With nothing stored the delay is 0.
        urlDelay = new PreferenceIntValue(prefs, "pw_notification_url_delay_millis", 0);
    }

    /**
     * @return the delay in millis before a notification's URL opens
     */
    public PreferenceIntValue urlDelay() {
        return urlDelay;
    }
}
