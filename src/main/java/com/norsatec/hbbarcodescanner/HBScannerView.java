/*
 * A native camera view that scans barcodes: start builds a Google Vision barcode detector and
 * CameraSource, checks the camera permission, starts the preview and then sets central focus and
 * metering areas and a continuous focus mode. A tap focuses once on the touched spot in auto mode
 * and 1.5 s later restores the continuous settings, torch included. The flags cameraStarted and
 * flashLightOn carry state between these steps, and formats must be set before start to limit the
 * detector to a bitmask of formats.
 */
package com.norsatec.hbbarcodescanner;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import com.facebook.react.bridge.ReactContext;
import com.google.android.gms.vision.CameraSource;
import com.google.android.gms.vision.MultiProcessor;
import com.google.android.gms.vision.barcode.BarcodeDetector;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class HBScannerView extends LinearLayout {
    private Context _context;
    private static final String TAG = "HBScannerView";
    private CameraSource cameraSource = null;
    private CameraSourcePreview preview;
    /**
     * Half side of the default focus square in the camera's -1000..1000 area space; 400 covers the
     * middle 40% of each axis.
     */
    private static final int AREA_PER_1000 = 400;
    private boolean flashLightOn = false;
    private boolean cameraStarted = false;
    /**
     * -1 means no restriction, leaving the detector's default formats.
     */
    private int formats = -1;

    private static final int REQUEST_CAMERA_PERMISSION = 200;




    public HBScannerView(Context context) {
        super(context);
        _context = context;

        LayoutInflater.from(context).inflate(R.layout.activity_my_test, this);
        preview = findViewById(R.id.cameraPreview);


        // Returning true also consumes ACTION_DOWN, which Android needs before it delivers the
        // later ACTION_UP to this listener.
        this.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                onTouchCam(v,event);
                return true;
            }
        });

    }

    public void onTouchCam(View v, MotionEvent event){

        if (event.getAction() != MotionEvent.ACTION_UP) {
            return;
        }


            // get touch coordinates
            float x = event.getX();
            float y = event.getY();


            // get the size of touch area
            float size = event.getTouchMajor();
            float fingersize = event.getTouchMinor();


        // Box centred on the touch, touchMajor wide and touchMinor high; e.g. x=300, y=400, major
        // 40, minor 20 gives Rect(280, 390, 320, 410).
        float boxX = x -size/2;
            float boxY =y -fingersize/2;
            Rect rect = new Rect((int)boxX, (int)boxY, (int)(x+size/2), (int)(y+fingersize/2));

            Camera mCamera = FlashLight.getCamera(cameraSource);
        if (mCamera != null) {
            Camera.Parameters params = mCamera.getParameters();


            // The first parameter set only checks support; a fresh one from getParameters is
            // modified and written back.
            if (params.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                Camera.Parameters mParameters = mCamera.getParameters();

                changeFocusMode(mParameters, Camera.Parameters.FOCUS_MODE_AUTO);
                List<Camera.Area> focusAreas = new ArrayList<Camera.Area>();

                // A single focus area with weight 1, the lowest allowed weight; with only one area
                // the weight has no effect.
                Camera.Area focusArea = new Camera.Area(getFocusArea(rect), 1);
                focusAreas.add(focusArea);
                changeFocusArea(mParameters, focusAreas);


                mCamera.setParameters(mParameters);
                // The result is ignored; the delayed task below restores the focus settings
                // whether or not focusing succeeded.
                mCamera.autoFocus(new Camera.AutoFocusCallback() {
                    @Override
                    public void onAutoFocus(boolean success, Camera camera) {
                    }
                });

                // restore the continuous focus mode after the tap focus had time to settle
                Handler handler = new Handler();
                // new Handler() binds to this thread's looper, the UI thread for touch events, so
                // the task runs there after 1500 ms.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The camera is looked up again because it may have been stopped or
                        // replaced during the delay.
                        if (cameraStarted && FlashLight.getCamera(cameraSource) != null) {
                            Camera mCamera = FlashLight.getCamera(cameraSource);
                            Camera.Parameters params = mCamera.getParameters();
                            Collection<String> modes = params.getSupportedFocusModes();
                            // Continuous modes are preferred, then auto, then macro or EDOF; if
                            // none is supported focusMode stays null.
                            String focusMode = findSettableValue("focus mode",
                                    modes,
                                    Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE,
                                    Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO,
                                    Camera.Parameters.FOCUS_MODE_AUTO);

                            if (focusMode == null) {
                                focusMode = findSettableValue("focus mode",
                                        modes,
                                        Camera.Parameters.FOCUS_MODE_MACRO,
                                        Camera.Parameters.FOCUS_MODE_EDOF);
                            }
                            Camera.Parameters mParameters = mCamera.getParameters();
                            // Reapplies the torch from the recorded flag so that writing this
                            // parameter set leaves the light on.
                            if (flashLightOn) {
                                Log.d(TAG, "start flashlight again");
                                mParameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                            }
                            changeFocusMode(mParameters, focusMode);
                            setFocusArea(mParameters);
                            setMetering(mParameters);
                            mCamera.setParameters(mParameters);
                            mCamera.startPreview();
                            Log.d(TAG, "Change back to " + mCamera.getParameters().getFocusMode());
                        } else {
                            Log.d(TAG, "Camera is stopped. No Focusmode reset needed");
                        }
                    }
                }, 1500);

            } else {
                Log.i(TAG, "Device does not support Camera.Parameters.FOCUS_MODE_AUTO");
            }
        }
    }


    // maps view coordinates to the camera's -1000..1000 area coordinates
    public Rect getFocusArea(Rect rect){

        Rect targetRect = new Rect();
        // Integer arithmetic scales each edge from 0..width or 0..height to -1000..1000; with a
        // 1080x1920 preview the example tap box becomes (-482, -594, -408, -573).
        targetRect.set(rect.left * 2000 / preview.getWidth()-1000,
                rect.top * 2000 / preview.getHeight()-1000,
                rect.right * 2000 / preview.getWidth()-1000,
                rect.bottom * 2000 / preview.getHeight()-1000);
        return  targetRect;
    }

    public void changeFocusArea(Camera.Parameters parameters,List<Camera.Area> focusAreas){
       parameters.setFocusAreas(focusAreas);
    }

    public void changeFocusMode( Camera.Parameters parameters, String mode){
        parameters.setFocusMode(mode);
    }

    /**
     * Sets cameraStarted before the permission check, so the flag reads true even when the method
     * returns early to ask for permission; a new CameraSource is built on every call.
     */
    public void start() {
        cameraStarted = true;
        createCameraSource(_context);
        try {
            Log.d(TAG, "start Camera");
            // Permission is requested whenever the camera is missing; storage alone is no reason.
            if (ActivityCompat.checkSelfPermission(_context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                // The cast needs _context to be a ReactContext; the answer goes to the activity's
                // onRequestPermissionsResult, and the preview is not started on this call.
                ActivityCompat.requestPermissions(((ReactContext) _context).getCurrentActivity(),
                        new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        REQUEST_CAMERA_PERMISSION);
                return;
            } else {

                preview.start(cameraSource);
                // Focus setup follows preview.start, since without a started source getCamera
                // finds no camera and the setup is skipped.
                setAutoFocus();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns the first desired value the device supports, in the caller's order; e.g. supported
     * {auto, macro} with desired continuous-picture, continuous-video, auto gives auto. Returns
     * null when none match or the supported list is null.
     */
    private static String findSettableValue(String name,
                                            Collection<String> supportedValues,
                                            String... desiredValues) {
        if (supportedValues != null) {
            for (String desiredValue : desiredValues) {
                if (supportedValues.contains(desiredValue)) {
                    Log.d(TAG, "Set " + name + " to " + desiredValue);
                    return desiredValue;
                }
            }
        }
        Log.d(TAG, "Not found for " + name);
        return null;
    }

    /**
     * Square centred on the frame centre with half side areaPer1000; 400 gives (-400, -400, 400,
     * 400), and 1 gives a 2x2 spot.
     */
    private static List<Camera.Area> buildMiddleArea(int areaPer1000) {
        return Collections.singletonList(
                new Camera.Area(new Rect(-areaPer1000, -areaPer1000, areaPer1000, areaPer1000), 1));
    }



    private void setFocusArea(Camera.Parameters  mParameters) {
        if (mParameters.getMaxNumFocusAreas() > 0) {
            Log.d(TAG, "Set focus areas");
            mParameters.setFocusAreas(buildMiddleArea(AREA_PER_1000));
        } else {
            Log.d(TAG, "Device does not support focus areas");
        }
    }


    public static void setMetering(Camera.Parameters  mParameters) {
        if (mParameters.getMaxNumMeteringAreas() > 0) {
            Log.d(TAG, "Set metering areas"+ mParameters.getMaxNumMeteringAreas());
            // Metering uses the tiny centre spot with half side 1 rather than the 400 focus
            // square.
            mParameters.setMeteringAreas(buildMiddleArea(1));
        } else {
            Log.d(TAG, "Device does not support metering areas");
        }
    }

    public static void setBarcodeSceneMode(Camera.Parameters  mParameters) {
        // Returns early when barcode scene mode is already active; otherwise sets it only if the
        // device lists it as supported.
        if (Camera.Parameters.SCENE_MODE_BARCODE.equals(mParameters.getSceneMode())) {
            Log.i(TAG, "Barcode scene mode already set");
            return;
        }
        String sceneMode = findSettableValue("scene mode",
                mParameters.getSupportedSceneModes(),
                Camera.Parameters.SCENE_MODE_BARCODE);
        if (sceneMode != null) {
            mParameters.setSceneMode(sceneMode);
        }
    }


    /**
     * Applies the central focus and metering areas and the preferred focus mode in one parameter
     * write, after a 100 ms pause on the calling thread; nothing happens when no camera is found.
     */
    private void setAutoFocus() {
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        Camera mCamera = FlashLight.getCamera(cameraSource);
        if (mCamera != null) {
            Camera.Parameters  mParameters =mCamera.getParameters();
            setFocusArea(mParameters);
            setMetering(mParameters);

            Collection<String> supportedFocusModes = mParameters.getSupportedFocusModes();
            String focusMode = findSettableValue("focus mode",
                    supportedFocusModes,
                    Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE,
                    Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO,
                    Camera.Parameters.FOCUS_MODE_AUTO);

            if (focusMode == null) {
                focusMode = findSettableValue("focus mode",
                        supportedFocusModes,
                        Camera.Parameters.FOCUS_MODE_MACRO,
                        Camera.Parameters.FOCUS_MODE_EDOF);
            }

            Log.i(TAG,mParameters.getSupportedFocusModes().toString());
            // focusMode may be null here when none of the listed modes is supported.
            mParameters.setFocusMode(focusMode);
            int tryingSet = 0;
            // Up to three attempts; any exception from setParameters counts as a failure, and
            // after the third the parameters stay unapplied with no error reaching the caller.
            while (tryingSet  < 3 ) {
                try {
                    mCamera.setParameters(mParameters);
                    break;
                }catch (Exception e){
                    Log.d(TAG,""+tryingSet+". try : error by Setting param (autofocuse)...try again");
                    tryingSet +=1;
                }
            }

        }
    }




    public void flashLightOn() {
        // The flag records the requested state even when no camera is found, and the tap-focus
        // task reads it to restore the torch.
        flashLightOn = true;
        FlashLight.startFlash(cameraSource);
    }

    public void flashLightOff() {
        flashLightOn = false;
        FlashLight.stopFlash(cameraSource);
    }


    public void stop() {
        // Cleared first so a pending tap-focus task sees the camera as stopped and skips its
        // reset.
        cameraStarted = false;
        if (preview != null) {
            preview.stop();
            Log.d(TAG, "stop Camera");
        }
    }

    public int getFormats() {
        return formats;
    }

    public void setFormats(int formats) {
        this.formats = formats;
    }

    private void createCameraSource(Context context) {
        BarcodeDetector.Builder builder = new BarcodeDetector.Builder(context);
        // formats is a bitmask, e.g. 96 = 32|64 for EAN_13 plus EAN_8 in BarcodeFormatHelper's
        // numbering.
        if (getFormats() != -1) {
            builder.setBarcodeFormats(getFormats());
        }
        BarcodeDetector barcodeDetector = builder.build();
        BarcodeTrackerFactory barcodeFactory = new BarcodeTrackerFactory(context, getId());
        // MultiProcessor calls the factory once per newly tracked barcode, so each barcode
        // produces one event while it stays tracked.
        barcodeDetector.setProcessor(new MultiProcessor.Builder<>(barcodeFactory).build());
        // If the detector is not operational, no CameraSource is built and cameraSource keeps its
        // earlier value, which is null on the first start.
        if (barcodeDetector.isOperational()) {
            cameraSource = new CameraSource.Builder(context, barcodeDetector)
                    .setFacing(CameraSource.CAMERA_FACING_BACK)
                    .setRequestedPreviewSize(1600, 1024)
                    .setRequestedFps(15.0f)
                    .build();
        }
    }


}
