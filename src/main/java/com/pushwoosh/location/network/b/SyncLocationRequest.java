/*
 * Wraps a location sync push request as a cancellable request. Its send method blocks on the
 * shared request manager and returns the Result, which holds either no value or a
 * NetworkException.
 */
package com.pushwoosh.location.network.b;

import com.pushwoosh.function.Result;
import com.pushwoosh.internal.network.NetworkException;
import com.pushwoosh.internal.network.NetworkModule;
import com.pushwoosh.location.network.a.SyncLocationPushRequest;

public class SyncLocationRequest implements CancellableRequest<Result<Void, NetworkException>> {
    // Sends the request synchronously
    public Result<Void, NetworkException> send() {
        return NetworkModule.getRequestManager().sendRequestSync(new SyncLocationPushRequest());
    }

    @Override
    public void cancel() {

    }
}
