/*
 * Collects the JavaScript-facing objects for in-app web content, keeps the current user id, and
 * sends user-id, event and user-merge requests through the shared request manager. Objects come
 * from two registries, ready instances and class names instantiated on demand, which
 * getJavascriptObjects merges into one map. handlePostEventResult and handleMergeResult turn
 * network outcomes into the caller's callback types, and the post-event handler factory receives
 * this manager itself.
 */
package com.pushwoosh.inapp;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.pushwoosh.SdkCore;
import com.pushwoosh.exception.MergeUserException;
import com.pushwoosh.exception.PostEventException;
import com.pushwoosh.function.Callback;
import com.pushwoosh.function.Result;
import com.pushwoosh.internal.network.NetworkException;
import com.pushwoosh.internal.network.NetworkModule;
import com.pushwoosh.internal.platform.AndroidPlatformModule;
import com.pushwoosh.internal.utils.PWLog;
import com.pushwoosh.preferences.PreferenceManager;
import com.pushwoosh.preferences.RegistrationPrefs;
import com.pushwoosh.tags.TagsBundle;

import java.util.HashMap;
import java.util.Map;

public class InAppManager {

    /**
     * Fetched once at construction; used to start the retriever service and to open returned URLs.
     */
    private final Context context = AndroidPlatformModule.getApplicationContext();
    private final Map<String, Object> javascriptObjects = new HashMap<>();
    /**
     * Keyed by interface name with the class name as value; the classes are instantiated fresh on
     * every getJavascriptObjects call.
     */
    private final Map<String, String> javascriptClassNames = new HashMap<>();
    private final RegistrationPrefs userIdStorage = PreferenceManager.getRegistrationPrefs();

    /**
     * On success the callback hears first, then a non-empty URL from the server opens in
     * WebActivity; a null or empty URL opens nothing. On failure only the network exception's
     * message is carried into PostEventException, while the full exception is logged.
     */
    final void handlePostEventResult(@Nullable Callback<Void, PostEventException> callback, Result<String, NetworkException> result) {
        if (result.isSuccess()) {
            String url = result.getData();
            if (callback != null) {
                callback.process(Result.<Void, PostEventException>fromData(null));
            }
            if (!TextUtils.isEmpty(url)) {
                WebActivity.openUrl(this.context, url);
            }
        } else {
            if (callback != null) {
                callback.process(Result.<Void, PostEventException>fromException(
                        new PostEventException(result.getException().getMessage())));
            }
            PWLog.warn("PushwooshInApp", result.getException().getMessage(), result.getException());
        }
    }

    /**
     * A null callback drops the result entirely, failures included; a failure keeps only the
     * network exception's message.
     */
    static void handleMergeResult(@Nullable Callback<Void, MergeUserException> callback, Result<Void, NetworkException> result) {
        if (callback != null) {
            Result<Void, MergeUserException> processedResult = result.isSuccess() ?
                    Result.<Void, MergeUserException>fromData(null) :
                    Result.<Void, MergeUserException>fromException(new MergeUserException(result.getException().getMessage()));
            callback.process(processedResult);
        }
    }

    public void startRetriever() {
        InAppRetrieverService.start(context);
    }

    public void addJavascriptObject(@NonNull Object object,
                                    @NonNull String name) {
        javascriptObjects.put(name, object);
    }

    public void removeJavascriptObject(@NonNull String name) {
        javascriptObjects.remove(name);
    }

    public void setUserId(@NonNull String id) {
        // An id equal to the stored one means nothing is stored or sent, so repeating the same id
        // costs no request; a new id is saved before the request goes out.
        if (TextUtils.equals(id, userIdStorage.userId().get())) {
            return;
        }

        userIdStorage.userId().set(id);
        SetUserIdRequest request = new SetUserIdRequest(id);
        NetworkModule.getRequestManager().sendRequest(request, new com.pushwoosh.function.UserIdCallback(request, PreferenceManager.getRequestPrefs()));
    }

    public void postEvent(@NonNull String event,
                          @Nullable TagsBundle attributes,
                          @Nullable final Callback<Void, PostEventException> callback) {
        String hwid = SdkCore.getInstance().getHwidManager().getHwid();
        PostEventRequest request = new PostEventRequest(event, hwid, attributes);
        NetworkModule.getRequestManager().sendRequest(request, PostEventResultHandler.create(this, callback));
    }

    public void addJavascriptClassName(@NonNull String className,
                                       @NonNull String interfaceName) {
        // Note the argument order: the map is keyed by interfaceName, so a second class for the
        // same interface name replaces the first.
        javascriptClassNames.put(interfaceName, className);
    }

    public void mergeUsers(@NonNull String firstUserId,
                           @NonNull String secondUserId,
                           boolean deviceMerge,
                           @Nullable final Callback<Void, MergeUserException> callback) {
        MergeUserRequest request = new MergeUserRequest(firstUserId, secondUserId, deviceMerge);
        NetworkModule.getRequestManager().sendRequest(request, MergeUserResultHandler.create(callback));
    }

    /**
     * Returns a new map each call: registered objects are copied first, then each registered class
     * is created through its no-argument constructor, so a class entry overrides an object
     * registered under the same name. A class that cannot be loaded or constructed is logged and
     * left out while the rest still load.
     */
    Map<String, Object> getJavascriptObjects() {
        Map<String, Object> objects = new HashMap<>();
        objects.putAll(javascriptObjects);
        for (Map.Entry<String, String> entry : javascriptClassNames.entrySet()) {
            String name = entry.getKey();
            String className = entry.getValue();
            try {
                Class<?> objClass = Class.forName(className);
                Object instance = objClass.newInstance();
                if (instance != null) objects.put(name, instance);
            } catch (Exception e) {
                PWLog.warn("PushwooshInApp", "Failed to instantiate javascript interface for " + name, e);
            }
        }

        return objects;
    }
}
