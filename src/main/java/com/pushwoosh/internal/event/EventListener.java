/*
 * Receiver of events of one type, called by EventBus.sendEvent.
 */
package com.pushwoosh.internal.event;

public interface EventListener<E extends Event> {
    void onReceive(E event);
}
