package com.pushwoosh;

import android.content.SharedPreferences;

import com.pushwoosh.internal.platform.AndroidPlatformModule;

import java.util.UUID;

/**
 * The device's id at the push service, made once and kept across starts.
 */
public class HwidManager {
    private static final String KEY = "pw_hwid";

    /**
     * Synchronized, so two first calls on one instance can't make and store two different ids.
     * commit writes before the id is returned.
     */
    public synchronized String getHwid() {
        SharedPreferences prefs = AndroidPlatformModule.getPrefsProvider().provideDefault();
        String hwid = prefs.getString(KEY, null);
        if (hwid == null) {
            hwid = UUID.randomUUID().toString();
            prefs.edit().putString(KEY, hwid).commit();
        }
        return hwid;
    }
}
