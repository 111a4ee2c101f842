package com.pushwoosh.internal.platform;

import android.content.Context;

import com.pushwoosh.internal.platform.prefs.PrefsProvider;

/**
 * The application context and preferences the push SDK works with; the application hands itself
 * over at start.
 */
public class AndroidPlatformModule {
    private static Context applicationContext;
    private static PrefsProvider prefsProvider;

    /**
     * Must run before either getter is used; until then both return null.
     */
    public static void init(Context context) {
        // Keeps the application context rather than the passed one, so an Activity is not held for
        // the life of the process.
        applicationContext = context.getApplicationContext();
        prefsProvider = new PrefsProvider(applicationContext);
    }

    public static Context getApplicationContext() {
        return applicationContext;
    }

    public static PrefsProvider getPrefsProvider() {
        return prefsProvider;
    }
}
