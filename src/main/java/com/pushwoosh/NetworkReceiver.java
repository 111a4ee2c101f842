/*
 * Responds to connectivity broadcasts by resending every request kept in the shared request store
 * once a network is connected. Each stored request goes to the request manager with its own resend
 * callback built from the store and that request, and onResent holds the rule for whether a resent
 * request leaves the store.
 */
package com.pushwoosh;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.pushwoosh.function.Result;
import com.pushwoosh.internal.network.NetworkModule;
import com.pushwoosh.internal.network.RequestStore;
import com.pushwoosh.internal.network.ServiceUnreachableException;
import com.pushwoosh.internal.network.StoredRequest;
import com.pushwoosh.localpush.RequestStoreProvider;

import java.util.List;

public class NetworkReceiver extends BroadcastReceiver {
    /**
     * After a stored request is resent, a failure whose exception is a
     * ServiceUnreachableException skips requestStore.remove. A success or any other failure
     * reaches it.
     */
    static void onResent(RequestStore requestStore, StoredRequest request, Result result) {
        // close is true only for a failure caused by an unreachable service, so only that request
        // stays stored and is sent again on a later connectivity broadcast.
        boolean close = !result.isSuccess() && result.getException() instanceof ServiceUnreachableException;
        if (close) {
            return;
        }
        requestStore.remove(request.getKey());
    }

    @Override
    @SuppressLint({"UnsafeProtectedBroadcastReceiver"})
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return;
        }

        NetworkInfo ni = cm.getActiveNetworkInfo();

        // A missing active network and one that is present but not connected are both treated as
        // offline, and nothing is sent.
        boolean networkAvailable = ni != null && ni.isConnected();
        if (networkAvailable) {
            RequestStore requestStore = RequestStoreProvider.getRequestStore();
            List<StoredRequest> requests = requestStore.getAll();
            if (requests.isEmpty()) {
                return;
            }
            for (StoredRequest request : requests) {
                NetworkModule.getRequestManager().sendRequest(request, ResendCallback.create(requestStore, request));
            }
        }
    }
}
