/*
 * Event posted on the EventBus with its type and the resource it concerns; the resource is visible
 * only within the package.
 */
package com.pushwoosh.inapp;

import com.pushwoosh.internal.event.Event;

/**
 * A rich media started loading or was displayed.
 */
public class RichMediaEvent implements Event {

    public enum EventType {
        LOADING, DISPLAYED
    }

    private final EventType type;
    private final RichMediaResource resource;

    RichMediaEvent(EventType type, RichMediaResource resource) {
        this.type = type;
        this.resource = resource;
    }

    public EventType getType() {
        return type;
    }

    RichMediaResource getResource() {
        return resource;
    }
}
