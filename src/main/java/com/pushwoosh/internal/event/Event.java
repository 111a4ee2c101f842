package com.pushwoosh.internal.event;

/**
 * Something the SDK tells its listeners about through the EventBus.
 */
public interface Event {
}
