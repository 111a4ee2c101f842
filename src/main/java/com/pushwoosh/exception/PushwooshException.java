/*
 * Base checked exception of the push SDK, carrying only a message.
 */
package com.pushwoosh.exception;

public class PushwooshException extends Exception {
    public PushwooshException(String message) {
        super(message);
    }
}
