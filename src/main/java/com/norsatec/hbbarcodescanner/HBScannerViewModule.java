/*
 * Exposes a barcode scanner view to React Native and keeps the camera and flash state that its
 * methods and props act on. createViewInstance builds each view and stores the newest one in a
 * field, and startCamera, stopCamera and the flash methods all drive that stored view. The
 * listeners must be set from outside before use: the lifecycle listener is registered when a view
 * is created, and the camera status listener is called after every flashLight prop change.
 */
package com.norsatec.hbbarcodescanner;

import android.util.Log;

import com.facebook.react.bridge.LifecycleEventListener;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.ViewGroupManager;
import com.facebook.react.uimanager.annotations.ReactProp;

import javax.annotation.Nullable;

public class HBScannerViewModule extends ViewGroupManager<HBScannerView> {
    public static final String MODULENAME = "HBBarcodeScanner";
    public static final String TAG = "HBBarcodeScanner";

    /**
     * The most recently created view, and the target of every start, stop and flash call; it is
     * unset until createViewInstance has run.
     */
    private HBScannerView view;
    private ReactContext context;

    private boolean cameraStarted = false;
    private boolean flashLightOn = false;

    private CameraStatusListener cameraStatusListener;
    private LifecycleEventListener lifecycleEventListener;

    public HBScannerViewModule() {
        super();
    }

    public void setCameraStatusListener(CameraStatusListener cameraStatusListener, ReactContext reactContext) {
        this.cameraStatusListener = cameraStatusListener;
        this.context = reactContext;
    }

    public CameraStatusListener getCameraStatusListener() {
        return this.cameraStatusListener;
    }

    public void setLifecycleEventListener(LifecycleEventListener lifecycleEventListener) {
        this.lifecycleEventListener = lifecycleEventListener;
    }

    public LifecycleEventListener getLifecycleEventListener() {
        return this.lifecycleEventListener;
    }

    @Override
    protected HBScannerView createViewInstance(ThemedReactContext reactContext) {
        reactContext.addLifecycleEventListener(getLifecycleEventListener());
        Log.d(TAG, "in createViewInstance");
        view = new HBScannerView(reactContext);
        return view;
    }

    @Override
    public String getName() {
        return MODULENAME;
    }

    public void startFlashLight() {
        view.flashLightOn();
        flashLightOn = true;
    }

    public void stopFlashLight() {
        view.flashLightOff();
        flashLightOn = false;
    }

    /**
     * Guarded by cameraStarted, so a second call while running does nothing. flashLightOn is kept
     * across stopCamera, so a flash turned on earlier is turned back on after the view restarts.
     */
    public void startCamera() {
        if(!cameraStarted) {
            cameraStarted = true;
            view.start();

            if (flashLightOn) {
                view.flashLightOn();
            }
        }
    }

    public void stopCamera() {
        if (cameraStarted) {
            cameraStarted = false;
            view.stop();
        }
    }

    public boolean isCameraStarted() {
        return cameraStarted;
    }

    public boolean isFlashLightOn() {
        return flashLightOn;
    }

    @ReactProp(name = "formats")
    public void setAllowFormats(HBScannerView view, @Nullable ReadableArray formats) {
        int flags = 0;

        // A removed prop arrives as null and, like an empty array, gives 0.
        for (int index = 0; formats != null && index < formats.size(); index++) {
            String format = formats.getString(index);

            // Keys are ORed together, so repeating a format name leaves the mask unchanged.
            flags |= BarcodeFormatHelper.getBarCodeKey(format);
        }

        view.setFormats(flags);
    }

    @ReactProp(name = "flashLight")
    public void setFlashLight(HBScannerView view, boolean flashLight) {
        // Drives the stored view rather than the view argument, then reports the new state through
        // the status listener, which needs setCameraStatusListener to have been called first.
        if (flashLight) {
            this.startFlashLight();
        } else {
            this.stopFlashLight();
        }

        getCameraStatusListener().sendCameraStatus(this.context);
    }
}
