package com.pushwoosh.internal.network;

/**
 * Holds the request manager that talks to the push service.
 */
public class NetworkModule {
    /**
     * One manager per process, so every sendRequest call shares its single sending thread.
     */
    private static final RequestManager REQUEST_MANAGER = new RequestManager();

    public static RequestManager getRequestManager() {
        return REQUEST_MANAGER;
    }
}
