/*
 * Switches the torch of a Google Vision CameraSource by reaching its underlying Camera through
 * reflection and changing the flash mode parameter. startFlash and stopFlash both do nothing and
 * return false when no camera can be found; other classes reuse getCamera for their focus
 * settings.
 */
package com.norsatec.hbbarcodescanner;

import android.hardware.Camera;
import android.support.annotation.NonNull;

import com.google.android.gms.vision.CameraSource;

import java.lang.reflect.Field;

public class FlashLight {

    private FlashLight(){

    }

    public static boolean  stopFlash(CameraSource cameraSource){
        Camera mCamera = getCamera(cameraSource);
        if (mCamera != null) {
            Camera.Parameters mParams = mCamera.getParameters();
            mParams.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            // The copy returned by getParameters takes effect only once it is passed back to
            // setParameters, after which the preview is started again.
            mCamera.setParameters(mParams);
            mCamera.startPreview();
            return true;
        } else {
            return false;
        }
    }

    public static boolean startFlash(CameraSource cameraSource){
        Camera mCamera = getCamera(cameraSource);
        if (mCamera != null) {
            Camera.Parameters mParams = mCamera.getParameters();
            mParams.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            mCamera.setParameters(mParams);
            mCamera.startPreview();
            return true;
        } else {
            return false;
        }
    }

    // CameraSource does not expose its Camera, so it is read from the private field via reflection
    public static Camera getCamera(@NonNull CameraSource cameraSource) {
        // Takes the first field whose type is Camera and stops there, returning null while that
        // field is unset or when reading it fails; a null cameraSource also gives null despite the
        // annotation.
        Field[]  declaredFields = CameraSource.class.getDeclaredFields();
        if(cameraSource != null) {
            for (Field field : declaredFields) {
                if (field.getType() == Camera.class) {
                    field.setAccessible(true);
                    Camera camera = null;
                    try {
                        camera = (Camera) field.get(cameraSource);
                        if (camera != null) {
                            return camera;
                        }
                    } catch (IllegalAccessException e) {
                        e.printStackTrace();
                    }
                    break;
                }
            }
        }
        return null;
    }


}
