/*
 * Stores string key/value pairs in a private SharedPreferences file named by boxName, and commits
 * each write at once. An empty string counts as absent: contains returns false and get returns
 * null, while getOrElse returns it as stored.
 */
package com.calnenix.mobile.analytics;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

class WTCoreKvpStore {

    private SharedPreferences _settings;

    protected WTCoreKvpStore(String boxName, Context ctx) {
        // MODE_PRIVATE keeps the file readable only by this app.
        _settings = ctx.getSharedPreferences(boxName, Context.MODE_PRIVATE);
    }

    protected void set(String key, String value) {
        SharedPreferences.Editor editor = _settings.edit();
        editor.putString(key, value);
        // commit writes synchronously, so the value is on disk when set returns.
        editor.commit();
    }

    protected boolean contains(String key) {
        String value = _settings.getString(key, "");
        return !value.equals("");
    }

    protected String get(String key) {
        String value = _settings.getString(key, "");
        return (value.equals("")) ? null : value;
    }

    protected String getOrElse(String key, String elseValue) {
        // elseValue is returned only when the key is missing, not when it holds "".
        return _settings.getString(key, elseValue);
    }

    protected Map<String, String> getAll() {
        Map<String, String> values = new HashMap<String, String>();

        Map<String, ?> entries = _settings.getAll();
        Set<?> keys = entries.entrySet();
        Iterator<?> iter = keys.iterator();
        while (iter.hasNext()) {
            Map.Entry pair = (Map.Entry<?, ?>) iter.next();
            // String.valueOf also turns non-string preference values into text, e.g. the Integer 5
            // becomes "5".
            values.put((String) pair.getKey(), String.valueOf(pair.getValue()));
        }

        return values;
    }

    protected void delete() {
        SharedPreferences.Editor editor = _settings.edit();
        // Clears every key in this box.
        editor.clear().commit();
    }
}
