package com.pushwoosh.notification.handlers.a;

import android.os.Bundle;

/**
 * Handles an opened notification.
 */
interface NotificationOpenHandler {
    /**
     * The interface is package-private, so only handlers in this package implement it.
     */
    void handle(Bundle extras);
}
