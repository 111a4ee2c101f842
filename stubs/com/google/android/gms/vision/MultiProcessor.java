/*
 * Stand-in for Google's mobile vision library, which the registries here do not serve: only the
 * members the scanner calls. It opens the device camera and decodes barcodes with ZXing.
 */
package com.google.android.gms.vision;

import android.util.SparseArray;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Asks the factory for a tracker once for each item that comes into view. An item missing from
 * more than a few frames in a row is forgotten, so it counts as new when it comes back.
 */
public class MultiProcessor<T> implements Detector.Processor<T> {
    private static final int MAX_GAP_FRAMES = 3;

    private final Factory<T> mFactory;
    private final Map<Integer, Tracker<T>> mTrackers = new HashMap<>();
    private final Map<Integer, Integer> mMissedFrames = new HashMap<>();

    public interface Factory<T> {
        Tracker<T> create(T item);
    }

    private MultiProcessor(Factory<T> factory) {
        mFactory = factory;
    }

    @Override
    public synchronized void receiveDetections(SparseArray<T> detections) {
        for (Iterator<Integer> ids = mTrackers.keySet().iterator(); ids.hasNext(); ) {
            Integer id = ids.next();
            int missed = detections.indexOfKey(id) >= 0 ? 0 : mMissedFrames.get(id) + 1;
            if (missed > MAX_GAP_FRAMES) {
                ids.remove();
                mMissedFrames.remove(id);
            } else {
                mMissedFrames.put(id, missed);
            }
        }
        for (int i = 0; i < detections.size(); i++) {
            int id = detections.keyAt(i);
            if (!mTrackers.containsKey(id)) {
                // Trackers are only created in this stub; the library also calls their onNewItem,
                // onUpdate, onMissing and onDone.
                mTrackers.put(id, mFactory.create(detections.valueAt(i)));
                mMissedFrames.put(id, 0);
            }
        }
    }

    public static class Builder<T> {
        private final Factory<T> mFactory;

        public Builder(Factory<T> factory) {
            mFactory = factory;
        }

        public MultiProcessor<T> build() {
            return new MultiProcessor<>(mFactory);
        }
    }
}
