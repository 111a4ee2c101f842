/*
 * A GoogleApiClient that reports itself connected without connecting anything. enqueue and execute
 * only record each API method call and hand it back unresolved. A test then settles the newest
 * call with answerLast, and the result reaches its callback through the main looper returned by
 * getLooper. Connection queries report success or a connected API, connection and listener methods
 * do nothing, and clearDefaultAccountAndReconnect throws.
 */
package com.pushwoosh.location.tracker;

import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.BaseImplementation;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Google's client as if Play services had connected it: the API calls made through it are kept for
 * the test to answer, as the service would.
 */
class ConnectedApiClient extends GoogleApiClient {
    /**
     * Calls in arrival order; enqueue and execute both append here, so answerLast always settles
     * the newest one.
     */
    final List<BaseImplementation.ApiMethodImpl<?, ?>> calls = new ArrayList<>();

    /** Answers the last call with the result, delivered on the main looper. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    void answerLast(Result result) {
        ((BaseImplementation.ApiMethodImpl) calls.get(calls.size() - 1)).setResult(result);
    }

    /**
     * Returning the call itself, still unresolved, lets the caller attach a result callback that
     * fires once answerLast sets the result.
     */
    @Override
    public <A extends Api.AnyClient, R extends Result, T extends BaseImplementation.ApiMethodImpl<R, A>> T enqueue(T call) {
        calls.add(call);
        return call;
    }

    @Override
    public <A extends Api.AnyClient, T extends BaseImplementation.ApiMethodImpl<? extends Result, A>> T execute(T call) {
        calls.add(call);
        return call;
    }

    /**
     * Results are delivered on the main looper, so a test idles it after answerLast to run the
     * callback.
     */
    @Override
    public Looper getLooper() {
        return Looper.getMainLooper();
    }

    /**
     * Reporting connected lets code under test issue API calls at once instead of waiting for a
     * connection.
     */
    @Override
    public boolean isConnected() {
        return true;
    }

    @Override
    public boolean isConnecting() {
        return false;
    }

    @Override
    public ConnectionResult blockingConnect() {
        return ConnectionResult.RESULT_SUCCESS;
    }

    @Override
    public ConnectionResult blockingConnect(long timeout, TimeUnit unit) {
        return ConnectionResult.RESULT_SUCCESS;
    }

    @Override
    public ConnectionResult getConnectionResult(Api<?> api) {
        return ConnectionResult.RESULT_SUCCESS;
    }

    @Override
    public PendingResult<Status> clearDefaultAccountAndReconnect() {
        throw new UnsupportedOperationException();
    }

    /**
     * These lifecycle and listener methods are no-ops, because the client counts as connected from
     * the start.
     */
    @Override
    public void connect() {
    }

    @Override
    public void disconnect() {
    }

    @Override
    public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) {
    }

    @Override
    public void reconnect() {
    }

    @Override
    public void registerConnectionCallbacks(ConnectionCallbacks callbacks) {
    }

    @Override
    public void registerConnectionFailedListener(OnConnectionFailedListener listener) {
    }

    @Override
    public void stopAutoManage(androidx.fragment.app.FragmentActivity activity) {
    }

    @Override
    public void unregisterConnectionCallbacks(ConnectionCallbacks callbacks) {
    }

    @Override
    public void unregisterConnectionFailedListener(OnConnectionFailedListener listener) {
    }

    @Override
    public boolean hasConnectedApi(Api<?> api) {
        return true;
    }

    /**
     * No callbacks or listeners are ever kept, so both registration checks report false.
     */
    @Override
    public boolean isConnectionCallbacksRegistered(ConnectionCallbacks callbacks) {
        return false;
    }

    @Override
    public boolean isConnectionFailedListenerRegistered(OnConnectionFailedListener listener) {
        return false;
    }
}
