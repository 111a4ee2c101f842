package com.pushwoosh.location.network.request;

import com.pushwoosh.location.network.b.CancellableRequest;

/**
 * The handle of a request that has already finished: nothing is left to cancel.
 */
public class FinishedRequest<T> implements CancellableRequest<T> {
    /**
     * Returned when cached geozones answer without any network request.
     */
    @Override
    public void cancel() {
    }
}
