package com.calnenix.mobile.analytics;

import java.util.concurrent.Callable;

/**
 * An abstract implementation of this class provides a single method which will
 * return an object of a particular type, or throw an exception if unable to do
 * so.  
 *
 * @param <T> The type that the method will return.
 */
@SuppressWarnings("JavadocReference")
abstract class WTTask<T> implements Callable<T>, Runnable {
    /**
     * Set by cancelTask. It only suppresses the debug hook call and never stops the work itself.
     */
    private volatile boolean _isCancelled = false;

    /* Implementation note: We need to override both call() and run() so that
        it will run in whether being submitted to executor as a callable or as
        a runnable
     */
  
    /**
     * Runs an implementation of this task on the calling thread
     */
    @Override
    public void run() {
        // The result is discarded when run as a Runnable.
        execute();
    }

    /**
     * This method will be invoked by the executor service when the task is run
     * as a <code>Callable</code>. The method is equivalent to invoking execute().
     */
    @Override
    public T call()
    {
        return execute();
    }

    /**
     * Executes a debug task by running it on the current thread, and then passing
     * the result to any available debug hooks.  If debug tasks are not enabled,
     * and the task specifies that it can be disabled, then the task is not run.
     *
     * @return The value returned by the task.
     */
    public T execute() {
        // The task runs when the ENABLED setting is true, or always when it cannot be disabled.
        // Any Throwable is logged and swallowed, including an exception from runTask or a failed
        // cast of the setting. Callers then get null, which is also what a skipped task returns.
        T result = null;
        try {
            if (((Boolean) WTCoreConfigSetting.ENABLED.getParsedValue()) || !canBeDisabled()) {
                result = runTask();
                if (getTaskType() != null && !_isCancelled) {
                    WTDebugHook.getInstance().debugEvent(getTaskType(), result);
                }
            }
        } catch(Throwable t) {
            WTCoreLog.e("Unable to run debug task", t);
        }
        return result;
    }

    /**
     * The implementation of this method should perform the work of the debug
     * task.
     *
     * @return The result of the method.
     */
    protected abstract T runTask() throws Exception;

    /**
     * Cancels this task. If the task is in a threaded executor and the task hasn't
     * started, it will run but it will no longer notify any debug systems. Otherwise it
     * will be ignored.
     */
    protected void cancelTask() {
        _isCancelled = true;
    }

    /**
     * Base implementation returns false, but subclasses can override this
     * method if the task can be enabled/disabled by setting the Enabled property
     * to true or false.
     *
     * @return true If the task can be enabled/disabled.
     */
    protected boolean canBeDisabled() {
        return false;
    }

    /**
     * Base implementation returns null. Subclasses can override this method to return
     * which type of debug event the task represents.
     *
     * @return The task type, or null if not a debug event.
     */
    protected WTDebugHook.WTDebugEventType getTaskType() {
        return null;
    }
}
