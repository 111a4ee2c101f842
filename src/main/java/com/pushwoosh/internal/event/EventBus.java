/*
 * Listeners are kept for each exact event class in a concurrent map of copy-on-write lists, so
 * sending can run while others subscribe.
 */
package com.pushwoosh.internal.event;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands each event to the listeners subscribed to its class, on the sender's thread.
 */
public class EventBus {
    private static final Map<Class<?>, List<EventListener<?>>> LISTENERS = new ConcurrentHashMap<>();

    public static <E extends Event> void subscribe(Class<E> eventClass, EventListener<E> listener) {
        // computeIfAbsent makes each class's list once, even with concurrent subscribers; a
        // listener subscribed twice receives each event twice.
        LISTENERS.computeIfAbsent(eventClass, c -> new CopyOnWriteArrayList<>()).add(listener);
    }

    @SuppressWarnings("unchecked")
    public static <E extends Event> void sendEvent(E event) {
        // Lookup uses the event's runtime class only, so listeners of a superclass or interface
        // get nothing.
        List<EventListener<?>> listeners = LISTENERS.get(event.getClass());
        if (listeners != null) {
            for (EventListener<?> listener : listeners) {
                ((EventListener<E>) listener).onReceive(event);
            }
        }
    }
}
