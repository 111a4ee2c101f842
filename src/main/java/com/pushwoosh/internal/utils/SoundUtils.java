/*
 * Vibrates the device and looks up notification sounds, both through the application context in
 * AndroidPlatformModule.
 */
package com.pushwoosh.internal.utils;

import android.content.Context;
import android.net.Uri;
import android.os.Vibrator;
import android.text.TextUtils;

import com.pushwoosh.internal.platform.AndroidPlatformModule;

public class SoundUtils {
    private static final long VIBRATION_MILLIS = 300;

    public static void vibrate() {
        // Needs AndroidPlatformModule.init to have run, or the context is null; without a vibrator
        // service, nothing happens.
        Vibrator vibrator = (Vibrator) AndroidPlatformModule.getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
        if (vibrator != null) {
            vibrator.vibrate(VIBRATION_MILLIS);
        }
    }

    /**
     * @return the app's raw sound resource of that name, or null when there is none
     */
    public static Uri getSoundUri(String name) {
        if (TextUtils.isEmpty(name)) {
            return null;
        }
        Context context = AndroidPlatformModule.getApplicationContext();
        // getIdentifier returns 0 when no raw resource has that name.
        int id = context.getResources().getIdentifier(name, "raw", context.getPackageName());
        return id == 0 ? null : Uri.parse("android.resource://" + context.getPackageName() + "/" + id);
    }
}
