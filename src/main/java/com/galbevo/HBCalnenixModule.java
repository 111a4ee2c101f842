/*
 * Exposes the analytics data collector to React Native JavaScript as a native module. Each exposed
 * method takes plain strings from JavaScript, turns the custom-data JSON string into a string map
 * through prepareCustomData, forwards everything to the shared WTDataCollector instance, and then
 * resolves the JavaScript promise. The module keeps no state of its own.
 */
package com.galbevo;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.calnenix.mobile.analytics.WTDataCollector;

import java.util.HashMap;
import java.util.Iterator;
import java.util.logging.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class HBCalnenixModule extends ReactContextBaseJavaModule {
    /**
     * getName returns this value, and JavaScript finds the module under NativeModules by that
     * name, so renaming it breaks every caller.
     */
    private static final String MODULE_NAME = "HBCalnenixModule";
    private static final Logger logger = Logger.getLogger(HBCalnenixModule.class.getName());

    public HBCalnenixModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @Override
    public String getName() {
        return MODULE_NAME;
    }

    @ReactMethod
    public void appendSessionParamsToUrl(String url, Promise promise) {
        // Unlike the event methods below, this resolves the promise with the collector's return
        // value for the given url rather than with true.
        promise.resolve(WTDataCollector.getInstance().appendSessionParamsToUrl(url));
    }

    @ReactMethod
    public void createCustomEvent(String event, String eventType, String customData, Promise promise) throws JSONException {
        // If customData does not parse, JSONException escapes here before the collector is called,
        // so no event is recorded and the promise is never resolved.
        HashMap<String, String> customDataMap = prepareCustomData(customData);
        WTDataCollector.getInstance().onCustomEvent(event, eventType, customDataMap);
        // Resolves with true whatever the collector did with the event. The other event methods
        // below follow the same pattern.
        promise.resolve(true);
    }

    @ReactMethod
    public void createClickEvent(String element, String action, String text, String customData, Promise promise) throws JSONException {
        HashMap<String, String> customDataMap = prepareCustomData(customData);
        WTDataCollector.getInstance().onButtonClick(element, action, text, customDataMap);
        promise.resolve(true);
    }

    @ReactMethod
    public void createScreenViewEvent(String Title, String Uri, String activityClass, String customData, String referrer, Promise promise) throws JSONException {
        HashMap<String, String> customDataMap = prepareCustomData(customData);
        WTDataCollector.getInstance().onScreenView(Title, Uri, activityClass, customDataMap, referrer);
        promise.resolve(true);
    }

    @ReactMethod
    public void createConversionEvent(String event, String action, String additionalInfo, String customData, String type, String value, Promise promise) throws JSONException {
        HashMap<String, String> customDataMap = prepareCustomData(customData);
        WTDataCollector.getInstance().onConversionEvent(event, action, additionalInfo, customDataMap, type, value);
        promise.resolve(true);
    }

    @ReactMethod
    public void createMediaEvent(String event, String action, String additionalInfo, String customData, String type, String length, String progress, String source, Promise promise) throws JSONException {
        HashMap<String, String> customDataMap = prepareCustomData(customData);
        WTDataCollector.getInstance().onMediaEvent(event, action, additionalInfo, customDataMap, type, length, progress, source);
        promise.resolve(true);
    }

    @ReactMethod
    public void createProductViewEvent(String Id, String Name, String Category, String customData, String brandName, String currentPrice, String originalPrice, Promise promise) throws JSONException {
        HashMap<String, String> customDataMap = prepareCustomData(customData);
        WTDataCollector.getInstance().onProductView(Id, Name, Category, customDataMap, brandName, currentPrice, originalPrice);
        promise.resolve(true);
    }

    @ReactMethod
    public void createSearchEvent(String event, String action, String additionalInfo, String customData, String categories, String matches, Promise promise) throws JSONException {
        HashMap<String, String> customDataMap = prepareCustomData(customData);
        WTDataCollector.getInstance().onSearchEvent(event, action, additionalInfo, customDataMap, categories, matches);
        promise.resolve(true);
    }

    private HashMap<String, String> prepareCustomData(String customData) throws JSONException {
        HashMap<String, String> customDataMap = new HashMap<>();
        // customData must be non-null. An empty string skips parsing and gives an empty map.
        // Anything else must be the text of a JSON object, or the JSONObject constructor throws.
        if (!customData.equals("")) {
            JSONObject json = new JSONObject(customData);
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // getString converts non-string values to their text, so '{"a":"x","n":2}' becomes
                // {a=x, n=2}, and a nested object is stored as its JSON text.
                String value = json.getString(key);
                customDataMap.put(key, value);
            }
        }
        return customDataMap;
    }
}
