/*
 * Keeps requests on disk so they can be sent again later. add writes each one as a JSON of its
 * method and params, under "request_" plus a number from a stored counter. getAll reads them back
 * ordered by that number, and remove deletes one by the key a StoredRequest carries. All three use
 * one SharedPreferences and lock on this object, so an add cannot interleave with a read or a
 * remove.
 */
package com.pushwoosh.internal.network;

import android.content.SharedPreferences;

import com.pushwoosh.internal.utils.PWLog;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The requests waiting to be sent again, kept in preferences under increasing keys.
 */
public class RequestStore {
    private static final String NEXT_KEY = "next_key";
    private static final String REQUEST_PREFIX = "request_";

    private final SharedPreferences prefs;

    public RequestStore(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    synchronized StoredRequest add(PushRequest<?> request) throws JSONException {
        // The counter starts at 1 and is raised in the same commit that stores the request. Under
        // the lock, no two adds can get the same key.
        long key = prefs.getLong(NEXT_KEY, 1);
        JSONObject stored = new JSONObject()
                .put("method", request.getMethod())
                .put("params", request.getParams());
        // commit writes synchronously, so the request is on disk before add returns.
        prefs.edit().putLong(NEXT_KEY, key + 1).putString(REQUEST_PREFIX + key, stored.toString()).commit();
        return new StoredRequest(key, request.getMethod(), request.getParams());
    }

    /**
     * @return the stored requests, oldest first
     */
    public synchronized List<StoredRequest> getAll() {
        // The map sorts by the numeric key, so "request_10" comes after "request_9", which plain
        // string order would reverse.
        Map<Long, StoredRequest> requests = new TreeMap<>();
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            if (entry.getKey().startsWith(REQUEST_PREFIX)) {
                try {
                    long key = Long.parseLong(entry.getKey().substring(REQUEST_PREFIX.length()));
                    JSONObject stored = new JSONObject((String) entry.getValue());
                    requests.put(key, new StoredRequest(key, stored.getString("method"), stored.getJSONObject("params")));
                } catch (JSONException | NumberFormatException e) {
                    PWLog.exception(e);
                }
            }
        }
        return new ArrayList<>(requests.values());
    }

    /**
     * Removes the request stored under the key.
     */
    public synchronized void remove(long key) {
        prefs.edit().remove(REQUEST_PREFIX + key).commit();
    }
}
