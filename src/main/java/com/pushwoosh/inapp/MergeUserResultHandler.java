package com.pushwoosh.inapp;

import com.pushwoosh.exception.MergeUserException;
import com.pushwoosh.function.Callback;
import com.pushwoosh.internal.network.NetworkException;

/**
 * Hands the reply to a user merge to the InAppManager.
 */
final class MergeUserResultHandler {

    static Callback<Void, NetworkException> create(Callback<Void, MergeUserException> callback) {
        // Adapts the network result to the caller's MergeUserException callback through
        // InAppManager.handleMergeResult.
        return result -> InAppManager.handleMergeResult(callback, result);
    }
}
