package com.pushwoosh;

import com.pushwoosh.function.Callback;
import com.pushwoosh.function.Result;
import com.pushwoosh.internal.network.a;
import com.pushwoosh.internal.network.g;

/**
 * Binds the store and the resent request, so process needs only the Result.
 */
final class d implements Callback {
    private final g store;
    private final a request;

    static Callback a(g store, a request) {
        return new d(store, request);
    }

    private d(g store, a request) {
        this.store = store;
        this.request = request;
    }

    @Override
    public void process(Result result) {
        NetworkReceiver.b(store, request, result);
    }
}
