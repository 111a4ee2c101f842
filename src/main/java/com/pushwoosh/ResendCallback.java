/*
 * Callback that binds a resend to its request store and stored request, and passes both, with the
 * result, to NetworkReceiver.onResent.
 */
package com.pushwoosh;

import com.pushwoosh.function.Callback;
import com.pushwoosh.function.Result;
import com.pushwoosh.internal.network.RequestStore;
import com.pushwoosh.internal.network.StoredRequest;

/**
 * Binds the store and the resent request, so process needs only the Result.
 */
final class ResendCallback implements Callback {
    private final RequestStore store;
    private final StoredRequest request;

    /**
     * The factory returns the Callback type, so callers see only the interface.
     */
    static Callback create(RequestStore store, StoredRequest request) {
        return new ResendCallback(store, request);
    }

    private ResendCallback(RequestStore store, StoredRequest request) {
        this.store = store;
        this.request = request;
    }

    @Override
    public void process(Result result) {
        NetworkReceiver.onResent(store, request, result);
    }
}
