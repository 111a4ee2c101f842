package com.pushwoosh;

import com.pushwoosh.inapp.InAppManager;

/**
 * The push SDK's shared parts.
 */
public class SdkCore {
    /**
     * Made at class load. The HwidManager exists from then on, while the InAppManager waits for
     * first use.
     */
    private static final SdkCore INSTANCE = new SdkCore();

    private final HwidManager hwidManager = new HwidManager();
    private InAppManager inAppManager;

    public static SdkCore getInstance() {
        return INSTANCE;
    }

    public HwidManager getHwidManager() {
        return hwidManager;
    }

    /**
     * Made on first use, since it reads the application context when it is made.
     */
    public synchronized InAppManager getInAppManager() {
        // The instance lock keeps concurrent first calls from making two managers.
        if (inAppManager == null) {
            inAppManager = new InAppManager();
        }
        return inAppManager;
    }
}
