package com.pushwoosh.a;

import com.pushwoosh.internal.platform.AndroidPlatformModule;

public class p {

    public static h a() {
        return new h(AndroidPlatformModule.getPrefsProvider().provideDefault());
    }
}
