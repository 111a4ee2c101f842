/*
 * Checked exception for a failed event post, carrying only a message.
 */
package com.pushwoosh.exception;

public class PostEventException extends PushwooshException {
    public PostEventException(String message) {
        super(message);
    }
}
