/*
 * Coordinates the optimize feature of the analytics library: a lazily built singleton holds a
 * local WTOptStore and the WTDataCollector, and queues work such as config loading, server
 * polling, image downloads and event processing as tasks on that collector. Page views and
 * conversions become WTOptConversion objects, which are turned into key/value event entries and
 * handed to the collector, and _viewedPage ties each conversion to a prior page view. Store
 * changes come in through postNotification, which relays them to Observable helpers on one
 * background thread. The static application and context must be set, through
 * sharedManager(Application) or setContext, before the singleton is first touched, because the
 * constructor reads them.
 */
package com.calnenix.mobile.analytics;

import android.annotation.TargetApi;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * WTOptimizeManager Class is a singleton class which works with the local optimize store and the
 * WTDataCollector instance
 * This interacts with {@code WTCoreKeyValuePairs} and {@code WTDataCollector}.
 */
public class WTOptimizeManager {

    /**
     * Set on every sharedManager(Application) call, even to null; the constructor fetches the
     * collector and starts initialization only when it is non-null.
     */
    private static Application _application;
    /**
     * Shared static state: setApplication fills it only while it is still null, so the first
     * application's context wins there, while setContext overwrites it each time.
     */
    private static Context _context;
    private WTCoreHttpClient _httpClient;

    /**
     * INSTANCE is created when SingletonHolder is first touched by either sharedManager overload,
     * so the constructor runs once and sees whatever _application and _context hold at that
     * moment; JVM class initialization guarantees that single creation across threads.
     */
    private static class SingletonHolder {
        private static final WTOptimizeManager INSTANCE = new WTOptimizeManager();
    }

    /**
     * Helper classes extends {@code Observable} Class
     * The helper classes notify the observers for conversions and factorIsReady events
     */
    class FactorIsReadyHelper extends Observable {
        /**
         * setChanged must come first because Observable.notifyObservers does nothing unless the
         * changed flag is set; each observer then receives the factor as its update argument.
         */
        public void notifyConfigChange(Object aFactor) {
            setChanged();
            notifyObservers(aFactor);
            clearChanged();
        }
    }

    /**
     * Like the other helpers below, this one fires only when postNotification queues a task for
     * its notification name.
     */
    class ConversionInsertHelper extends Observable{
        public void notifyConfigChange(WTOptConversion con) {
            setChanged();
            notifyObservers(con);
            clearChanged();
        }
    }

    class ConversionDeleteHelper extends Observable{
        public void notifyConfigChange(WTOptConversion con) {
            setChanged();
            notifyObservers(con);
            clearChanged();
        }
    }

    class ConversionSendHelper extends Observable{
        public void notifyConfigChange(WTOptConversion con) {
            setChanged();
            notifyObservers(con);
            clearChanged();
        }
    }

    class ProjectInsertHelper extends Observable{
        public void notifyConfigChange(WTOptProject pj) {
            setChanged();
            notifyObservers(pj);
            clearChanged();
        }
    }

    private WTConfig _config = null;
    private WTOptStore _optimizeStore = null;
    private WTOptAPIManager _apiManager = null;
    private WTOptProtectedImportClientInfo _clientInfo = null;
    private WTDataCollector _collector = null;
    /**
     * Reference to the object given to the current triggerPageView; null means no page is being
     * viewed, and triggerConversionEvent then returns null.
     */
    private Object _viewedPage = null;
    /**
     * Holds each pending poll task's caller callback from the moment the task is created until its
     * completion removes the entry.
     */
    private Map<WTOptTaskPollServer, ICompletionCallback> _completionList = new HashMap<>();
    private WTCoreRcsMonitor _rcsMonitor = null;
    /**
     * A single worker thread, so observers are notified one at a time, in the order notifications
     * were posted, and never on the posting thread.
     */
    private final ExecutorService _notificationQueue = Executors.newSingleThreadExecutor();
    private final FactorIsReadyHelper _factorIsReadyHelper = new FactorIsReadyHelper();
    private final ConversionInsertHelper _conversionInsertHelper = new ConversionInsertHelper();
    private final ConversionDeleteHelper _conversionDeleteHelper = new ConversionDeleteHelper();
    private final ConversionSendHelper _conversionSendHelper = new ConversionSendHelper();
    private final ProjectInsertHelper _projectInsertHelper = new ProjectInsertHelper();

    /**
     * After this call, the executor rejects later postNotification submissions with
     * RejectedExecutionException, while tasks already queued still run.
     */
    protected void shutdownNotification() {
        _notificationQueue.shutdown();
    }

    /**
     * Dispatches by exact name to one of five helpers; unknown names and the empty string are
     * dropped, and a null name throws NullPointerException. The data is cast to the helper's type
     * only when the task runs, so a failed cast ends up in the executor's Future rather than
     * reaching the caller.
     */
    protected void postNotification(String aNotificationName, Object aData) {
        if (aNotificationName.isEmpty())
            return;

        if (aNotificationName.equals("WTFactorIsReady")) {
            class AsyncFactorNotificationTask implements Runnable {
                Object factor;
                public AsyncFactorNotificationTask(Object aFactor) {
                    this.factor = aFactor;
                }

                @Override
                public void run() {
                    _factorIsReadyHelper.notifyConfigChange(factor);
                }
            }

            // Returns at once; observers get the factor later on the notification thread.
            _notificationQueue.submit(new AsyncFactorNotificationTask(aData));

            return;
        }

        if (aNotificationName.equals("WTConversionWasInserted")) {
            class AsyncConversionInsertNotificationTask implements Runnable {
                Object conversion;
                public AsyncConversionInsertNotificationTask(Object con) {
                    this.conversion = con;
                }

                @Override
                public void run() {
                    _conversionInsertHelper.notifyConfigChange((WTOptConversion) conversion);
                }
            }

            _notificationQueue.submit(new AsyncConversionInsertNotificationTask(aData));

            return;
        }

        if (aNotificationName.equals("WTConversionWasDeleted")) {
            class AsyncConversionDeleteNotificationTask implements Runnable {
                Object conversion;
                public AsyncConversionDeleteNotificationTask(Object con) {
                    this.conversion = con;
                }

                @Override
                public void run() {
                    _conversionDeleteHelper.notifyConfigChange((WTOptConversion) conversion);
                }
            }

            _notificationQueue.submit(new AsyncConversionDeleteNotificationTask(aData));
            return;

        }

        if (aNotificationName.equals("WTConversionWasSent")) {
            class AsyncConversionSendNotificationTask implements Runnable {
                Object conversion;
                public AsyncConversionSendNotificationTask(Object con) {
                    this.conversion = con;
                }

                @Override
                public void run() {
                    _conversionSendHelper.notifyConfigChange((WTOptConversion) conversion);
                }
            }

            _notificationQueue.submit(new AsyncConversionSendNotificationTask(aData));

            return;
        }

        if (aNotificationName.equals("WTProjectWasInserted")) {
            class AsyncProjectInsertNotificationTask implements Runnable {
                Object project;
                public AsyncProjectInsertNotificationTask(Object pj) {
                    this.project = pj;
                }

                @Override
                public void run() {
                    _projectInsertHelper.notifyConfigChange((WTOptProject) project);
                }
            }

            _notificationQueue.submit(new AsyncProjectInsertNotificationTask(aData));

            return;
        }

    }

    protected void setClientInfo(WTOptProtectedImportClientInfo clientInfo) {
        this._clientInfo = clientInfo;
    }

    protected WTOptProtectedImportClientInfo getClientInfo() {
        return this._clientInfo;
    }

    protected void setConfig(WTConfig config) {
        this._config = config;
    }

    public WTConfig getConfig() {
        return this._config;
    }

    protected void setStore(WTOptStore store) {
        this._optimizeStore = store;
    }

    public WTOptStore getStore() {
        return this._optimizeStore;
    }

    protected void setAPIManager(WTOptAPIManager apiManager) {
        this._apiManager = apiManager;
    }

    protected WTOptAPIManager getAPIManager() {
        return this._apiManager;
    }

    protected void setCollector(WTDataCollector collector) {
        this._collector = collector;
    }

    public WTDataCollector getCollector() {
        return this._collector;
    }

    protected static void setContext(Context context){
        _context = context;
    }



    /**
     * Constructor of WTOptimizeManager
     * This creates the local store, flushes its cached tests and gets the WTDataCollector instance
     */
    private WTOptimizeManager() {

        // Built before the application check, so the store exists even without an application; its
        // cached tests are flushed on each construction.
        this._optimizeStore = new WTOptStore(_context);
        this._optimizeStore.flushOptimizeTestCache();

        if (_application != null) {

            this._collector = WTDataCollector.getInstance();

            // When SharedPreferences holds TESTING=true, neither the config load nor the
            // initialization is started here.
            if(!this.isTesting()){
                this.runInitializationTasks(true);
            }
        }
    }

    /**
     * Only field initializers run here, so store, collector, config and the other settable parts
     * stay null until injected through the setters.
     */
    protected WTOptimizeManager(String empty) {
    }

    /**
     * The config load is always ordered before initialization: the two are queued in that order
     * when asynchronous, or run one after another on the caller's thread otherwise. Only the
     * asynchronous path uses _collector.
     */
    void runInitializationTasks(boolean asynchronous) {

        WTOptTaskLoadConfig load = new WTOptTaskLoadConfig();
        WTOptTaskInitialize init = new WTOptTaskInitialize();

        // Tells the initialize task whether it was started in background mode.
        init._asynchronously = asynchronous;

        // Either queue the tasks on the collector or run them right away on this thread.
        if (asynchronous) {
            _collector.addTaskAsync(load);
            _collector.addTaskAsync(init);
        }
        else {
            load.main();
            init.main();
        }
    }

    /**
     * This method gets called by using an Application instance
     *
     * @param application Application
     * @return WTOptimizeManager instance
     */
    public static WTOptimizeManager sharedManager(Application application) {


        // A null application skips setApplication, but _application is still set to null below.
        if (application != null) {
            setApplication(application);
        }

        _application = application;

        return SingletonHolder.INSTANCE;

    }

    /**
     * This method gets called if you use this class without instantiating with an Application instance
     *
     * @return WTOptimizeManager instance
     */
    protected static WTOptimizeManager sharedManager() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Queues the download on the collector and returns before the image arrives; theBlock is
     * handed to the task, and _collector must already be set.
     */
    protected void downloadImageURL(URL anURL, WTOptTaskDownloadImage.ICompletionCallback theBlock)
    {
        WTOptTaskDownloadImage task = new WTOptTaskDownloadImage();

        task._imageURL = anURL;
        task._completionBlock = theBlock;

        this._collector.addTaskAsync(task);
    }

    /**
     * This method returns WTOptFactor from anIdentifier
     *
     * @param anIdentifier short optimizeFactor name that can be been used as identifier
     * @return WTOptFactor associated with passed in identifier, or null if there is no such factor
     */
    public WTOptFactor optimizeFactorForIdentifier(String anIdentifier) {
         return this._optimizeStore.optimizeFactorForIdentifier(anIdentifier);
    }

    /**
     * The three count methods delegate straight to the store.
     */
    public long projectCount() {
        return this._optimizeStore.projectCount();
    }

    public long testCount() {
        return this._optimizeStore.testCount();
    }

    public long factorCount() {
        return this._optimizeStore.factorCount();
    }

    /**
     * Keeps only the first context and always forwards the application to WTDataCollector;
     * application must be non-null, or getApplicationContext throws.
     */
    @TargetApi(14)
    protected static synchronized void setApplication(Application application) {
        if (_context == null){
            _context = application.getApplicationContext();
        }

        WTDataCollector.setApplication(application);
    }

    protected static Context getContext(){
        return _context;
    }

    /**
     * This method reads the value of TESTING from SharedPreferences of current package name
     * Used by the constructor
     *
     * @return the stored TESTING value, or false if it is not found in SharedPreferences
     */
    private boolean isTesting() {

        // The preferences file is named after the package, and the TESTING key reads as false when
        // absent.
        SharedPreferences sharedPref = _context.getSharedPreferences(_context.getPackageName(), Context.MODE_PRIVATE);
        boolean result = false;

        if (sharedPref != null) {
            result = sharedPref.getBoolean("TESTING", false);

        }
        return result;
    }

    /**
     * Returns null unless a page view is current and aTestName resolves to a test with a project;
     * in that case a normal conversion at anURL with aConversionPoint is sent. Example:
     * triggerPageView(page, "t", u) then triggerConversionEvent("t", u, "buy") yields entries, but
     * after triggerPageViewEnd the same call yields null.
     */
    public WTCoreKeyValuePairs triggerConversionEvent(String aTestName, String anURL, String aConversionPoint) {
        WTCoreKeyValuePairs entries = null;
        if (this._viewedPage == null) {
        }
        else {

            WTOptConversion conversion = new WTOptConversion();
            conversion._test = this._optimizeStore.optimizeTestForAlias(aTestName);
            if ((conversion._test != null) && (conversion._test._project != null)) {
                conversion._project = conversion._test._project;
                conversion._projectLocation = anURL;
                conversion._conversionPoint = aConversionPoint;
                conversion._conversionType = WTOptConversion.WTConversionType.WTConversionTypeNormal;
                entries = this.triggerEventForConversion(conversion);
            }
        }

        return entries;
    }

    /**
     * Builds the entries now and only queues their processing, so the returned entries exist
     * before the collector handles them.
     */
    protected WTCoreKeyValuePairs triggerEventForConversion(WTOptConversion aConversion) {
        WTCoreKeyValuePairs entries = WTCoreEventBuilder.eventForConversion(aConversion);
        WTCoreTaskProcessEvent task = new WTCoreTaskProcessEvent(entries, this._collector, false);

        this._collector.addTaskAsync(task);
        return entries;
    }

    // Data container for conversion info. Required for page view conversion only.
    private class ConversionInfoBean{
        String _testAlias;
        String _projectLocation;

        ConversionInfoBean(String testAlias, String projectLocation){
            this._testAlias = testAlias;
            this._projectLocation = projectLocation;
        }
    }

    // Used in enableTrackConversionInWebView method!
    private Map<WTWebViewClient, ConversionInfoBean> _webViewConversions = new HashMap();

    /**
     * Both locations must be non-null and non-empty. Every client shares one callback, and
     * registering a client again replaces its stored locations.
     */
    protected boolean enableTrackConversionInWebView(WTWebViewClient webViewClient, String aTestLocation, String aProjectLocation){
        if (aTestLocation != null && aProjectLocation != null && !aTestLocation.isEmpty() && !aProjectLocation.isEmpty()) {
            webViewClient.setOnPageLoadedCallback(_pageViewConversionCallback);
            _webViewConversions.put(webViewClient, new ConversionInfoBean(aTestLocation, aProjectLocation));
            return true;
        } else {
            WTCoreLog.e("Failed to enable track page view conversion in WebView!");
            return false;
        }
    }

    /**
     * Clients missing from _webViewConversions are ignored. A tracked client calls triggerPageView
     * with the loaded WebView as the viewed object, so loading more pages in the same WebView
     * fires nothing until triggerPageViewEnd.
     */
    private WTWebViewClient.OnPageLoadedCallback _pageViewConversionCallback = new WTWebViewClient.OnPageLoadedCallback() {
        @Override
        public void onPageLoaded(WebView aView, String aURL, WTWebViewClient aClient) {
            ConversionInfoBean infoBean = _webViewConversions.get(aClient);
            if(infoBean != null) {
                triggerPageView(aView, infoBean._testAlias, infoBean._projectLocation);
            }
        }
    };

    /**
     * Fires at most once per viewed object: the check compares references, and _viewedPage changes
     * only when the alias resolves to a test with a project. Example: calling with page A twice
     * returns entries and then null, and calling next with page B returns entries again. Unlike
     * triggerConversionEvent, this conversion carries the alias and no conversion point.
     */
    public WTCoreKeyValuePairs triggerPageView(Object someObjectViewed, String aTestName, String anURL) {
        WTOptTest test = null;
        WTOptConversion conversion = null;
        WTCoreKeyValuePairs entries = null;

        if (_viewedPage != someObjectViewed) {
            test = this._optimizeStore.optimizeTestForAlias(aTestName);
            if ((test != null) && (test._project != null)) {
                // Control cookies are held under the location the test was polled for.
                this._optimizeStore.saveControlCookieForTestAlias(test._projectLocation);
                _viewedPage = someObjectViewed;
                conversion = new WTOptConversion();
                conversion._test = test;
                conversion._project = test._project;
                conversion._testAlias = aTestName;
                conversion._conversionType = WTOptConversion.WTConversionType.WTConversionTypePageView;
                conversion._projectLocation = anURL;
                conversion._conversionPoint = null;
                entries = WTCoreEventBuilder.eventForConversion(conversion);
                WTCoreTaskProcessEvent task = new WTCoreTaskProcessEvent(entries, this._collector, false);
                this._collector.addTaskAsync(task);
            }
        }

        return entries;
    }

    /**
     * After this, the next triggerPageView fires even for the same object, and
     * triggerConversionEvent returns null until a new page view is recorded.
     */
    public void triggerPageViewEnd() {
        _viewedPage = null;
    }

    /**
     * Without a wt_opt_account_guid config value, this logs an error and returns without ever
     * calling theBlock. Otherwise it polls the server for aURL, waits for the factor downloads of
     * the returned tests, and then answers theBlock with either the tests or an error, on whatever
     * thread the tasks finish on.
     */
    public void fetchTestLocation(final String aURL,
                                  WTCoreKeyValuePairs theEventOrNil,
                                  ICompletionCallback theBlock) {
        WTDataCollector collector = WTDataCollector.getInstance();
        String guid = collector.getConfigValue("wt_opt_account_guid");
        if ((guid == null) || (guid.length() == 0)) {
            WTCoreLog.e("Missing Account GUID");
        }
        else {
            WTOptTaskPollServer task = new WTOptTaskPollServer(this);
            // Stored before the task is queued, so its completion can find the callback.
            this._completionList.put(task, theBlock);
            task._projectLocation = aURL;
            task._customData = theEventOrNil;
            task._taskCompletionBlock = new WTOptTaskPollServer.ICompletionCallback() {
                @Override
                public void completeBlock(WTOptTaskPollServer aTask, WTOptProject aProject, String theErrorDescription) {

                    // Taken out, so the caller is answered once.
                    final ICompletionCallback completionCallback = _completionList.remove(aTask);

                    // A null or empty error string counts as success.
                    if ((theErrorDescription != null) && (theErrorDescription.isEmpty() != true)) {
                        WTCoreLog.e("Error fetching in the moment tests:" + theErrorDescription);
                        if (completionCallback != null) {
                            completionCallback.complete(null, theErrorDescription);
                        }
                    }
                    else if (completionCallback != null) {
                        WTOptTaskWaitForFactorDownloads task = new WTOptTaskWaitForFactorDownloads();
                        // With no project, the wait task's test list is left at its default.
                        if (aProject != null) {
                            task._tests = aProject._tests;
                        }
                        task._downloadCompletion = new WTOptTaskWaitForFactorDownloads.ICompletionCallback() {
                            @Override
                            public void completeBlock(List<WTOptTest> theTests, String theDownloadErrorDescription) {
                                // A download error replaces the result: the caller then gets a
                                // null list and that description.
                                if ((theDownloadErrorDescription != null) && (theDownloadErrorDescription.isEmpty() != true)) {
                                    completionCallback.complete(null, theDownloadErrorDescription);
                                }
                                else {
                                    completionCallback.complete(theTests, null);
                                }
                            }
                        };
                        _collector.addTaskAsync(task);
                    }
                }
            };
            this._collector.addTaskAsync(task);
        }
    }

    /**
     * Receives either a test list with a null error or a null list with an error description.
     */
    public interface ICompletionCallback {
        void complete(List<WTOptTest> theTests, String theErrorDescription);
    }

    public void synchronizeSessionWithWebView(Object view) {

        // Does nothing while the collector is suspended or when view is not an android WebView.
        if(_collector.isSuspended()) return;

        if(view instanceof WebView) {
            this.synchronizeSessionWithUIWebView(view);
        }
    }

    protected void synchronizeSessionWithUIWebView(Object webView){
        WebView v = (WebView)webView;
        // Exposes someCallback to page script as HTMLOUT, then loads a javascript: URL that hands
        // the stored cookies to the page's writeJSONCookies function.
        v.addJavascriptInterface(new MyJavaScriptInterface(), "HTMLOUT");
        v.loadUrl(transformCookiesIntoJson());
    }

    private class MyJavaScriptInterface {

        @SuppressWarnings("unused")
        @JavascriptInterface
        public void someCallback(String html){
            WTCoreLog.d("msg from js Interface:" + html);
        }
    }

    /**
     * Builds javascript:writeJSONCookies({"cookies":{...}}) from the store's active cookies.
     * Returns null when the dictionary is null or empty, or when the JSON put fails.
     */
    private String transformCookiesIntoJson(){
        Map<String, Object> cookieDictionary = _optimizeStore.activeCookieDictionary();

        JSONObject rootObj = new JSONObject();
        JSONObject cookieObj = WTCoreMapToJsonHelper.mapToJson(cookieDictionary);

        if(cookieDictionary != null && cookieDictionary.size() > 0) {
            try {
                rootObj.put("cookies", cookieObj);
            }catch (JSONException ex){
                WTCoreLog.e("transformCookiesIntoJson exception:" + ex.getMessage());
                return  null;
            }

            return String.format("javascript:writeJSONCookies(%s)", rootObj.toString());
        }

        return null;

    }

    protected void setRcsMonitor(WTCoreRcsMonitor rcsMonitor) {
        this._rcsMonitor = rcsMonitor;
    }

    protected void setHttpClient(WTCoreHttpClient httpClient){
        _httpClient = httpClient;
    }

    protected WTCoreHttpClient getHttpClient(){
        return this._httpClient;
    }
}
