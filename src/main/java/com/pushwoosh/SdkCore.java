package com.pushwoosh;

/**
 * The push SDK's shared parts.
 */
public class SdkCore {
    private static final SdkCore INSTANCE = new SdkCore();

    private final HwidManager hwidManager = new HwidManager();

    public static SdkCore getInstance() {
        return INSTANCE;
    }

    public HwidManager getHwidManager() {
        return hwidManager;
    }
}
