/*
 * Started service that, on a new thread for each start command, sends getInApps synchronously and
 * hands the resources to ResourceLoader, or logs the failure.
 */
package com.pushwoosh.inapp;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.pushwoosh.function.Result;
import com.pushwoosh.internal.network.NetworkException;
import com.pushwoosh.internal.network.NetworkModule;
import com.pushwoosh.internal.utils.PWLog;

import java.util.List;

/**
 * Fetches the list of the app's in-app resources from the push service and loads them, off the main
 * thread, then stops.
 */
public class InAppRetrieverService extends Service {

    public static void start(Context context) {
        context.startService(new Intent(context, InAppRetrieverService.class));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        // The request blocks on the network, so it runs on a plain thread instead of the main
        // thread that calls onStartCommand.
        new Thread(() -> {
            Result<List<RichMediaResource>, NetworkException> result =
                    NetworkModule.getRequestManager().sendRequestSync(new GetInAppsRequest());
            if (result.isSuccess()) {
                ResourceLoader.load(getApplicationContext(), result.getData());
            } else {
                PWLog.warn("InAppRetrieverService", "Failed to retrieve in-apps", result.getException());
            }
            // Stops with this command's startId, so a later start that is still running keeps the
            // service alive.
            stopSelf(startId);
        }).start();
        // If the process is killed, the system does not restart the service for this command.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
