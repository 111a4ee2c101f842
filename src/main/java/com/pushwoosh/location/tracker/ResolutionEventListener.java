/*
 * Relays the outcome of a location settings resolution screen to the tracker. A resolved outcome
 * starts updates with the request stored by the settings callback, and any other outcome stops
 * them.
 */
package com.pushwoosh.location.tracker;

import com.pushwoosh.internal.event.Event;
import com.pushwoosh.internal.event.EventListener;
import com.pushwoosh.location.internal.utils.ResolutionActivity;

final class ResolutionEventListener implements EventListener {
    private final GoogleLocationTracker tracker;

    private ResolutionEventListener(GoogleLocationTracker tracker) {
        this.tracker = tracker;
    }

    public static EventListener create(GoogleLocationTracker tracker) {
        return new ResolutionEventListener(tracker);
    }

    @Override
    public void onReceive(Event event) {
        // The cast relies on this listener being subscribed only for ResolutionEvent, as the
        // tracker's constructor does.
        ResolutionActivity.ResolutionEvent result = (ResolutionActivity.ResolutionEvent) event;
        tracker.updateLocationUpdates(result.isResolved());
    }
}
