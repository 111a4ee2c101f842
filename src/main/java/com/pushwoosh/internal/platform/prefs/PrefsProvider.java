/*
 * Opens this app's private SharedPreferences files through one context, either a named file or the
 * default one.
 */
package com.pushwoosh.internal.platform.prefs;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefsProvider {
    private final Context context;

    public PrefsProvider(Context context) {
        this.context = context;
    }

    public SharedPreferences provideDefault() {
        // packageName plus "_preferences" is the file name that Android's default shared
        // preferences use, so both read the same values.
        return context.getSharedPreferences(context.getPackageName() + "_preferences", Context.MODE_PRIVATE);
    }

    public SharedPreferences providePrefs(String name) {
        return context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }
}
