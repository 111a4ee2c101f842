package com.pushwoosh.location.internal.utils;

import android.content.Context;
import android.content.Intent;

import com.pushwoosh.internal.platform.AndroidPlatformModule;

/**
 * The intervals work out to 10 * 1000 = 10,000 ms (10 s) and 5 * 60 * 1000 = 300,000 ms (5 min).
 */
public class LocationUtils {
    /** Update interval while high accuracy is asked for, in millis. */
    public static final long HIGH_ACCURACY_INTERVAL = 10 * 1000;
    /** Update interval otherwise, in millis. */
    public static final long BALANCED_POWER_INTERVAL = 5 * 60 * 1000;

    /**
     * @return whether the app can show the settings resolution, that is declares ResolutionActivity
     */
    public static boolean canResolveSettings() {
        Context context = AndroidPlatformModule.getApplicationContext();
        // A null result means the manifest does not declare the activity, and starting it would
        // throw ActivityNotFoundException.
        return context.getPackageManager().resolveActivity(new Intent(context, ResolutionActivity.class), 0) != null;
    }
}
