package com.calnenix.mobile.analytics;

import android.content.Context;
import android.content.pm.PackageManager;

class WTCorePackageUtils {

    /**
     * @return The version name of the application's package, or null when it can't be read.
     */
    protected static String getPackageVersion(Context context) {
        try {
            // Flags 0 asks for only the basic package info.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            WTCoreLog.e("Unable to read the package version", e);
            return null;
        }
    }
}
