/*
 * Callback contract for emitting the current camera status to a React context.
 */
package com.norsatec.hbbarcodescanner;

import com.facebook.react.bridge.ReactContext;

public interface CameraStatusListener {

     void sendCameraStatus(ReactContext context);

}
