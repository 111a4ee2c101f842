/*
 * React Native host activity that names the JavaScript root component and lets native code, such
 * as the barcode scanner, ask for runtime permissions and receive the result through one stored
 * listener.
 */
package com.dalnodor;

import com.facebook.react.ReactActivity;
import com.norsatec.hbbarcodescanner.externalLibs.PermissionAwareActivity;
import com.norsatec.hbbarcodescanner.externalLibs.PermissionListener;

public class MainActivity extends ReactActivity implements PermissionAwareActivity {

  private PermissionListener mPermissionListener;

  /**
   * Returns the name of the main component registered from JavaScript.
   * This is used to schedule rendering of the component.
   */
  @Override
  protected String getMainComponentName() {
    return "DALNODOR";
  }

  @Override
  public void requestPermissions(String[] permissions, int requestCode, PermissionListener listener) {
    // Only one listener is kept, so a later request replaces an earlier one before its result
    // arrives.
    mPermissionListener = listener;
    requestPermissions(permissions, requestCode);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // The listener is dropped only when it reports the result as handled.
    if (mPermissionListener != null
        && mPermissionListener.onRequestPermissionsResult(requestCode, permissions, grantResults)) {
      mPermissionListener = null;
    }
  }
}
