/*
 * Persists scheduled local notifications and their shown instances in the default
 * SharedPreferences. Each scheduled entry is an id kept in a string set plus a bundle and a
 * trigger time under keys suffixed with that id, so add, remove and getAll must agree on those
 * prefixes. A separate counter hands out request ids, and a list of JSON records links each
 * request id to the notification id and tag it was shown under, so shown entries can be dropped by
 * notification or by request.
 */
package com.pushwoosh.a;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;

import com.pushwoosh.internal.platform.AndroidPlatformModule;
import com.pushwoosh.internal.preference.PreferenceArrayListValue;
import com.pushwoosh.internal.preference.PreferenceIntValue;
import com.pushwoosh.internal.utils.BundlePreferences;
import com.pushwoosh.internal.utils.PWLog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class LocalNotificationStorage {
    private final PreferenceArrayListValue<String> shownNotifications;
    private final SharedPreferences preferences;

    private final PreferenceIntValue requestIdCounter;

    /**
     * Static, so it serializes nextRequestId across every instance, keeping the read and the
     * increment of the counter together.
     */
    private static final Object LOCK = new Object();

    LocalNotificationStorage() {
        preferences = AndroidPlatformModule.getPrefsProvider().provideDefault();
        requestIdCounter = new PreferenceIntValue(preferences, "pushwoosh_local_push_request_id", 0);
        shownNotifications = new PreferenceArrayListValue<>(preferences, "pushwoosh_showed_local_notificaions", 10);
    }

    public void add(int id, Bundle extras, long triggersAt) {
        PWLog.noise("LocalNotificationStorage", "Saved local push: " + extras.toString());
        try {
            // All three writes go through one editor and a single apply, so the id set, the bundle
            // and the trigger time are committed together.
            SharedPreferences.Editor editor = preferences.edit();

            // getIds() returns a copy, so the set from getStringSet is never changed in place, as
            // SharedPreferences requires.
            Set<String> localPushIds = getIds();
            localPushIds.add(String.valueOf(id));

            editor.putStringSet("pushwoosh_local_push_ids", localPushIds);

            // These key prefixes must match the ones read in getAll() and removed in remove(String).
            BundlePreferences.putBundle(editor, "pushwoosh_local_push_bundle_" + id, extras);
            editor.putLong("pushwoosh_local_push_trigger_at_millis_" + id, triggersAt);

            editor.apply();
        } catch (Exception e) {
            PWLog.exception(e);
        }
    }

    @SuppressLint("NewApi")
    private void remove(String id) {
        try {
            SharedPreferences.Editor editor = preferences.edit();

            Set<String> localPushIds = getIds();
            // Removing an id that is absent leaves the set as it was; the keyed entries are
            // removed either way.
            localPushIds.remove(id);

            editor.putStringSet("pushwoosh_local_push_ids", localPushIds);

            editor.remove("pushwoosh_local_push_bundle_" + id);
            editor.remove("pushwoosh_local_push_trigger_at_millis_" + id);

            editor.apply();

        } catch (Exception e) {
            PWLog.exception(e);
        }
    }

    public List<Bundle> getAll() {
        Set<String> localPushIds = getIds();
        List<Bundle> localPushList = new ArrayList<>();

        for (String id : localPushIds) {
            // An id without a stored time reads as 0.
            long triggersAtMillis = preferences.getLong("pushwoosh_local_push_trigger_at_millis_" + id, 0);

            Bundle bundle = BundlePreferences.getBundle(preferences, "pushwoosh_local_push_bundle_" + id);
            // The trigger time is copied into the returned bundle under trigger_at, so callers get
            // it along with the extras.
            bundle.putLong("trigger_at", triggersAtMillis);

            localPushList.add(bundle);
        }

        return localPushList;
    }

    public void remove(int id) {
        PWLog.noise("LocalNotificationStorage", "Removed local push: " + id);

        remove(String.valueOf(id));
    }

    /**
     * Returns the value before the increment: a stored 5 is returned and 6 is saved.
     */
    public int nextRequestId() {
        synchronized (LOCK) {
            int requestId = requestIdCounter.get();
            requestIdCounter.set(requestId + 1);
            return requestId;
        }
    }

    /**
     * Stored as a JSON string because the shown list holds strings; removeShown and
     * removeShownOfRequest parse these same three keys back.
     */
    public void addShown(int requestId, int notificationId, String notificationTag) {
        try {
            JSONObject object = new JSONObject()
                    .put("requestId", requestId)
                    .put("notificationId", notificationId)
                    .put("notificationTag", notificationTag);
            shownNotifications.add(object.toString());
        } catch (JSONException e) {
            PWLog.exception(e);
        }
    }

    public void removeShown(int notificationId, String notificationTag) {
        ArrayList<String> notifications = shownNotifications.get();
        for (String notification : notifications) {
            try {
                JSONObject object = new JSONObject(notification);
                int requestId = object.getInt("notificationId");
                String requestTag = object.getString("notificationTag");

                // TextUtils.equals treats two null tags as equal, so an untagged notification
                // matches a null tag.
                if (requestId == notificationId && TextUtils.equals(notificationTag, requestTag)) {
                    shownNotifications.remove(notification);
                }
            } catch (JSONException e) {
                PWLog.exception(e);
            }
        }
    }

    @SuppressLint("NewApi")
    public Set<String> getIds() {
        // An absent key yields an empty set rather than null.
        return new HashSet<>(preferences.getStringSet("pushwoosh_local_push_ids", new HashSet<String>()));
    }

    // Drops the shown entries of the given request; the result is always null
    public JSONObject removeShownOfRequest(int requestId) {
        ArrayList<String> notifications = shownNotifications.get();
        for (String notification : notifications) {
            try {
                JSONObject object = new JSONObject(notification);
                int savedRequestId = object.getInt("requestId");

                // Every entry with this request id is dropped, whatever its notification id or
                // tag.
                if (savedRequestId == requestId) {
                    shownNotifications.remove(notification);
                }
            } catch (JSONException e) {
                PWLog.exception(e);
            }
        }
        return null;
    }
}
