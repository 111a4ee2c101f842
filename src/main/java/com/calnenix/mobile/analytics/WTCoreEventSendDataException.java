package com.calnenix.mobile.analytics;

/**
 * The collector refused the event data; those events are dropped.
 */
class WTCoreEventSendDataException extends RuntimeException {

    /**
     * Unchecked, so callers need not declare it.
     */
    protected WTCoreEventSendDataException(String message) {
        super(message);
    }
}
