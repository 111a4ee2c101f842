/*
 * Stand-in for React Native's Android library (the bridge cannot run on the JVM): only the members
 * this app calls, plus the host's part that builds the React context from the app's packages.
 */
package com.facebook.react.bridge;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class JavaOnlyArray implements ReadableArray {
    private final List<Object> mValues;

    private JavaOnlyArray(Object... values) {
        mValues = new ArrayList<>(Arrays.asList(values));
    }

    public static JavaOnlyArray of(Object... values) {
        return new JavaOnlyArray(values);
    }

    @Override
    public int size() {
        return mValues.size();
    }

    @Override
    public String getString(int index) {
        return (String) mValues.get(index);
    }
}
