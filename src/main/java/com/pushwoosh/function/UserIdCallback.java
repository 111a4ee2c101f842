/*
 * Callback for a setUserId request that logs an info line with the user id and the base URL on
 * success, or a warning with the exception on failure; it changes no state.
 */
package com.pushwoosh.function;

import com.pushwoosh.inapp.SetUserIdRequest;
import com.pushwoosh.internal.network.NetworkException;
import com.pushwoosh.internal.utils.PWLog;
import com.pushwoosh.preferences.RequestPrefs;

/**
 * Logs whether the push service took the user id.
 */
public class UserIdCallback implements Callback<Void, NetworkException> {
    private final SetUserIdRequest request;
    private final RequestPrefs requestPrefs;

    public UserIdCallback(SetUserIdRequest request, RequestPrefs requestPrefs) {
        this.request = request;
        this.requestPrefs = requestPrefs;
    }

    @Override
    public void process(Result<Void, NetworkException> result) {
        if (result.isSuccess()) {
            // The base URL is read when the result arrives, not when the request was sent.
            PWLog.info("UserIdCallback", "User id " + request.getUserId() + " set at " + requestPrefs.baseUrl().get());
        } else {
            PWLog.warn("UserIdCallback", "Failed to set user id " + request.getUserId(), result.getException());
        }
    }
}
