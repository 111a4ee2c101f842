/*
 * Builds new NotificationPrefs on each call, over the default shared preferences from the platform
 * module.
 */
package com.pushwoosh.a;

import com.pushwoosh.internal.platform.AndroidPlatformModule;

public class NotificationPrefsProvider {

    public static NotificationPrefs provide() {
        return new NotificationPrefs(AndroidPlatformModule.getPrefsProvider().provideDefault());
    }
}
