/*
 * Hands out one shared RequestStore, created on first use.
 */
package com.pushwoosh.localpush;

import com.pushwoosh.internal.network.RequestStore;
import com.pushwoosh.internal.platform.AndroidPlatformModule;

public class RequestStoreProvider {
    private static RequestStore requestStore;

    /**
     * @return the store of requests waiting to be sent again
     */
    public static synchronized RequestStore getRequestStore() {
        if (requestStore == null) {
            // The store gets its own preferences file, so its "request_" and "next_key" entries
            // stay apart from other settings. This needs AndroidPlatformModule.init first, and
            // synchronized keeps two threads from making two stores.
            requestStore = new RequestStore(AndroidPlatformModule.getPrefsProvider().providePrefs("pw_request_store"));
        }
        return requestStore;
    }
}
