package com.pushwoosh.localpush;

import com.pushwoosh.internal.network.g;
import com.pushwoosh.internal.platform.AndroidPlatformModule;

public class p {
    private static g requestStore;

    /**
     * @return the store of requests waiting to be sent again
     */
    public static synchronized g d() {
        if (requestStore == null) {
            requestStore = new g(AndroidPlatformModule.getPrefsProvider().providePrefs("pw_request_store"));
        }
        return requestStore;
    }
}
