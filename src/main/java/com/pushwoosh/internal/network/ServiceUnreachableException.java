package com.pushwoosh.internal.network;

/**
 * The push service could not be reached, so the request stays stored for a later resend.
 */
public class ServiceUnreachableException extends NetworkException {
    /**
     * Raised only for I/O failures; HTTP and status errors use a plain NetworkException.
     */
    public ServiceUnreachableException(String message) {
        super(message);
    }
}
