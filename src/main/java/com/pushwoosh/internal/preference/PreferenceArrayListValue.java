package com.pushwoosh.internal.preference;

import android.content.SharedPreferences;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * A list kept in preferences under a key as a JSON array, holding at most maxSize entries: adding to
 * a full list drops the oldest.
 */
public class PreferenceArrayListValue<T> {
    private final SharedPreferences preferences;
    private final String key;
    private final int maxSize;

    /**
     * A maxSize of 0 leaves the list empty after every add.
     */
    public PreferenceArrayListValue(SharedPreferences preferences, String key, int maxSize) {
        this.preferences = preferences;
        this.key = key;
        this.maxSize = maxSize;
    }

    /**
     * @return a copy, which callers may change while they walk it
     */
    @SuppressWarnings("unchecked")
    public synchronized ArrayList<T> get() {
        // Parsed again from preferences on each call.
        ArrayList<T> values = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(preferences.getString(key, "[]"));
            for (int i = 0; i < array.length(); i++) {
                // The cast is unchecked, so elements come back as whatever JSON type was stored.
                values.add((T) array.get(i));
            }
        } catch (JSONException e) {
            // An unreadable list counts as empty.
        }
        return values;
    }

    /**
     * Synchronized so that concurrent add and remove calls on this instance don't lose each
     * other's changes.
     */
    public synchronized void add(T value) {
        ArrayList<T> values = get();
        values.add(value);
        // With maxSize 3, adding d to [a, b, c] gives [b, c, d].
        while (values.size() > maxSize) {
            values.remove(0);
        }
        save(values);
    }

    public synchronized void remove(T value) {
        ArrayList<T> values = get();
        // Removes only the first equal entry; an absent value leaves the list unchanged.
        values.remove(value);
        save(values);
    }

    private void save(ArrayList<T> values) {
        // apply writes to disk later, but the next get already sees the new list.
        preferences.edit().putString(key, new JSONArray(values).toString()).apply();
    }
}
