/*
 * Bridges Android runtime permissions to JavaScript under the name AndroidPermissions, going
 * through the current Activity, which must implement PermissionAwareActivity. Checks answer at
 * once through the success callback with the permission name and a boolean. A request that is not
 * already granted gets the next request code, its callback is parked in mCallbacks under that
 * code, and the module passes itself as listener so onRequestPermissionsResult can look the
 * callback up, fire it and drop it.
 */
package com.norsatec.hbbarcodescanner.externalLibs;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.SparseArray;

import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;

public class PermissionsModule extends ReactContextBaseJavaModule implements PermissionListener {
    /**
     * Next request code to hand out; it grows by one per pending request, so requests made before
     * earlier ones finish still get distinct keys in mCallbacks.
     */
    private int mRequestCode = 0;
    private final SparseArray<Callback> mCallbacks = new SparseArray<>();

    public PermissionsModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return "AndroidPermissions";
    }

    @ReactMethod
    public void checkPermission(final String permission, final Callback callback, final Callback errorCallback) {
        PermissionAwareActivity activity = getPermissionAwareActivity();

        // Before Android 6.0 (M) permissions are granted at install, so a plain check by process
        // id and user id is the whole answer.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            int result = activity.checkPermission(permission, android.os.Process.myPid(), android.os.Process.myUid());
            callback.invoke(permission, result == PackageManager.PERMISSION_GRANTED);
        } else {
            callback.invoke(permission,
                    activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED);
        }
    }

    @ReactMethod
    public void shouldShowRequestPermissionRationale(final String permission, final Callback callback, final Callback errorCallback) {
        // Before M there is no runtime prompt, so the answer here is always false.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            callback.invoke(permission, false);
        } else {
            PermissionAwareActivity activity = getPermissionAwareActivity();
            callback.invoke(permission, activity.shouldShowRequestPermissionRationale(permission));
        }
    }

    @ReactMethod
    public void requestPermission(final String permission, final Callback successCallback, final Callback errorCallback) {

        PermissionAwareActivity activity = getPermissionAwareActivity();

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            int result = activity.checkPermission(permission, android.os.Process.myPid(), android.os.Process.myUid());
            successCallback.invoke(permission, result == PackageManager.PERMISSION_GRANTED);
        } else if (activity.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
            successCallback.invoke(permission, true);
        } else {
            // The wrapper turns the raw int grant result into a boolean for JavaScript; equals
            // works because the int arrives boxed as an Integer.
            mCallbacks.put(mRequestCode, new Callback() {
                @Override
                public void invoke(Object... args) {
                    successCallback.invoke(permission, args[0].equals(PackageManager.PERMISSION_GRANTED));
                }
            });

            activity.requestPermissions(new String[]{permission}, mRequestCode, this);
            // Incremented only after the request is sent, so the key stored above and the code
            // passed to requestPermissions are the same.
            mRequestCode++;
        }
    }

    @Override
    public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first grant result is read, because each request carries exactly one
        // permission. An interrupted request comes back empty and counts as denied.
        mCallbacks.get(requestCode).invoke(grantResults.length > 0 ? grantResults[0] : PackageManager.PERMISSION_DENIED);
        mCallbacks.remove(requestCode);
        // Reports true once no request is left waiting for a result.
        return mCallbacks.size() == 0;
    }

    /**
     * Fails with IllegalStateException when there is no current Activity or it does not implement
     * the interface, so every caller gets a non-null activity it can use directly.
     */
    private PermissionAwareActivity getPermissionAwareActivity() {
        Activity activity = getCurrentActivity();
        if (activity == null) {
            throw new IllegalStateException(
                    "Tried to use permissions API while not attached to an " + "Activity.");
        } else if (!(activity instanceof PermissionAwareActivity)) {
            throw new IllegalStateException(
                    "Tried to use permissions API but the host Activity doesn't"
                            + " implement PermissionAwareActivity.");
        }
        return (PermissionAwareActivity) activity;
    }
}
