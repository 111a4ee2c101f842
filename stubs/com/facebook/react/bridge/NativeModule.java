/*
 * Stand-in for React Native's Android library (the bridge cannot run on the JVM): only the members
 * this app calls, plus the host's part that builds the React context from the app's packages.
 */
package com.facebook.react.bridge;

public interface NativeModule {
    String getName();
}
