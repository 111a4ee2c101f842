package com.calnenix.mobile.analytics;

/**
 * A send that failed for a reason other than the event data; the events stay for a later send.
 */
class WTCoreEventSendException extends RuntimeException {

    /**
     * Unchecked, so callers need not declare it.
     */
    protected WTCoreEventSendException(String message) {
        super(message);
    }
}
