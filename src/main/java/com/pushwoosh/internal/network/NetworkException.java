package com.pushwoosh.internal.network;

/**
 * A request to the push service failed.
 */
public class NetworkException extends Exception {
    /**
     * The message is the service's status message, an HTTP status, or a JSON error.
     */
    public NetworkException(String message) {
        super(message);
    }
}
