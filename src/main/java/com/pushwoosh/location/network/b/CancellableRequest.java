package com.pushwoosh.location.network.b;

/**
 * A request under way; cancel() cancels it.
 */
public interface CancellableRequest<T> {
    /**
     * T only names the result type; no method here returns it.
     */
    void cancel();
}
