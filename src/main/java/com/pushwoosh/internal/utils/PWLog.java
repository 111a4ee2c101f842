/*
 * Writes through android.util.Log under one fixed tag, with the caller's tag in brackets before
 * the message. noise maps to verbose and the rest to their named levels. For example, warn("X",
 * "y") logs "[X] y" at warn level.
 */
package com.pushwoosh.internal.utils;

import android.util.Log;

/**
 * The push SDK's log, under the tag "Pushwoosh" with the caller's tag in front of each message.
 */
public class PWLog {
    private static final String TAG = "Pushwoosh";

    public static void noise(String tag, String message) {
        Log.v(TAG, "[" + tag + "] " + message);
    }

    public static void debug(String tag, String message) {
        Log.d(TAG, "[" + tag + "] " + message);
    }

    public static void info(String tag, String message) {
        Log.i(TAG, "[" + tag + "] " + message);
    }

    public static void warn(String tag, String message) {
        Log.w(TAG, "[" + tag + "] " + message);
    }

    public static void warn(String tag, String message, Throwable e) {
        Log.w(TAG, "[" + tag + "] " + message, e);
    }

    public static void error(String tag, String message) {
        Log.e(TAG, "[" + tag + "] " + message);
    }

    public static void exception(Throwable e) {
        // Logs at error level, using the throwable's own message as the text and attaching its
        // stack trace.
        Log.e(TAG, e.getMessage(), e);
    }
}
