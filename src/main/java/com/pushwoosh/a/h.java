package com.pushwoosh.a;

import android.content.SharedPreferences;

import com.pushwoosh.internal.preference.PreferenceIntValue;

/**
 * Notification settings.
 */
public class h {
    private final PreferenceIntValue urlDelay;

    h(SharedPreferences prefs) {
        urlDelay = new PreferenceIntValue(prefs, "pw_notification_url_delay_millis", 0);
    }

    /**
     * @return the delay in millis before a notification's URL opens
     */
    public PreferenceIntValue h() {
        return urlDelay;
    }
}
