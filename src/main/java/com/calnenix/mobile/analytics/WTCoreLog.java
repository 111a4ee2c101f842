/*
 * Passes SDK log messages to android.util.Log under the tag "WT" at debug, error or info level.
 * Every call first checks the DEBUG config setting, so nothing is logged while it is false.
 */
package com.calnenix.mobile.analytics;

import android.util.Log;

class WTCoreLog {
    private static final String LOG_TAG = "WT";

    protected static void d(String message) {
        // The setting is read on every call, so a change takes effect at the very next log line.
        if ((Boolean) WTCoreConfigSetting.DEBUG.getParsedValue()) {
            Log.d(LOG_TAG, message);
        }
    }

    protected static void d(String message, Throwable e) {
        if ((Boolean) WTCoreConfigSetting.DEBUG.getParsedValue()) {
            Log.d(LOG_TAG, message, e);
        }
    }

    protected static void e(String message) {
        if ((Boolean) WTCoreConfigSetting.DEBUG.getParsedValue()) {
            Log.e(LOG_TAG, message);
        }
    }

    protected static void e(String message, Throwable e) {
        if ((Boolean) WTCoreConfigSetting.DEBUG.getParsedValue()) {
            Log.e(LOG_TAG, message, e);
        }
    }

    protected static void i(String message) {
        if ((Boolean) WTCoreConfigSetting.DEBUG.getParsedValue()) {
            Log.i(LOG_TAG, message);
        }
    }

    protected static void i(String message, Throwable e) {
        if ((Boolean) WTCoreConfigSetting.DEBUG.getParsedValue()) {
            Log.i(LOG_TAG, message, e);
        }
    }
}
