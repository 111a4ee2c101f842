/*
 * Stand-in for Google's mobile vision library, which the registries here do not serve: only the
 * members the scanner calls. It opens the device camera and decodes barcodes with ZXing.
 */
package com.google.android.gms.vision;

import android.util.SparseArray;

/**
 * Finds items in camera frames and hands each frame's items, keyed by item id, to its processor.
 */
public abstract class Detector<T> {
    private Processor<T> mProcessor;

    public interface Processor<T> {
        void receiveDetections(SparseArray<T> detections);
    }

    /** Detects the items in an NV21 frame. */
    public abstract SparseArray<T> detect(byte[] nv21, int width, int height);

    /**
     * Fixed true in this stub; the library's detector can be false while its dependencies
     * download.
     */
    public boolean isOperational() {
        return true;
    }

    public void setProcessor(Processor<T> processor) {
        mProcessor = processor;
    }

    public void receiveFrame(byte[] nv21, int width, int height) {
        SparseArray<T> detections = detect(nv21, width, height);
        if (mProcessor != null) {
            mProcessor.receiveDetections(detections);
        }
    }
}
