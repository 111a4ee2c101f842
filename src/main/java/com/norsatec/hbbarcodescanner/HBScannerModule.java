/*
 * Exposes the scanner to JavaScript as HBBarcodeInteractor: it starts and stops the camera,
 * toggles the torch and reports state, delegating each to the shared HBScannerViewModule and
 * emitting cameraStatusChanged with camera and flash flags after changes. Lifecycle is tied in
 * through lifecycleCameraStatus: pausing stops the camera and blocks startCamera until the host
 * resumes, when an onHostResume12345 event tells JavaScript it may start the camera again.
 */
package com.norsatec.hbbarcodescanner;

import android.Manifest;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.norsatec.hbbarcodescanner.externalLibs.PermissionsModule;

public class HBScannerModule extends ReactContextBaseJavaModule implements LifecycleEventListener, CameraStatusListener {

    private HBScannerViewModule viewModule;
    /**
     * True from a pause, or a destroy while the camera runs, until the next resume; while true,
     * startCamera does nothing.
     */
    private boolean lifecycleCameraStatus = false;
    private static final int REQUEST_CAMERA_PERMISSION = 200;
    private static final String TAG = "HBScannerModule";
    public static final String MODULENAME = "HBBarcodeInteractor";

    public HBScannerModule(ReactApplicationContext reactContext, HBScannerViewModule viewModule) {
        super(reactContext);

        this.viewModule = viewModule;
        this.viewModule.setLifecycleEventListener(this);
        this.viewModule.setCameraStatusListener(this, getReactApplicationContext());

    }



    @Override
    public void onHostResume() {
        // Only a resume that follows a pause or destroy clears the flag and notifies JavaScript;
        // the camera itself is not restarted here.
        if(lifecycleCameraStatus) {
            lifecycleCameraStatus = false;
            WritableMap params = Arguments.createMap();
            getReactApplicationContext()
                    .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit(DeviceEventListenerNames.ONHOSTRESUME, params);
            Log.d(TAG,"onHostResume start Cam");
        }
    }

    @Override
    public void onHostPause() {
        // Set even when the camera was not running, so every resume after a pause emits the event.
        lifecycleCameraStatus = true;
        stopCamera();
        Log.d(TAG,"onHostPause");
    }

    @Override
    public void onHostDestroy() {
        if (viewModule.isCameraStarted()) {
            lifecycleCameraStatus = true;
            stopCamera();
            Log.d(TAG,"onHostDestroy");
        }
    }



    @ReactMethod
    public void startCamera() {

        // Calls arriving between pause and resume are ignored, so the camera cannot be reopened
        // while the host is in the background.
        if (lifecycleCameraStatus == true){
            return;
        }

        // Returns at once when the camera already runs or no activity is attached; with the
        // permission granted it starts directly, otherwise control falls through to the permission
        // request below.
        if (!viewModule.isCameraStarted() && getCurrentActivity() != null) {
            if (ActivityCompat.checkSelfPermission(getCurrentActivity(), Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED ) {

                viewModule.startCamera();
                sendCameraStatus(getReactApplicationContext());
                return;
            }
        } else {
            return;
        }


            PermissionsModule permsModule = new PermissionsModule(getReactApplicationContext());
            permsModule.requestPermission(Manifest.permission.CAMERA, new Callback() {
                @Override
                public void invoke(Object... args) {
                    // The callback's second argument is read as the grant result, and the camera
                    // starts only when it is true.
                    Boolean granted = (Boolean)args[1];
                    if ( granted == true){
                        viewModule.startCamera();
                        sendCameraStatus(getReactApplicationContext());
                    }

                }
            }, null);





    }

    @ReactMethod
    public void stopCamera() {

            // Only a running camera is stopped, so no status event is sent when nothing changes.
            if (viewModule.isCameraStarted()) {
                viewModule.stopCamera();
                sendCameraStatus(getReactApplicationContext());
            }


    }

    @ReactMethod
    public void switchFlashLight() {

        if (viewModule.isFlashLightOn()) {
            viewModule.stopFlashLight();
        } else {
            viewModule.startFlashLight();
        }
        // The new status is emitted after either branch of the toggle.
        sendCameraStatus(getReactApplicationContext());
    }


    @ReactMethod
    public void isCameraStarted(Promise promise) {
        WritableMap map = Arguments.createMap();
        map.putBoolean("started", viewModule.isCameraStarted());
        promise.resolve(map);
    }

    @Override
    public void sendCameraStatus(ReactContext reactContext) {
        WritableMap params = Arguments.createMap();
        params.putBoolean("camerastatus", viewModule.isCameraStarted());
        params.putBoolean("flashlighton", viewModule.isFlashLightOn());
        reactContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit(DeviceEventListenerNames.CAMERASTATUSCHANGED, params);
    }

    @Override
    public String getName() {
        return MODULENAME;
    }


}
