/*
 * Stand-in for Google's mobile vision library, which the registries here do not serve: only the
 * members the scanner calls. It opens the device camera and decodes barcodes with ZXing.
 */
package com.google.android.gms.vision;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Runs the camera's preview on a surface and hands each preview frame to a detector, on a thread of
 * its own; frames that arrive while one is being detected are dropped.
 */
public class CameraSource {
    public static final int CAMERA_FACING_BACK = Camera.CameraInfo.CAMERA_FACING_BACK;

    private final Detector<?> mDetector;
    private int mFacing = CAMERA_FACING_BACK;
    private int mRequestedWidth = 1024;
    private int mRequestedHeight = 768;
    private float mRequestedFps = 30.0f;
    private final ExecutorService mFrameThread = Executors.newSingleThreadExecutor();
    private final AtomicBoolean mDetecting = new AtomicBoolean();
    /** The open camera, null while stopped. */
    private Camera mCamera;

    private CameraSource(Detector<?> detector) {
        mDetector = detector;
    }

    /**
     * Opens the camera facing the requested way with the supported preview size and frame rate
     * closest to the requested ones, and starts its preview on the surface.
     */
    public synchronized CameraSource start(SurfaceHolder surfaceHolder) throws IOException {
        if (mCamera != null) {
            return this;
        }
        Camera camera = Camera.open(findCamera());
        Camera.Parameters parameters = camera.getParameters();
        Camera.Size size = closestSize(parameters.getSupportedPreviewSizes());
        if (size != null) {
            parameters.setPreviewSize(size.width, size.height);
        }
        int[] fpsRange = closestFpsRange(parameters.getSupportedPreviewFpsRange());
        if (fpsRange != null) {
            parameters.setPreviewFpsRange(fpsRange[0], fpsRange[1]);
        }
        parameters.setPreviewFormat(ImageFormat.NV21);
        camera.setParameters(parameters);
        final Camera.Size previewSize = camera.getParameters().getPreviewSize();
        camera.setPreviewDisplay(surfaceHolder);
        camera.setPreviewCallback(new Camera.PreviewCallback() {
            @Override
            public void onPreviewFrame(final byte[] data, Camera c) {
                if (data != null && mDetecting.compareAndSet(false, true)) {
                    mFrameThread.execute(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                mDetector.receiveFrame(data, previewSize.width, previewSize.height);
                            } finally {
                                mDetecting.set(false);
                            }
                        }
                    });
                }
            }
        });
        camera.startPreview();
        mCamera = camera;
        return this;
    }

    public synchronized void stop() {
        if (mCamera != null) {
            mCamera.setPreviewCallback(null);
            mCamera.stopPreview();
            mCamera.release();
            mCamera = null;
        }
    }

    private int findCamera() throws IOException {
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
            Camera.getCameraInfo(id, info);
            if (info.facing == mFacing) {
                return id;
            }
        }
        throw new IOException("No camera facing " + mFacing);
    }

    private Camera.Size closestSize(List<Camera.Size> sizes) {
        Camera.Size best = null;
        for (int i = 0; sizes != null && i < sizes.size(); i++) {
            Camera.Size size = sizes.get(i);
            if (best == null || Math.abs(size.width - mRequestedWidth) + Math.abs(size.height - mRequestedHeight)
                    < Math.abs(best.width - mRequestedWidth) + Math.abs(best.height - mRequestedHeight)) {
                best = size;
            }
        }
        return best;
    }

    private int[] closestFpsRange(List<int[]> ranges) {
        int wanted = (int) (mRequestedFps * 1000);
        int[] best = null;
        for (int i = 0; ranges != null && i < ranges.size(); i++) {
            int[] range = ranges.get(i);
            if (best == null || Math.abs(range[0] - wanted) + Math.abs(range[1] - wanted)
                    < Math.abs(best[0] - wanted) + Math.abs(best[1] - wanted)) {
                best = range;
            }
        }
        return best;
    }

    public static class Builder {
        private final CameraSource mCameraSource;

        /**
         * The context is ignored and neither argument is checked here, while Google's builder
         * throws IllegalArgumentException for a null context or detector.
         */
        public Builder(Context context, Detector<?> detector) {
            mCameraSource = new CameraSource(detector);
        }

        public Builder setFacing(int facing) {
            mCameraSource.mFacing = facing;
            return this;
        }

        public Builder setRequestedPreviewSize(int width, int height) {
            mCameraSource.mRequestedWidth = width;
            mCameraSource.mRequestedHeight = height;
            return this;
        }

        /**
         * There is no range check here, while Google's builder throws IllegalArgumentException for
         * an fps of zero or less.
         */
        public Builder setRequestedFps(float fps) {
            mCameraSource.mRequestedFps = fps;
            return this;
        }

        public CameraSource build() {
            return mCameraSource;
        }
    }
}
