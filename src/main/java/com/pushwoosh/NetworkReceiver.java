package com.pushwoosh;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.pushwoosh.localpush.p;
import com.pushwoosh.function.Result;
import com.pushwoosh.internal.network.NetworkModule;
import com.pushwoosh.internal.network.a;

import java.util.List;

public class NetworkReceiver extends BroadcastReceiver {
    /**
     * After a stored request is resent, a failure whose exception is a b skips requestStore.a. A
     * success or any other failure reaches it.
     */
    static void b(com.pushwoosh.internal.network.g requestStore, a request, Result result) {
        boolean close = !result.isSuccess() && result.getException() instanceof com.pushwoosh.internal.network.b;
        if (close) {
            return;
        }
        requestStore.a(request.a());
    }

    @Override
    @SuppressLint({"UnsafeProtectedBroadcastReceiver"})
    public void onReceive(Context context, Intent intent) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Without the connectivity service nothing is resent.
        if (cm == null) {
            return;
        }

        NetworkInfo ni = cm.getActiveNetworkInfo();

        // Stored requests are resent only when the active network reports connected. Each one gets
        // its own callback bound to the store and the request.
        boolean networkAvailable = ni != null && ni.isConnected();
        if (networkAvailable) {
            com.pushwoosh.internal.network.g requestStore = p.d();
            List<a> requests = requestStore.a();
            if (requests.isEmpty()) {
                return;
            }
            for (a request : requests) {
                NetworkModule.getRequestManager().sendRequest(request, d.a(requestStore, request));
            }
        }
    }
}
