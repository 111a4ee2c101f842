/*
 * View group that hosts one SurfaceView and starts a Vision CameraSource on it only once a start
 * has been asked for and the surface also exists. start records the request and tries at once; if
 * the surface isn't ready yet, SurfaceCallback tries again when the surface is created.
 * startRequested and surfaceAvailable are the state these two paths share, and the request is
 * cleared once the camera starts, so one request starts the camera once.
 */
package com.norsatec.hbbarcodescanner;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;

import com.google.android.gms.vision.CameraSource;

import java.io.IOException;

/**
 * Holds the surface the camera preview is drawn on, and starts the camera source on it once the
 * surface exists.
 */
public class CameraSourcePreview extends ViewGroup {
    private static final String TAG = "CameraSourcePreview";

    private final SurfaceView surfaceView;
    /**
     * Set by start and cleared by a successful start or by stop; a start asked for before the
     * surface exists stays pending here.
     */
    private boolean startRequested = false;
    private boolean surfaceAvailable = false;
    private CameraSource cameraSource;

    public CameraSourcePreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        surfaceView = new SurfaceView(context);
        surfaceView.getHolder().addCallback(new SurfaceCallback());
        addView(surfaceView);
    }

    public void start(CameraSource cameraSource) throws IOException {
        this.cameraSource = cameraSource;
        // A null source is stored but leaves no start pending, and a later stop then skips the
        // source.
        if (cameraSource != null) {
            startRequested = true;
            startIfReady();
        }
    }

    public void stop() {
        startRequested = false;
        if (cameraSource != null) {
            cameraSource.stop();
        }
    }

    private void startIfReady() throws IOException {
        if (startRequested && surfaceAvailable) {
            cameraSource.start(surfaceView.getHolder());
            // Cleared only after start returns; if start throws IOException the request stays
            // pending and is tried again on the next surfaceCreated.
            startRequested = false;
        }
    }

    private class SurfaceCallback implements SurfaceHolder.Callback {
        @Override
        public void surfaceCreated(SurfaceHolder surface) {
            surfaceAvailable = true;
            try {
                startIfReady();
            } catch (IOException e) {
                Log.e(TAG, "Could not start camera source.", e);
            }
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder surface) {
            // A pending request waits again for the next surface; a camera already started is not
            // stopped here.
            surfaceAvailable = false;
        }

        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        }
    }

    /**
     * The preview fills the whole view.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Every child, here only the surface view, gets the view's full size at the origin: bounds
        // 0..1080 by 0..1920 give a 1080x1920 child.
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).layout(0, 0, right - left, bottom - top);
        }
    }
}
