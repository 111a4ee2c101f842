/*
 * Posts a rich media event to its EventBus listeners on the calling thread.
 */
package com.pushwoosh.inapp;

import com.pushwoosh.internal.event.EventBus;

final class RichMediaEvents {

    static void post(RichMediaEvent event) {
        EventBus.sendEvent(event);
    }
}
