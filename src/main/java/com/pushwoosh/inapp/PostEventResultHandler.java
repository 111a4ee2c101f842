package com.pushwoosh.inapp;

import com.pushwoosh.exception.PostEventException;
import com.pushwoosh.function.Callback;
import com.pushwoosh.internal.network.NetworkException;

/**
 * Hands the reply to a posted event to the InAppManager.
 */
final class PostEventResultHandler {

    static Callback<String, NetworkException> create(InAppManager manager, Callback<Void, PostEventException> callback) {
        // Binds the given manager now, so the later result goes to its handlePostEventResult.
        return result -> manager.handlePostEventResult(callback, result);
    }
}
