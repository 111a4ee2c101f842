/*
 * sendRequest queues work on a single thread, so requests go out one at a time in the order they
 * are sent, and calls sendRequestSync, which adds the device's hwid, posts and turns every outcome
 * into a Result. post reads the base URL from the request preferences on each call. Only an
 * IOException, a failure to reach the service, stores the request; a non-2xx status, a status_code
 * other than 200 or bad JSON gives a NetworkException result without storing it.
 */
package com.pushwoosh.internal.network;

import com.pushwoosh.SdkCore;
import com.pushwoosh.function.Callback;
import com.pushwoosh.function.Result;
import com.pushwoosh.internal.utils.PWLog;
import com.pushwoosh.localpush.RequestStoreProvider;
import com.pushwoosh.preferences.PreferenceManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts requests to the push service: {"request": {params, "hwid"}} to its base URL plus the
 * method, answered by {"status_code", "status_message", "response"}. A request that can't reach the
 * service is kept in the request store to be sent again.
 */
public class RequestManager {
    private static final String TAG = "RequestManager";

    private final ExecutorService queue = Executors.newSingleThreadExecutor();

    /**
     * Sends on the manager's own thread; the callback runs there too.
     */
    public <T> void sendRequest(final PushRequest<T> request, final Callback<T, NetworkException> callback) {
        queue.execute(() -> {
            Result<T, NetworkException> result = sendRequestSync(request);
            if (callback != null) {
                callback.process(result);
            }
        });
    }

    public <T> Result<T, NetworkException> sendRequestSync(PushRequest<T> request) {
        try {
            JSONObject params = request.getParams();
            // The hwid is put after buildParams, so it replaces any hwid a request set itself, as
            // PostEventRequest does.
            params.put("hwid", SdkCore.getInstance().getHwidManager().getHwid());
            JSONObject reply = post(request.getMethod(), new JSONObject().put("request", params));
            // optInt gives 0 when status_code is missing, so a reply without it counts as a
            // failure.
            if (reply.optInt("status_code") != 200) {
                return Result.fromException(new NetworkException(reply.optString("status_message")));
            }
            // optJSONObject gives null when response is absent, and parseResponse must accept
            // that.
            return Result.fromData(request.parseResponse(reply.optJSONObject("response")));
        } catch (IOException e) {
            PWLog.warn(TAG, "Push service unreachable, " + request.getMethod() + " kept for later", e);
            keep(request);
            // The result uses ServiceUnreachableException for this case, so callers can tell an
            // unreachable service from a refused request.
            return Result.fromException(new ServiceUnreachableException(e.getMessage()));
        } catch (JSONException | NetworkException e) {
            // A NetworkException, such as post's non-2xx error, passes through as it is; a
            // JSONException is wrapped with its message.
            return Result.fromException(e instanceof NetworkException
                    ? (NetworkException) e : new NetworkException(e.getMessage()));
        }
    }

    private void keep(PushRequest<?> request) {
        // A stored request that fails again is already in the store.
        if (!(request instanceof StoredRequest)) {
            try {
                RequestStoreProvider.getRequestStore().add(request);
            } catch (JSONException e) {
                PWLog.exception(e);
            }
        }
    }

    private JSONObject post(String method, JSONObject body) throws IOException, JSONException, NetworkException {
        URL url = new URL(PreferenceManager.getRequestPrefs().baseUrl().get() + method);
        PWLog.debug(TAG, "Posting " + body + " to " + url);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            // Ten seconds each to connect and to read; a silent server fails after 10000 ms with a
            // SocketTimeoutException, which is an IOException and so stores the request.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            int status = connection.getResponseCode();
            // Any 2xx passes, since 204 / 100 is 2; 301 gives 3 and 404 gives 4, and both become
            // errors that are not stored.
            if (status / 100 != 2) {
                throw new NetworkException("HTTP " + status + " from " + method);
            }
            try (InputStream in = connection.getInputStream()) {
                ByteArrayOutputStream reply = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    reply.write(buffer, 0, n);
                }
                // The whole body is buffered and decoded as UTF-8 before parsing; a body that
                // isn't a JSON object throws JSONException.
                return new JSONObject(new String(reply.toByteArray(), StandardCharsets.UTF_8));
            }
        } finally {
            connection.disconnect();
        }
    }
}
