/*
 * Contract a host Activity implements so permissions can be checked and requested through it, with
 * a result listener.
 */
package com.norsatec.hbbarcodescanner.externalLibs;

public interface PermissionAwareActivity {
    public int checkPermission(String permission, int pid, int uid);

    public int checkSelfPermission(String permission);

    public void requestPermissions(String[] permissions, int requestCode, PermissionListener listener);

    public boolean shouldShowRequestPermissionRationale(String permission);
}
