/*
 * Forwards each activity's start, resume, pause and stop to the WTDataCollector singleton as
 * onActivityStart, onActivityResume, onActivityPause and onActivityEnd, except while the activity
 * is being torn down and recreated for a configuration change. One boolean flag, shared by every
 * activity this instance receives events for, carries that decision. It is computed in
 * onActivityPaused and onActivitySaveInstanceState, saved in the instance-state Bundle, restored
 * in onActivityCreated and cleared in onActivityDestroyed. For a rotation the flag is set true at
 * pause, so pause and stop are skipped; destroy clears it; the new instance reads true back from
 * the Bundle, so its start and resume are skipped too.
 */
package com.calnenix.mobile.analytics;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

@TargetApi(14)
class WTCoreActivityLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {

    /**
     * Log prefix built from the runtime class, so a subclass logs under its own name.
     */
    final String TAG = getClass().getSimpleName();
    final String KEY_CONFIG_CHANGED = "isConfigurationChanged";
    /**
     * Passed as the last argument of every collector call made here; the second argument is always
     * null.
     */
    final boolean IS_ACTIVITY_LIFE_CYCLE_EVENT = true;

    /**
     * Decides whether the collector calls are made; see how each callback sets or reads it.
     */
    private boolean isConfigurationChanged;

    WTCoreActivityLifecycleCallbacks() {
        this.isConfigurationChanged = false;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // Bundle.getBoolean returns false when the key is absent, so a Bundle saved by other
            // code still lets events through.
            this.isConfigurationChanged = savedInstanceState.getBoolean(KEY_CONFIG_CHANGED);
            WTCoreLog.d(TAG + " .onActivityCreated retreived " + KEY_CONFIG_CHANGED + ": " + isConfigurationChanged);
        } else {
            //If savedInstanceState is null, then this is the first time this activity has been created.  Mark isConfigurationChanged as false.
            isConfigurationChanged = false;
        }

        WTCoreLog.d(TAG + " .onActivityCreated(" + activity.getClass().getSimpleName() + "), " + KEY_CONFIG_CHANGED + ": " + isConfigurationChanged);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        WTCoreLog.d(TAG + " .onActivityStarted(" + activity.getClass().getSimpleName() + "), " + KEY_CONFIG_CHANGED + ": " + isConfigurationChanged);

        // Uses the value restored in onActivityCreated; nothing recomputes it between create and
        // start.
        if (!isConfigurationChanged) {
            WTDataCollector.getInstance().onActivityStart(activity.getClass().getSimpleName(), null, IS_ACTIVITY_LIFE_CYCLE_EVENT);
        } else {
            WTCoreLog.d(TAG + " .onActivityStarted(" + activity.getClass().getSimpleName() + ") automatic DC skipped due to the configuration change event.");
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        WTCoreLog.d(TAG + " .onActivityResumed(" + activity.getClass().getSimpleName() + "), " + KEY_CONFIG_CHANGED + ": " + isConfigurationChanged);

        if (!isConfigurationChanged) {
            WTDataCollector.getInstance().onActivityResume(activity.getClass().getSimpleName(), null, IS_ACTIVITY_LIFE_CYCLE_EVENT);
        } else {
            WTCoreLog.d(TAG + " .onActivityResumed(" + activity.getClass().getSimpleName() + ") automatic DC skipped due to the configuration change event.");
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        //onActivityPaused is called before onSaveInstanceState, so we will set isConfigurationChanged now and send it to onSaveInstanceState
        //so it will persist we hit onActivityCreated when this event actually occurs.
        isConfigurationChanged = activity.isChangingConfigurations();

        WTCoreLog.d(TAG + " .onActivityPaused(" + activity.getClass().getSimpleName() + "), " + KEY_CONFIG_CHANGED + ": " + isConfigurationChanged);

        // The flag was just recomputed from the activity, so pressing Home reports a pause, while
        // a rotation skips it.
        if (!isConfigurationChanged) {
            WTDataCollector.getInstance().onActivityPause(activity.getClass().getSimpleName(), null, IS_ACTIVITY_LIFE_CYCLE_EVENT);
        } else {
            WTCoreLog.d(TAG + " .onActivityPaused(" + activity.getClass().getSimpleName() + ") automatic DC skipped due to a configuration change event.");
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        // Recomputed rather than reused so the stored value matches the state at save time; an
        // ordinary save, such as going to the background, stores false.
        isConfigurationChanged = activity.isChangingConfigurations();
        outState.putBoolean(KEY_CONFIG_CHANGED, isConfigurationChanged);

        WTCoreLog.d(TAG + " .onActivitySaveInstanceState(" + activity.getClass().getSimpleName() + ", outState) retreieved " + KEY_CONFIG_CHANGED + ": " + isConfigurationChanged);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        WTCoreLog.d(TAG + " .onActivityStopped(" + activity.getClass().getSimpleName() + "), " + KEY_CONFIG_CHANGED + ": " + isConfigurationChanged);

        // Not recomputed here: the value from pause or save decides whether onActivityEnd is sent.
        if (!isConfigurationChanged) {
            WTDataCollector.getInstance().onActivityEnd(activity.getClass().getSimpleName(), null, IS_ACTIVITY_LIFE_CYCLE_EVENT);
        } else {
            WTCoreLog.d(TAG + " .onActivityStopped(" + activity.getClass().getSimpleName() + ") automatic DC skipped due to a configuration change event.");
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        WTCoreLog.d(TAG + " .onActivityDestroyed(" + activity.getClass().getSimpleName() + "), " + KEY_CONFIG_CHANGED + ": " + isConfigurationChanged);
        // Cleared so events for other activities are reported after a recreating activity is
        // destroyed; the recreated instance gets true back from its own Bundle.
        isConfigurationChanged = false;
    }
}
