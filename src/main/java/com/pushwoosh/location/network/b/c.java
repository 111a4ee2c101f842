package com.pushwoosh.location.network.b;

/**
 * A request under way; b() cancels it.
 */
public interface c<T> {
    void b();
}
