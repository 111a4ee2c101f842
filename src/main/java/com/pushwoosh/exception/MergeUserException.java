/*
 * Checked exception for a failed user merge, carrying only a message.
 */
package com.pushwoosh.exception;

public class MergeUserException extends PushwooshException {
    public MergeUserException(String message) {
        super(message);
    }
}
