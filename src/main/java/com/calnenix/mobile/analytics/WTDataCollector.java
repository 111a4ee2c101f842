package com.calnenix.mobile.analytics;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Entry point for all analytics calls. Every task goes through one single-thread executor, so
 * tasks run one at a time in the order they were submitted. The private constructor relies on
 * this: config loading, initialization, event store migration and the referrer check run in that
 * order, before any task queued later. The context is static and shared by every instance,
 * including ones built with the protected constructors.
 */
public class WTDataCollector {

    /**
     * Context of the Application.
     */
    private static Context _context;



    /**
     * Lifecycle callbacks.
     */
    private static WTCoreActivityLifecycleCallbacks _activityLifecycleCallbacks;

    /**
     * The Config.
     */
    private WTConfig _config;

    /**
     * The Session.
     */
    private WTCoreSession _session;

    /**
     * The Event store.
     */
    private WTCoreEventStore _eventStore;

    /**
     * The Event sender.
     */
    private WTCoreEventSender _eventSender;

    /**
     * The Rcs monitor.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private WTCoreRcsMonitor _rcsMonitor;

    /**
     * The Task queue.
     */
    private final ExecutorService _taskQueue = Executors.newSingleThreadExecutor();

    /**
     * The Http client.
     */
    private WTCoreHttpClient _httpClient;

    /**
     * Instantiates a new WTDataCollector.
     */
    private WTDataCollector() {
        // Load config.
        runTaskAsync(new WTCoreTaskLoadConfig(this));

        // Initialize data collector.
        runTaskAsync(new WTCoreTaskInitialize(this));

        // Attempt event store migration, if necessary.
        runTaskAsync(new WTCoreTaskMigration(this));

        // Referrer check.
        runTaskAsync(new WTTaskReferrerCheck(this));
    }

    /**
     * Instantiates a new WTDataCollector. Protected constructor to allow override of static singleton instance.
     */
    protected WTDataCollector(Context context) {
        // Set context as static variable.
        _context = context;

        // We would like certain information stored in a config object, so lets create one.
        _config = new WTConfig(context);

        // Initialize static information for this collector.
        WTCoreClientInfo.initialize(context);

        // Create Session.
        _session = new WTCoreSession(context, _config);

        // Create Event store.
        _eventStore = new WTCoreEventStore(context, _config);

        // Create send health status.
        WTCoreSendHealthStatus sendHealthStatus =  new WTCoreSendHealthStatus(context);

        // Get http client instance.
        _httpClient = new WTCoreHttpClient();

        // Create event sender.
        _eventSender = new WTCoreEventSender(this, sendHealthStatus);
    }

    /**
     * Instantiates a new WTDataCollector without initializing any components. Do not use without setting all components.
     *
     * @param message used to avoid conflicts with the context constructor
     */
    protected WTDataCollector(String message) {
    }

    /**
     * Run the specified task asynchronously.
     *
     * @param task the task
     * @return the future of the task, or null if the task queue is shut down
     */
    private Future<?> runTaskAsync(WTTask task) {
        // Once shutdown() has run, the executor never accepts work again. Every later call then
        // returns null and the task is dropped without running, so callers that call get() on the
        // result must expect null.
        if (!_taskQueue.isShutdown())
            return _taskQueue.submit((Callable) task);

        return null;
    }

    /**
     * Returns the application context.
     *
     * @return the context
     */
    protected Context getContext() {
        // Static and shared by all instances. It stays null until setApplication or the context
        // constructor sets it.
        return _context;
    }

    /**
     * Returns the activity lifecycle callbacks. Note: this will only work for 4.0 (API level 14) and above.
     *
     * @return the lifecycle callbacks. null if not supported.
     */
    protected static synchronized Application.ActivityLifecycleCallbacks getActivityLifecycleCallbacks() {
        // Lifecycle callbacks need API level 14, so older devices get null here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // Created on the first call and reused after that. The method is synchronized so
            // concurrent callers can't create two instances.
            if (_activityLifecycleCallbacks == null)
                _activityLifecycleCallbacks = new WTCoreActivityLifecycleCallbacks();

            return _activityLifecycleCallbacks;
        }

        return null;
    }

    /**
     * Sets the config.
     *
     * @param config the config
     */
    protected void setConfig(WTConfig config) {
        _config = config;
    }

    /**
     * Gets the config.
     *
     * @return the config
     */
    protected WTConfig getConfig() {
        return _config;
    }

    /**
     * Sets the session.
     *
     * @param session the session
     */
    protected void setSession(WTCoreSession session) {
        _session = session;
    }

    /**
     * Gets the session.
     *
     * @return the session
     */
    protected WTCoreSession getSession() {
        return _session;
    }

    /**
     * Sets the event store.
     *
     * @param eventStore the event store
     */
    protected void setEventStore(WTCoreEventStore eventStore) {
        _eventStore = eventStore;
    }

    /**
     * Gets the event store.
     *
     * @return the event store
     */
    protected WTCoreEventStore getEventStore() {
        return _eventStore;
    }

    /**
     * Sets the event sender.
     *
     * @param eventSender the event sender
     */
    protected void setEventSender(WTCoreEventSender eventSender) {
        _eventSender = eventSender;
    }

    /**
     * Gets the event sender.
     *
     * @return the event sender
     */
    protected WTCoreEventSender getEventSender() {
        return _eventSender;
    }

    /**
     * Sets the rcs monitor.
     *
     * @param rcsMonitor the rcs monitor
     */
    protected void setRcsMonitor(WTCoreRcsMonitor rcsMonitor) {
        _rcsMonitor = rcsMonitor;
    }

    /**
     * Gets the rcs monitor.
     *
     * @return the rcs monitor
     */
    protected WTCoreRcsMonitor getRcsMonitor() {
        return _rcsMonitor;
    }

    /**
     * Stops the task queue.
     */
    protected void shutdown() {
        // shutdownNow interrupts the running task and discards the queued ones. The executor can't
        // be restarted, so the collector stays suspended for the rest of the process.
        _taskQueue.shutdownNow();
    }

    /**
     * Sets the application instance and registers lifecycle callbacks if supported.
     *
     * @param application the application instance
     */
    @TargetApi(14)
    public static synchronized void setApplication(Application application) {
        // Check if context has been set
        if (_context == null) {
            // The first context set wins; later calls keep the existing one.
            _context = application.getApplicationContext();
        }
        // Check if we are using a version that supports lifecycle callbacks.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            // Register lifecycle callbacks.
            if (_activityLifecycleCallbacks == null) {
                // getActivityLifecycleCallbacks fills the field on first use, so this null check
                // lets repeated calls register the callbacks only once.
                application.registerActivityLifecycleCallbacks(getActivityLifecycleCallbacks());
            }
        }
    }

    /**
     * Singleton instance holder class.
     */
    private static class SingletonHolder {

        /**
         * Singleton instance.
         */
        private static final WTDataCollector INSTANCE = new WTDataCollector();
    }

    /**
     * Gets the single instance of WTDataCollector.
     *
     * @return single instance of WTDataCollector
     */
    public static WTDataCollector getInstance() {
        if(_context == null){
            // setApplication must run first, because the instance's startup tasks use the static
            // context.
            throw new IllegalStateException("Calnenix must be initialized with a call to WTDataCollector.setApplication(Application)");
        }
        // The holder class is loaded only here, so the instance and its startup tasks are created
        // on the first successful call. Class initialization makes that happen exactly once, even
        // with concurrent callers.
        return SingletonHolder.INSTANCE;
    }

    /**
     * Returns the number of events in the event store. Returns -1 if the event store is not intialized.
     *
     * @return event count
     */
    public int getEventStoreSize() {
        if (_eventStore != null) {
            return _eventStore.getEventCount();
        }

        // -1 lets callers tell an uninitialized store apart from any count the store reports.
        return -1;
    }

    /**
     * Sets the HTTPClient.
     *
     * @param httpClient the HTTPClient
     */
    protected void setHttpClient(WTCoreHttpClient httpClient) {
        _httpClient = httpClient;
    }

    /**
     * Gets the HTTPClient.
     *
     * @return the HTTPClient
     */
    protected WTCoreHttpClient getHttpClient() {
        return _httpClient;
    }

    //region Analytics Methods
    public Map<String, String> onButtonClick(String id,
                                             String name,
                                             String type,
                                             Map<String, String> customParameters) {

        // The event is built on the caller's thread and only its processing is queued, so this
        // returns before the event is stored or sent. Every on* method below follows the same
        // pattern. If the queue is shut down, the event is dropped but the built map is still
        // returned.
        WTCoreKeyValuePairs eventParameters = WTCoreEventBuilder.buildButtonClick(id, name, type, customParameters);

        runTaskAsync(new WTCoreTaskProcessEvent(eventParameters, this));

        return eventParameters;
    }

    public Map<String, String> onCustomEvent(String eventName,
                                             String eventAction,
                                             Map<String, String> customParameters) {

        WTCoreKeyValuePairs eventParameters = WTCoreEventBuilder.buildCustomEvent(
                eventName, eventAction, customParameters);

        runTaskAsync(new WTCoreTaskProcessEvent(eventParameters, this));

        return eventParameters;
    }

    public Map<String, String> onApplicationStart(String name,
                                                  Map<String, String> customParameters) {
        WTCoreKeyValuePairs eventParameters = WTCoreEventBuilder.buildApplicationStart(name, customParameters);

        runTaskAsync(new WTCoreTaskProcessEvent(eventParameters, this));

        return eventParameters;
    }

    public Map<String, String> onApplicationError(String errorMessage,
                                                 Map<String, String> customParameters) {
        WTCoreKeyValuePairs eventParameters = WTCoreEventBuilder.buildApplicationError(errorMessage, customParameters);

        runTaskAsync(new WTCoreTaskProcessEvent(eventParameters, this));

        return eventParameters;
    }

    public Map<String, String> onApplicationTerminate(String name,
                                                     Map<String, String> customParameters) {
        WTCoreKeyValuePairs eventParameters = WTCoreEventBuilder.buildApplicationTerminate(name, customParameters);

        runTaskAsync(new WTCoreTaskProcessEvent(eventParameters, this));

        return eventParameters;
    }

    public Map<String, String> onActivityStart(String activityClassName,
                                               Map<String, String> customParameters) {
        // The public overloads always pass false for isAutoTrack.
        return onActivityStart(activityClassName, customParameters, false);
    }

    protected Map<String, String> onActivityStart(String activityClassName,
                                               Map<String, String> customParameters, boolean isAutoTrack) {
        WTCoreKeyValuePairs eventParameters = WTCoreEventBuilder.buildActivityStart(activityClassName, customParameters);

        runTaskAsync(new WTCoreTaskProcessEvent(eventParameters, this, isAutoTrack));

        // Also generate a screen view event when enabled.
        if ((Boolean) WTCoreConfigSetting.SEND_SCREEN_VIEW_WITH_ACTIVITY_VIEW_ENABLED.getParsedValue()) {
            // For example, "com.example.MainActivity" gives
            // "/screen/view/com.example.MainActivity", while a null or empty name gives
            // "/screen/view/".
            StringBuilder sb = new StringBuilder("/screen/view/");
            if(!WTCoreUtils.isEmpty(activityClassName)) {
                sb.append(activityClassName);
            }
            // This is queued after the activity-start task, so it is processed after it. It goes
            // through onScreenView, which takes no isAutoTrack flag, so the screen view is queued
            // the same way whether the start was automatic or not. The same custom parameters are
            // used for both events.
            onScreenView(sb.toString(), activityClassName, "screen View", customParameters,"triggered by automatic event");
        }

        return eventParameters;
    }

    public Map<String, String> onActivityResume(String activityClassName,
                                                Map<String, String> customParameters) {
        return onActivityResume(activityClassName, customParameters, false);
    }

    protected Map<String, String> onActivityResume(String activityClassName,
                                                Map<String, String> customParameters, boolean isAutoTrack) {
        WTCoreKeyValuePairs eventParameters = WTCoreEventBuilder.buildActivityResume(activityClassName, customParameters);

        runTaskAsync(new WTCoreTaskProcessEvent(eventParameters, this, isAutoTrack));

        return eventParameters;
    }

    public Map<String, String> onActivityPause(String activityClassName,
                                               Map<String, String> customParameters) {
        return onActivityPause(activityClassName,customParameters,false);
    }

    protected Map<String, String> onActivityPause(String activityClassName,
                                               Map<String, String> customParameters, boolean isAutoTrack) {
        WTCoreKeyValuePairs eventParameters = WTCoreEventBuilder.buildActivityPause(activityClassName, customParameters);

        runTaskAsync(new WTCoreTaskProcessEvent(eventParameters, this, isAutoTrack));

        return eventParameters;
    }

    public Map<String, String> onActivityEnd(String activityClassName,
                                             Map<String, String> customParameters) {
        return onActivityEnd(activityClassName,customParameters, false);
    }

    protected Map<String, String> onActivityEnd(String activityClassName,
                                             Map<String, String> customParameters, boolean isAutoTrack) {
        WTCoreKeyValuePairs eventParameters = WTCoreEventBuilder.buildActivityEnd(activityClassName, customParameters);

        runTaskAsync(new WTCoreTaskProcessEvent(eventParameters, this, isAutoTrack));

        return eventParameters;
    }

    public Map<String, String> onAdClickEvent(String id,
                                              String name,
                                              String type,
                                              Map<String, String> customParameters,
                                              String adProvider) {
        WTCoreKeyValuePairs eventParameters = WTCoreEventBuilder.buildAdClickEvent(
                id, name, type, customParameters, adProvider);

        runTaskAsync(new WTCoreTaskProcessEvent(eventParameters, this));

        return eventParameters;
    }

    public Map<String, String> onAdImpressionEvent(String id,
                                                   String name,
                                                   String type,
                                                   Map<String, String> customParameters,
                                                   String[] adProviders) {
        WTCoreKeyValuePairs eventParameters = WTCoreEventBuilder.buildAdImpressionEvent(
                id, name, type, customParameters, adProviders);

        runTaskAsync(new WTCoreTaskProcessEvent(eventParameters, this));

        return eventParameters;
    }

    public Map<String, String> onConversionEvent(String eventName,
                                                 String eventAction,
                                                 String eventCategory,
                                                 Map<String, String> customParameters,
                                                 String revenue,
                                                 String currency) {
        WTCoreKeyValuePairs eventParameters = WTCoreEventBuilder.buildConversionEvent(
                eventName, eventAction, eventCategory, customParameters, revenue, currency);

        runTaskAsync(new WTCoreTaskProcessEvent(eventParameters, this));

        return eventParameters;
    }

    public Map<String, String> onMediaEvent(String name,
                                            String action,
                                            String category,
                                            Map<String, String> customParameters,
                                            String mediaType,
                                            String type,
                                            String heartbeat,
                                            String percentComplete) {
        WTCoreKeyValuePairs eventParameters = WTCoreEventBuilder.buildMediaEvent(
                name, action, category,  customParameters, mediaType, type, heartbeat, percentComplete);

        runTaskAsync(new WTCoreTaskProcessEvent(eventParameters, this));

        return eventParameters;
    }

    public Map<String, String> onProductView(String id,
                                             String name,
                                             String type,
                                             Map<String, String> customParameters,
                                             String productId,
                                             String categoryId,
                                             String price) {
        WTCoreKeyValuePairs eventParameters = WTCoreEventBuilder.buildProductView(
                id, name, type, customParameters, productId, categoryId, price);

        runTaskAsync(new WTCoreTaskProcessEvent(eventParameters, this));

        return eventParameters;
    }

    public Map<String, String> onScreenView(String uri,
                                            String name,
                                            String title,
                                            Map<String, String> customParameters,
                                            String product) {
        WTCoreKeyValuePairs eventParameters = WTCoreEventBuilder.buildScreenView(
                uri, name, title, customParameters, product);

        runTaskAsync(new WTCoreTaskProcessEvent(eventParameters, this));

        return eventParameters;
    }

    public Map<String, String> onSearchEvent(String id,
                                             String name,
                                             String product,
                                             Map<String, String> customParameters,
                                             String searchTerms,
                                             String action) {
        WTCoreKeyValuePairs eventParameters = WTCoreEventBuilder.buildSearchEvent(
                id, name, product, customParameters, searchTerms, action);

        runTaskAsync(new WTCoreTaskProcessEvent(eventParameters, this));

        return eventParameters;
    }
    //endregion

    /**
     * Initiates the sending of events currently stored in storage.
     */
    public void transmitEvents() {
        runTaskAsync(new WTCoreTaskInitiateEventSend(this, false));
    }

    /**
     * Initiates the sending of all events currently stored in storage.
     */
    public void transmitAllEvents() {
        runTaskAsync(new WTCoreTaskInitiateEventSend(this, true));
    }

    /**
     * Pause event transmission.
     */
    public void pauseEventTransmission() {
        // This is queued like any other task, so it takes effect only after the tasks already in
        // the queue have run.
        runTaskAsync(new WTCoreTaskToggleTransmission(this, false));
    }

    /**
     * Resume event transmission.
     */
    public void resumeEventTransmission() {
        runTaskAsync(new WTCoreTaskToggleTransmission(this, true));
    }

    /**
     * Get a configured value.
     *
     * @param key the config value key
     * @return the string, or null if an error occurs
     */
    public String getConfigValue(String key) {
        // This blocks the caller until every earlier task and this lookup have run. When the queue
        // is shut down, runTaskAsync returns null and get() throws NullPointerException; that is
        // caught here, logged and returned as null. A call made from a task already running on
        // this queue would wait forever, because the single worker thread is busy with the caller.
        try{

            // Start value check task.
            return (String) runTaskAsync(new WTTaskGetConfigValue(this, key)).get();
        }catch(Exception e){
            WTCoreLog.e(e.getMessage(), e);
        }
        return null;
    }

    /**
     * Get a configured value asynchronously.
     *
     * @param key the config value key
     * @return future
     */
    public Future<String> getConfigValueAsync(String key) {
        // Start value check task.
        return (Future<String>) runTaskAsync(new WTTaskGetConfigValue(this, key));
    }

    /**
     * Set configuration settings with key as string and value as string
     *
     * @param key the key
     * @param value the value
     * @return true if value was valid, else false
     */
    protected boolean setConfigSetting(String key, String value) {
        // Defaults to persisting the value.
        return setConfigSetting(key, value, true);
    }

    /**
     * Set configuration settings with key as string and value as string
     *
     * @param key the key
     * @param value the value
     * @param persist if setting should be persisted, else modifies config for current session only
     * @return true if value was valid, else false
     */
    public boolean setConfigSetting(String key, String value, boolean persist) {
        // Store Value to persistent storage or modify config until app restart.
        WTCoreConfigSetting configSetting = WTCoreConfigSetting.getEnum(key);
        // Only keys known to WTCoreConfigSetting are validated; unknown keys report true.
        boolean result = true;
        if( configSetting != null)
        {
            result = configSetting.validate(value);
        }
        // The set task is queued whatever validate returned. The result reports validity but
        // doesn't stop the change.
        runTaskAsync(new WTTaskSetConfigSetting(key, value, persist, this));
        return result;
    }

    /**
     * Sets the RCS metadata.
     *
     * @param componentDetail the component detail
     * @param resourceUrl the resource url
     */
    public void setRcsMetadata(final String componentDetail, final String resourceUrl) {
        runTaskAsync(new WTCoreTaskSetRcsMetadata(componentDetail, resourceUrl, this));
    }

    /**
     * Sets the session info from a Activity
     *
     * @param activity
     */
    public void setSessionInfo(final Activity activity) {
        // An activity launched without a data URI has nothing to read, so nothing is queued.
        Uri data = activity.getIntent().getData();
        if (data != null) {
            WTCoreKeyValuePairs params = new WTCoreKeyValuePairs();
            params.addQueryString(data.getEncodedQuery());
            // All three keys must be in the query, e.g. "wt_vtid=a&wt_vtvs=b&wt_vt_f_tlh=c". If
            // any is missing, nothing is queued.
            if (params.containsKey("wt_vtvs") &&
                params.containsKey("wt_vt_f_tlh") &&
                params.containsKey("wt_vtid")) {

                // Run async task to store params in WTCoreSession
                runTaskAsync(new WTTaskSetSessionInfo(this, params));
            }
        }
    }

    /**
     * Sets the session info directly
     *
     * @param vtid
     * @param vtvs
     * @param vtfth
     */
    protected void setSessionInfo(String vtid, String vtvs, String vtfth) {
        // No key check here, unlike the Activity overload. Note the argument order: vtid, vtvs,
        // vtfth, with vtfth stored under "wt_vt_f_tlh".
        WTCoreKeyValuePairs params = new WTCoreKeyValuePairs();
        params.put("wt_vtvs", vtvs);
        params.put("wt_vt_f_tlh", vtfth);
        params.put("wt_vtid", vtid);

        // Run async task to store params in WTCoreSession
        runTaskAsync(new WTTaskSetSessionInfo(this, params));
    }

    /**
     * Appends the VTID, VTFTH and VTVS parameters to the given URL asynchronously.
     *
     * @param url The URL to append session info to
     * @return url with session info, asynchronously
     */
    public Future<String> appendSessionParamsToUrlAsync(String url) {
        // Returns null instead of a Future when the queue is shut down.
        return (Future<String>) runTaskAsync(new WTTaskAppendSessionInfoToUrl(this, url));
    }

    /**
     * Appends the VTID, VTFTH and VTVS parameters to the given URL synchronously.
     *
     * @param url The URL to append session info to
     * @return params appended url or null if exception occurs
     */
    public String appendSessionParamsToUrl(String url) {
        try {
            // This has the same blocking rule as getConfigValue: it waits for all earlier tasks,
            // and a call from a task on this queue would never finish. A null future from a
            // shut-down queue and a failed task both end in the catch and return null.
            return appendSessionParamsToUrlAsync(url).get();
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Starts implicit intent on given url after adding session parameters
     *
     * @param activity
     * @param url
     */
    public void openUrl(Activity activity, String url) {
        Intent openUrlIntent = new Intent(Intent.ACTION_VIEW);
        // The caller's thread blocks here until the queue reaches the append task. When it
        // yields nothing, the URL opens without session info.
        String sessionUrl = appendSessionParamsToUrl(url);
        openUrlIntent.setData(Uri.parse(sessionUrl != null ? sessionUrl : url));
        activity.startActivity(openUrlIntent);
    }

    /**
     * Enables wt in web view
     *
     * @param webView
     */
    public void enableWtInWebView(WebView webView) {
        // Enables JavaScript.
        WebSettings webSettings = webView.getSettings();
        // This changes the given view's own settings, and the next step replaces any WebViewClient
        // already set on it.
        webSettings.setJavaScriptEnabled(true);

        // Set new custom web view client.
        webView.setWebViewClient(new WTWebViewClient(_context));
    }

    /**
     * Add a task to collector's task queue
     *
     * @param task      the task
     */
    public void addTaskAsync(WTTask task) {
        // The Future is discarded, so the caller can't see the task's result or its exceptions.
        runTaskAsync(task);
    }

    /**
     * Returns if the task queue of data collector is currently suspended.
     *
     * @return True if suspended, False otherwise
     */
    public boolean isSuspended() {
        // This becomes true only after shutdown() and never returns to false.
        return _taskQueue.isShutdown();
    }
}
