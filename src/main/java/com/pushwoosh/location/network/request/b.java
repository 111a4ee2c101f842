package com.pushwoosh.location.network.request;

import com.pushwoosh.location.network.b.c;

/**
 * The handle of a request that has already finished: nothing is left to cancel.
 */
public class b<T> implements c<T> {
    @Override
    public void b() {
    }
}
