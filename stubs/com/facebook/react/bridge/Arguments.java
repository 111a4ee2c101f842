/*
 * Stand-in for React Native's Android library (the bridge cannot run on the JVM): only the members
 * this app calls, plus the host's part that builds the React context from the app's packages.
 */
package com.facebook.react.bridge;

import java.util.HashMap;

public class Arguments {

    public static WritableMap createMap() {
        return new WritableMap() {
            // A HashMap here, not React Native's native map.
            private final HashMap<String, Object> mValues = new HashMap<>();

            @Override
            public void putBoolean(String key, boolean value) {
                mValues.put(key, value);
            }

            @Override
            public void putString(String key, String value) {
                mValues.put(key, value);
            }

            @Override
            public HashMap<String, Object> toHashMap() {
                return new HashMap<>(mValues);
            }
        };
    }
}
