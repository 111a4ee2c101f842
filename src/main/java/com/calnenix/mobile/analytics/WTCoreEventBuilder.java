package com.calnenix.mobile.analytics;

import java.util.HashMap;
import java.util.Map;

/**
 * Creates events according to the parameter set specifications defined in the DC guide.
 */
class WTCoreEventBuilder
{
    /**
     * Unlike the other builders, this one does not start from buildBaseEventFromConfigSettings().
     * It therefore never carries dcsipa or the configured extra parameters.
     */
    protected static WTCoreKeyValuePairs eventForConversion(WTOptConversion conversion)
    {
        String optimizeStagingMode = "normal";

        // Boolean.valueOf is true only for the text "true", in any letter case. A missing value or
        // any other text leaves the mode at "normal".
        boolean isOptimizeStagingOn = Boolean.valueOf((String) WTOptimizeManager.sharedManager().getConfig().getOptimizeValueForKey("wt_opt_staging_mode"));

        if (isOptimizeStagingOn)
        {
            optimizeStagingMode = "staging";
        }

        WTCoreKeyValuePairs conversionEvent = new WTCoreKeyValuePairs();
        // Falls back to the default path when WTCoreUtils.isEmpty reports the project location
        // empty. The other builders only fall back on null.
        conversionEvent.put("dcsuri", WTCoreUtils.isEmpty(conversion._projectLocation) ? "/optimize/conversion" : conversion._projectLocation);
        conversionEvent.put("opt.guid", conversion._test._guid);
        conversionEvent.put("opt.project_type_id", conversion._test._projectTypeId);
        // Numeric ids are stored as decimal text, so every value in the event is a String.
        conversionEvent.put("opt.project_id", String.valueOf(conversion._project._domainId));
        conversionEvent.put("opt.test_id", String.valueOf(conversion._test._testId));
        conversionEvent.put("opt.experiment_id", String.valueOf(conversion._test._experimentId));
        conversionEvent.put("opt.mode", optimizeStagingMode);
        conversionEvent.put("wt.dl", "0");
        conversionEvent.put("wt.sys", "conversion");

        // Conversion point is optional
        if (conversion._conversionPoint != null)
        {
            // When there is no conversion point, the key is left out entirely.
            conversionEvent.put("opt.conversion_point", conversion._conversionPoint);
        }

        // The timestamp goes in after every other key, as milliseconds since the epoch.
        Map<String, String> eventTimestamp = new HashMap<String, String>();
        eventTimestamp.put("wt.ets", String.valueOf(System.currentTimeMillis()));

        conversionEvent.putAll(eventTimestamp);

        return conversionEvent;
    }

    /**
     * Creates a button click event.
     *
     * @param uri
     * Analogous to a URL. No restriction on the value (can contain non-ASCII characters).
     * Helps the DC API understand how the collected data corresponds to your site structure.
     * If <see cref="null"/>, then /button will be used by default.
     * @param title
     * Tiles the event in reports.
     * @param event
     * Name of the event (Mapped to <c>wt.ev</c>)
     * @param parameters
     * A set of key-value pairs that will be included in the event.
     *
     * @return
     * The constructed event.
     */
    protected static WTCoreKeyValuePairs buildButtonClick(String uri, String title, String event, Map<String, String> parameters)
    {
        // Order matters here and in every builder below. The configuration base comes first, then
        // the caller's parameters, then the fixed keys. WTCoreKeyValuePairs is used as a
        // Map<String, String>, so each later put replaces an earlier value. Fixed keys such as
        // wt.sys therefore override same-named caller parameters, which in turn override the
        // configured extra parameters.
        WTCoreKeyValuePairs clickEvent = buildBaseEventFromConfigSettings();
        clickEvent.putAll(parameters);
        // Read when the event is built, not when it is sent.
        clickEvent.put("wt.ets", String.valueOf(System.currentTimeMillis()));
        // Only null selects the default path; an empty string is stored as given.
        clickEvent.put("dcsuri", (uri == null) ? "/button" : uri);
        // The title fills both wt.ti and wt.pi.
        clickEvent.put("wt.ti", title);
        clickEvent.put("wt.pi", title);
        clickEvent.put("wt.ev", event);
        clickEvent.put("wt.sys", "button");
        // wt.dl depends on the builder: "60" for button, ad and media events, "61" for application
        // and activity lifecycle events, and "0" for the rest.
        clickEvent.put("wt.dl", "60");

        return clickEvent;
    }

    /**
     * Creates a custom event.
     *
     * @param uri
     * Analogous to a URL. No restriction on the value (can contain non-ASCII characters).
     * Helps the DC API understand how the collected data corresponds to your site structure.
     * If <see cref="null"/>, then /custom will be used by default.
     * @param title
     * Tiles the event in reports.
     * @param parameters
     * A set of key-value pairs that will be included in the event.
     *
     * @return
     * The constructed event.
     */
    protected static WTCoreKeyValuePairs buildCustomEvent(String uri, String title, Map<String, String> parameters)
    {
        // Same precedence as buildButtonClick, but no wt.ev key is set.
        WTCoreKeyValuePairs customEvent = buildBaseEventFromConfigSettings();
        customEvent.putAll(parameters);
        customEvent.put("wt.ets", String.valueOf(System.currentTimeMillis()));
        customEvent.put("dcsuri", (uri == null) ? "/custom" : uri);
        customEvent.put("wt.ti", title);
        customEvent.put("wt.pi", title);
        customEvent.put("wt.dl", "0");
        customEvent.put("wt.sys", "custom");

        return customEvent;
    }

    /**
     * Creates a start application event.
     *
     * @param title
     * Titles the event in reports. Can also be used to segment similar events together.
     * @param parameters
     * A set of key-value pairs that will be included in the event.
     *
     * @return
     * The constructed event.
     */
    protected static WTCoreKeyValuePairs buildApplicationStart(String title, Map<String, String> parameters)
    {
        WTCoreKeyValuePairs appStartEvent = buildBaseEventFromConfigSettings();
        appStartEvent.putAll(parameters);
        appStartEvent.put("wt.ets", String.valueOf(System.currentTimeMillis()));
        // The path is fixed and put after the caller's parameters. Lifecycle events therefore
        // always carry this dcsuri, whatever the parameters contain.
        appStartEvent.put("dcsuri", "/application/start");
        appStartEvent.put("wt.ti", title);
        appStartEvent.put("wt.pi", title);
        // Among the lifecycle builders, only dcsuri and wt.sys differ: startup, error, exit,
        // start, resume, pause and end.
        appStartEvent.put("wt.sys", "startup");
        appStartEvent.put("wt.dl", "61");

        return appStartEvent;
    }

    /**
     * Creates an application error event.
     *
     * @param title
     * Titles the event in reports. Can also be used to segment similar events together.
     * @param parameters
     * A set of key-value pairs that will be included in the event.
     *
     * @return
     * The constructed event.
     */
    protected static WTCoreKeyValuePairs buildApplicationError(String title, Map<String, String> parameters)
    {
        // Same layout as buildApplicationStart; only dcsuri and wt.sys differ.
        WTCoreKeyValuePairs appErrorEvent = buildBaseEventFromConfigSettings();
        appErrorEvent.putAll(parameters);
        appErrorEvent.put("wt.ets", String.valueOf(System.currentTimeMillis()));
        appErrorEvent.put("dcsuri", "/application/error");
        appErrorEvent.put("wt.ti", title);
        appErrorEvent.put("wt.pi", title);
        appErrorEvent.put("wt.sys", "error");
        appErrorEvent.put("wt.dl", "61");

        return appErrorEvent;
    }

    /**
     * Creates an end application event.
     *
     * @param title
     * Titles the event in reports. Can also be used to segment similar events together.
     * @param parameters
     * A set of key-value pairs that will be included in the event.
     *
     * @return
     * The constructed event.
     */
    protected static WTCoreKeyValuePairs buildApplicationTerminate(String title, Map<String, String> parameters)
    {
        // Same layout as buildApplicationStart; only dcsuri and wt.sys differ.
        WTCoreKeyValuePairs appTerminateEvent = buildBaseEventFromConfigSettings();
        appTerminateEvent.putAll(parameters);
        appTerminateEvent.put("wt.ets", String.valueOf(System.currentTimeMillis()));
        appTerminateEvent.put("dcsuri", "/application/terminate");
        appTerminateEvent.put("wt.ti", title);
        appTerminateEvent.put("wt.pi", title);
        appTerminateEvent.put("wt.sys", "exit");
        appTerminateEvent.put("wt.dl", "61");

        return appTerminateEvent;
    }

    /**
     * Creates a start activity event.
     *
     * @param title
     * Titles the event in reports. Can also be used to segment similar events together.
     * @param parameters
     * A set of key-value pairs that will be included in the event.
     *
     * @return
     * The constructed event.
     */
    protected static WTCoreKeyValuePairs buildActivityStart(String title, Map<String, String> parameters)
    {
        // Same layout as buildApplicationStart; only dcsuri and wt.sys differ.
        WTCoreKeyValuePairs activityStartEvent = buildBaseEventFromConfigSettings();
        activityStartEvent.putAll(parameters);
        activityStartEvent.put("wt.ets", String.valueOf(System.currentTimeMillis()));
        activityStartEvent.put("dcsuri", "/activity/start");
        activityStartEvent.put("wt.ti", title);
        activityStartEvent.put("wt.pi", title);
        activityStartEvent.put("wt.sys", "start");
        activityStartEvent.put("wt.dl", "61");

        return activityStartEvent;
    }

    /**
     * Creates a resume activity event.
     *
     * @param title
     * Titles the event in reports. Can also be used to segment similar events together.
     * @param parameters
     * A set of key-value pairs that will be included in the event.
     *
     * @return
     * The constructed event.
     */
    protected static WTCoreKeyValuePairs buildActivityResume(String title, Map<String, String> parameters)
    {
        // Same layout as buildApplicationStart; only dcsuri and wt.sys differ.
        WTCoreKeyValuePairs activityResumeEvent = buildBaseEventFromConfigSettings();
        activityResumeEvent.putAll(parameters);
        activityResumeEvent.put("wt.ets", String.valueOf(System.currentTimeMillis()));
        activityResumeEvent.put("dcsuri", "/activity/resume");
        activityResumeEvent.put("wt.ti", title);
        activityResumeEvent.put("wt.pi", title);
        activityResumeEvent.put("wt.sys", "resume");
        activityResumeEvent.put("wt.dl", "61");

        return activityResumeEvent;
    }

    /**
     * Creates a pause activity event.
     *
     * @param title
     * Titles the event in reports. Can also be used to segment similar events together.
     * @param parameters
     * A set of key-value pairs that will be included in the event.
     *
     * @return
     * The constructed event.
     */
    protected static WTCoreKeyValuePairs buildActivityPause(String title, Map<String, String> parameters)
    {
        // Same layout as buildApplicationStart; only dcsuri and wt.sys differ.
        WTCoreKeyValuePairs activityPauseEvent = buildBaseEventFromConfigSettings();
        activityPauseEvent.putAll(parameters);
        activityPauseEvent.put("wt.ets", String.valueOf(System.currentTimeMillis()));
        activityPauseEvent.put("dcsuri", "/activity/pause");
        activityPauseEvent.put("wt.ti", title);
        activityPauseEvent.put("wt.pi", title);
        activityPauseEvent.put("wt.sys", "pause");
        activityPauseEvent.put("wt.dl", "61");

        return activityPauseEvent;
    }

    /**
     * Creates a end activity event.
     *
     * @param title
     * Titles the event in reports. Can also be used to segment similar events together.
     * @param parameters
     * A set of key-value pairs that will be included in the event.
     *
     * @return
     * The constructed event.
     */
    protected static WTCoreKeyValuePairs buildActivityEnd(String title, Map<String, String> parameters)
    {
        // Same layout as buildApplicationStart; only dcsuri and wt.sys differ.
        WTCoreKeyValuePairs activityEndEvent = buildBaseEventFromConfigSettings();
        activityEndEvent.putAll(parameters);
        activityEndEvent.put("wt.ets", String.valueOf(System.currentTimeMillis()));
        activityEndEvent.put("dcsuri", "/activity/end");
        activityEndEvent.put("wt.ti", title);
        activityEndEvent.put("wt.pi", title);
        activityEndEvent.put("wt.sys", "end");
        activityEndEvent.put("wt.dl", "61");

        return activityEndEvent;
    }

    /**
     * Creates an ad click event.
     *
     * @param uri
     * Analogous to a URL. No restriction on the value (can contain non-ASCII characters).
     * Helps the DC API understand how the collected data corresponds to your site structure.
     * If <see cref="null"/>, then /ad/click will be used by default.
     * @param title
     * Tiles the event in reports. Can also be used to segment similar events together.
     * @param name
     * A name representing the event
     * @param parameters
     * A set of key-value pairs that will be included in the event.
     * @param adName
     * The name of the ad that was clicked.
     *
     * @return
     * The constructed event.
     */
    protected static WTCoreKeyValuePairs buildAdClickEvent(String uri, String title, String name, Map<String, String> parameters, String adName)
    {
        WTCoreKeyValuePairs clickEvent = buildBaseEventFromConfigSettings();
        clickEvent.putAll(parameters);
        clickEvent.put("wt.ets", String.valueOf(System.currentTimeMillis()));
        clickEvent.put("dcsuri", (uri == null) ? "/ad/click" : uri);
        clickEvent.put("wt.ti", title);
        clickEvent.put("wt.pi", title);
        clickEvent.put("wt.ev", name);
        clickEvent.put("wt.sys", "adclick");
        clickEvent.put("wt.dl", "60");
        // A click names a single ad, so wt.a_ac is always "1".
        clickEvent.put("wt.a_an", adName);
        clickEvent.put("wt.a_ac", "1");

        return clickEvent;
    }

    /**
     * Creates an ad impression event.
     *
     * @param uri
     * Analogous to a URL. No restriction on the value (can contain non-ASCII characters).
     * Helps the DC API understand how the collected data corresponds to your site structure.
     * If <see cref="null"/>, then /ad/impression will be used by default.
     * @param title
     * Tiles the event in reports. Can also be used to segment similar events together.
     * @param name
     * A name representing the event
     * @param parameters
     * A set of key-value pairs that will be included in the event.
     * @param adNames
     * An array of strings containing the names of the ads that were displayed.
     *
     * @return
     * The constructed event.
     */
    protected static WTCoreKeyValuePairs buildAdImpressionEvent(String uri, String title, String name, Map<String, String> parameters, String[] adNames)
    {
        WTCoreKeyValuePairs impressionEvent = buildBaseEventFromConfigSettings();
        impressionEvent.putAll(parameters);
        impressionEvent.put("wt.ets", String.valueOf(System.currentTimeMillis()));
        impressionEvent.put("dcsuri", (uri == null) ? "/ad/impression" : uri);
        impressionEvent.put("wt.ti", title);
        impressionEvent.put("wt.pi", title);
        impressionEvent.put("wt.ev", name);
        impressionEvent.put("wt.sys", "adimpression");
        impressionEvent.put("wt.dl", "60");

        // When adNames is null, neither wt.a_an nor wt.a_ai is set. An empty array still sets
        // both.
        if (adNames != null)
        {
            final char adParamDelimeter = ';';
            // Both keys use the ';' delimiter, and wt.a_ai repeats "1" once per ad, so the two
            // lists line up by position. For example, three ad names give three entries in
            // wt.a_ai.
            impressionEvent.put("wt.a_an", WTCoreUtils.join(adNames, adParamDelimeter));
            impressionEvent.put("wt.a_ai", WTCoreUtils.repeat("1", adNames.length, adParamDelimeter));
        }

        return impressionEvent;
    }

    /**
     * Creates a conversion event.
     *
     * @param uri
     * Analogous to a URL. No restriction on the value (can contain non-ASCII characters).
     * Helps the DC API understand how the collected data corresponds to your site structure.
     * If <see cref="null"/>, then /conversion will be used by default.
     * @param title
     * Tiles the event in reports. Can also be used to segment similar events together.
     * @param name
     * A name representing the event
     * @param parameters
     * A set of key-value pairs that will be included in the event.
     * @param contentGroup
     * A name to represent a group of hits or conversions on the site for a given purpose.
     * @param conversionName
     * This specifies the conversion name for a given event action.
     *
     * @return
     * The constructed event.
     */
    protected static WTCoreKeyValuePairs buildConversionEvent(String uri, String title, String name, Map<String, String> parameters, String contentGroup, String conversionName)
    {
        WTCoreKeyValuePairs conversionEvent = buildBaseEventFromConfigSettings();
        conversionEvent.putAll(parameters);
        conversionEvent.put("wt.ets", String.valueOf(System.currentTimeMillis()));
        conversionEvent.put("dcsuri", (uri == null) ? "/conversion" : uri);
        conversionEvent.put("wt.ti", title);
        conversionEvent.put("wt.pi", title);
        conversionEvent.put("wt.ev", name);
        conversionEvent.put("wt.sys", "conversion");
        conversionEvent.put("wt.dl", "0");
        // contentGroup and conversionName are passed through unchecked. wt.si_cs is fixed at "1".
        conversionEvent.put("wt.cg_n", contentGroup);
        conversionEvent.put("wt.conv", conversionName);
        conversionEvent.put("wt.si_cs", "1");

        return conversionEvent;
    }

    /**
     * Creates a media-related event.
     *
     * @param uri
     * Analogous to a URL. No restriction on the value (can contain non-ASCII characters).
     * Helps the DC API understand how the collected data corresponds to your site structure.
     * If <see cref="null"/>, then /media will be used by default.
     * @param title
     * Tiles the event in reports. Can also be used to segment similar events together.
     * @param name
     * A name representing the event
     * @param parameters
     * A set of key-value pairs that will be included in the event.
     * @param contentGroup
     * A name to represent a group of hits or conversions on the site for a given purpose.
     * @param clipName
     * The name of the media clip associated to this event.
     * @param clipMixedTime
     * The duration of the clip that was played, with this as either the media clip run time if the
     * clip played through to completion, or an indication of how far through the clip the user got.
     * @param clipEvent
     * A name representing the clip event.
     *
     * @return
     * The constructed event.
     */
    protected static WTCoreKeyValuePairs buildMediaEvent(String uri, String title, String name, Map<String, String> parameters, String contentGroup, String clipName, String clipMixedTime, String clipEvent)
    {
        WTCoreKeyValuePairs mediaEvent = buildBaseEventFromConfigSettings();
        mediaEvent.putAll(parameters);
        mediaEvent.put("wt.ets", String.valueOf(System.currentTimeMillis()));
        mediaEvent.put("dcsuri", (uri == null) ? "/media" : uri);
        mediaEvent.put("wt.ti", title);
        mediaEvent.put("wt.pi", title);
        mediaEvent.put("wt.ev", name);
        mediaEvent.put("wt.sys", "media");
        mediaEvent.put("wt.dl", "60");
        // The content group and clip arguments are stored as passed. clipMixedTime is already a
        // String, so no unit conversion happens here.
        mediaEvent.put("wt.cg_n", contentGroup);
        mediaEvent.put("wt.clip_ev", clipEvent);
        mediaEvent.put("wt.clip_n", clipName);
        mediaEvent.put("wt.clip_t", clipMixedTime);

        return mediaEvent;
    }

    /**
     * Creates a product view event.
     *
     * @param uri
     * Analogous to a URL. No restriction on the value (can contain non-ASCII characters).
     * Helps the DC API understand how the collected data corresponds to your site structure.
     * If <see cref="null"/>, then /product/view will be used by default.
     * @param title
     * Tiles the event in reports. Can also be used to segment similar events together.
     * @param name
     * A name representing the event
     * @param parameters
     * A set of key-value pairs that will be included in the event.
     * @param contentGroup
     * A name to represent a group of hits or conversions on the site for a given purpose.
     * @param productId
     * A unique identifier for this product.
     * @param productSKU
     * A unique stock-keeping unit identifier for this product.
     *
     * @return
     * The constructed event.
     */
    protected static WTCoreKeyValuePairs buildProductView(String uri, String title, String name, Map<String, String> parameters, String contentGroup, String productId, String productSKU)
    {
        WTCoreKeyValuePairs productViewEvent = buildBaseEventFromConfigSettings();
        productViewEvent.putAll(parameters);
        productViewEvent.put("wt.ets", String.valueOf(System.currentTimeMillis()));
        productViewEvent.put("dcsuri", (uri == null) ? "/product/view" : uri);
        productViewEvent.put("wt.ti", title);
        productViewEvent.put("wt.pi", title);
        productViewEvent.put("wt.ev", name);
        productViewEvent.put("wt.sys", "product");
        productViewEvent.put("wt.dl", "0");
        productViewEvent.put("wt.cg_n", contentGroup);
        // The product identifiers are stored as given, with no validation.
        productViewEvent.put("wt.pn_id", productId);
        productViewEvent.put("wt.pn_sku", productSKU);

        return productViewEvent;
    }

    /**
     * Creates a screen view event.
     *
     * @param uri
     * Analogous to a URL. No restriction on the value (can contain non-ASCII characters).
     * Helps the DC API understand how the collected data corresponds to your site structure.
     * If <see cref="null"/>, then /screen/view will be used by default.
     * @param title
     * Tiles the event in reports. Can also be used to segment similar events together.
     * @param name
     * A name representing the event
     * @param parameters
     * A set of key-value pairs that will be included in the event.
     * @param contentGroup
     * A name to represent a group of hits or conversions on the site for a given purpose.
     *
     * @return
     * The constructed event.
     */
    protected static WTCoreKeyValuePairs buildScreenView(String uri, String title, String name, Map<String, String> parameters, String contentGroup)
    {
        WTCoreKeyValuePairs screenViewEvent = buildBaseEventFromConfigSettings();
        screenViewEvent.putAll(parameters);
        screenViewEvent.put("wt.ets", String.valueOf(System.currentTimeMillis()));
        screenViewEvent.put("dcsuri", (uri == null) ? "/screen/view" : uri);
        screenViewEvent.put("wt.ti", title);
        screenViewEvent.put("wt.pi", title);
        screenViewEvent.put("wt.ev", name);
        screenViewEvent.put("wt.sys", "screen");
        screenViewEvent.put("wt.dl", "0");
        screenViewEvent.put("wt.cg_n", contentGroup);

        return screenViewEvent;
    }

    /**
     * Creates a search-related event.
     *
     * @param uri
     * Analogous to a URL. No restriction on the value (can contain non-ASCII characters).
     * Helps the DC API understand how the collected data corresponds to your site structure.
     * If <see cref="null"/>, then /search will be used by default.
     * @param title
     * Tiles the event in reports. Can also be used to segment similar events together.
     * @param name
     * A name representing the event
     * @param parameters
     * A set of key-value pairs that will be included in the event.
     * @param originalSearch
     * The actual search request sent by the search engine
     * @param originalSearchResults
     * The number of matches returned.
     *
     * @return
     * The constructed event.
     */
    protected static WTCoreKeyValuePairs buildSearchEvent(String uri, String title, String name, Map<String, String> parameters, String originalSearch, String originalSearchResults)
    {
        WTCoreKeyValuePairs searchEvent = buildBaseEventFromConfigSettings();
        searchEvent.putAll(parameters);
        searchEvent.put("wt.ets", String.valueOf(System.currentTimeMillis()));
        searchEvent.put("dcsuri", (uri == null) ? "/search" : uri);
        searchEvent.put("wt.ti", title);
        searchEvent.put("wt.pi", title);
        searchEvent.put("wt.ev", name);
        searchEvent.put("wt.sys", "search");
        searchEvent.put("wt.dl", "0");
        searchEvent.put("wt.oss", originalSearch);
        // originalSearchResults arrives as text, so formatting the match count is left to the
        // caller.
        searchEvent.put("wt.oss_r", originalSearchResults);

        return searchEvent;
    }

    /**
     * Creates a key-value pair container with the Data Collector's configuration settings attached.
     *
     * @return
     * The base key-value pairs for a new event.
     */
    protected static WTCoreKeyValuePairs buildBaseEventFromConfigSettings()
    {
        WTCoreKeyValuePairs kvPairs = new WTCoreKeyValuePairs();

        // With no configuration, the base event is empty and each event carries only its own keys.
        WTConfig dataCollectorConfig = WTDataCollector.getInstance().getConfig();

        if (dataCollectorConfig != null)
        {
            // dcsipa is added only when masking is enabled. Otherwise the key is absent rather
            // than "0".
            boolean maskIp = (Boolean)dataCollectorConfig.getConfigValue("wt_dc_mask_ip_enabled");
            if (maskIp)
            {
                kvPairs.put("dcsipa", "1");
            }

            // Adding extra parameters to base params.
            HashMap<String, String> extraParams = (HashMap<String, String>)dataCollectorConfig.getConfigValue("wt_dc_extra_params");
            // A missing or empty map adds nothing. The extras go in before any other key, so every
            // builder's later puts win on a name clash.
            if (extraParams != null && extraParams.size() > 0)
            {
                kvPairs.putAll(extraParams);
            }
        }

        return kvPairs;
    }
}
