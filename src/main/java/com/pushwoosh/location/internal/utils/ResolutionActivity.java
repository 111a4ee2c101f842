/*
 * Shows the system dialog that resolves a location settings Status, which is passed in as an
 * extra. It reports the outcome once as a ResolutionEvent on the EventBus and then finishes,
 * whether the dialog could not be started, was accepted or was declined.
 */
package com.pushwoosh.location.internal.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;

import com.google.android.gms.common.api.Status;
import com.pushwoosh.internal.event.Event;
import com.pushwoosh.internal.event.EventBus;
import com.pushwoosh.internal.utils.PWLog;

/**
 * Shows the system's dialog that resolves the location settings, then tells the EventBus whether
 * the user resolved them.
 */
public class ResolutionActivity extends Activity {
    private static final String EXTRA_STATUS = "status";
    private static final int REQUEST_RESOLUTION = 1;

    public static void start(Context context, Status status) {
        Intent intent = new Intent(context, ResolutionActivity.class);
        intent.putExtra(EXTRA_STATUS, status);
        // Needed because the caller may pass a non-Activity context, such as the application
        // context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A recreated activity already has its dialog open, so the dialog is not started again.
        // The result still comes to onActivityResult.
        if (savedInstanceState != null) {
            return;
        }
        Status status = getIntent().getParcelableExtra(EXTRA_STATUS);
        // A missing Status throws a NullPointerException, which is caught here along with send
        // failures and reported as not resolved.
        try {
            status.startResolutionForResult(this, REQUEST_RESOLUTION);
        } catch (IntentSender.SendIntentException | RuntimeException e) {
            PWLog.warn("ResolutionActivity", "Can't resolve location settings", e);
            finishWith(false);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The request code matches the result to this dialog, and only RESULT_OK counts as
        // resolved.
        if (requestCode == REQUEST_RESOLUTION) {
            finishWith(resultCode == RESULT_OK);
        }
    }

    private void finishWith(boolean resolved) {
        // The event goes out before finish, so listeners hear the outcome whatever happens to the
        // activity next.
        EventBus.sendEvent(new ResolutionEvent(resolved));
        finish();
    }

    public static class ResolutionEvent implements Event {
        private final boolean resolved;

        ResolutionEvent(boolean resolved) {
            this.resolved = resolved;
        }

        public boolean isResolved() {
            return resolved;
        }
    }
}
