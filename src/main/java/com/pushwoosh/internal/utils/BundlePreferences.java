/*
 * Turns a Bundle into Base64 text so it fits in a string preference, and back. A missing or
 * unreadable value reads as an empty Bundle, never null.
 */
package com.pushwoosh.internal.utils;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcel;
import android.util.Base64;

/**
 * Keeps a Bundle in preferences, as its parcel in Base64.
 */
public class BundlePreferences {

    public static void putBundle(SharedPreferences.Editor editor, String key, Bundle bundle) {
        Parcel parcel = Parcel.obtain();
        try {
            bundle.writeToParcel(parcel, 0);
            // Only puts the value into the editor; the caller must still commit or apply it.
            editor.putString(key, Base64.encodeToString(parcel.marshall(), Base64.NO_WRAP));
        } finally {
            // Returns the parcel to the system pool on both the success and the failure path.
            parcel.recycle();
        }
    }

    /**
     * @return the Bundle stored under the key, or an empty one
     */
    public static Bundle getBundle(SharedPreferences preferences, String key) {
        String stored = preferences.getString(key, null);
        if (stored == null) {
            return new Bundle();
        }
        Parcel parcel = Parcel.obtain();
        try {
            byte[] bytes = Base64.decode(stored, Base64.NO_WRAP);
            parcel.unmarshall(bytes, 0, bytes.length);
            // unmarshall leaves the position at the end of the data, so it is reset to 0 before
            // the bundle is read from the start.
            parcel.setDataPosition(0);
            // The class loader lets Parcelable values of this SDK's classes be recreated.
            Bundle bundle = parcel.readBundle(BundlePreferences.class.getClassLoader());
            return bundle == null ? new Bundle() : bundle;
        } catch (RuntimeException e) {
            PWLog.exception(e);
            return new Bundle();
        } finally {
            parcel.recycle();
        }
    }
}
