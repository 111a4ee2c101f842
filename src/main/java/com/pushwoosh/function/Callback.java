package com.pushwoosh.function;

/**
 * Receives the outcome of an asynchronous operation.
 */
public interface Callback<T, E extends Exception> {
    /**
     * Check isSuccess on the Result before reading its data or exception.
     */
    void process(Result<T, E> result);
}
