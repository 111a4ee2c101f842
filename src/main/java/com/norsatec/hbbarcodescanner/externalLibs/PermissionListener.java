/*
 * Callback that receives the outcome of a permission request by request code.
 */
package com.norsatec.hbbarcodescanner.externalLibs;

public interface PermissionListener {
    public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
}
