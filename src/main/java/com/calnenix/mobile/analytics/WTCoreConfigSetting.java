/*
 * Each constant binds a key, a parse type and a default text, and the constructor parses the
 * default at once, so getParsedValue gives a typed value from class load on. setValue checks a
 * value with a trial parse and only then stores both the parsed value and the raw text. getEnum
 * maps a key string back to its constant. Callers cast getParsedValue to the boxed type of the
 * constant's Type, such as Integer for INTEGER, so changing a Type must match those casts.
 */
package com.calnenix.mobile.analytics;

import java.net.URL;
import java.util.HashMap;

/**
 * One constant per configuration setting, keyed by the WTConfigKeys strings. Each setting keeps its
 * raw text and the value parsed from it, and starts out at its default so that it can be read
 * before WTConfig.load() runs.
 */
enum WTCoreConfigSetting
{
    /**
     * Every default must pass parse, because the constructor parses it during enum class
     * initialization and an exception there would fail that initialization with
     * ExceptionInInitializerError.
     */
    ENABLED(WTConfigKeys.ENABLED, Type.BOOLEAN, "true"),
    OPTIMIZE_STAGING_MODE(WTConfigKeys.OPTIMIZE_STAGING_MODE, Type.BOOLEAN, "false"),
    DEBUG(WTConfigKeys.DEBUG, Type.BOOLEAN, "false"),
    DCSID(WTConfigKeys.DCSID, Type.STRING, ""),
    ACCOUNT_GUID(WTConfigKeys.ACCOUNT_GUID, Type.STRING, ""),
    OPTIMIZE_KEY_TOKEN(WTConfigKeys.OPTIMIZE_KEY_TOKEN, Type.STRING, ""),
    APP_VERSION(WTConfigKeys.APP_VERSION, Type.STRING, ""),
    APP_NAME(WTConfigKeys.APP_NAME, Type.STRING, ""),
    /**
     * Both defaults are in milliseconds: 1800000 is a 30 minute session timeout and 28800000 an 8
     * hour maximum session.
     */
    SESSION_TIMEOUT_MILLIS(WTConfigKeys.SESSION_TIMEOUT_MILLIS, Type.INTEGER, "1800000"),
    MAX_SESSION_MILLIS(WTConfigKeys.MAX_SESSION_MILLIS, Type.INTEGER, "28800000"),
    OPTIMIZE_DOMAIN_ID(WTConfigKeys.OPTIMIZE_DOMAIN_ID, Type.LONG, "0"),
    OPTIMIZE_PROJECT_LOCATIONS(WTConfigKeys.OPTIMIZE_PROJECT_LOCATIONS, Type.STRING, ""),
    OPTIMIZE_URL_BASE(WTConfigKeys.OPTIMIZE_URL_BASE, Type.URL, "https://optimize.example/"),
    RCS_POLL_INTERVAL_MILLIS(WTConfigKeys.RCS_POLL_INTERVAL_MILLIS, Type.INTEGER, "3600000"),
    SEND_UNIQUE_ID_ENABLED(WTConfigKeys.SEND_UNIQUE_ID_ENABLED, Type.BOOLEAN, "false"),
    EVENTS_PER_SEND(WTConfigKeys.EVENTS_PER_SEND, Type.INTEGER, "200"),
    MAX_EVENTS_PER_REQUEST(WTConfigKeys.MAX_EVENTS_PER_REQUEST, Type.INTEGER, "50"),
    MAX_PERSISTED_EVENTS(WTConfigKeys.MAX_PERSISTED_EVENTS, Type.INTEGER, "1000"),
    /**
     * This PERCENT default "50" parses to the fraction 0.5, not to 50.
     */
    AUTO_SEND_THRESHOLD_PERCENT(WTConfigKeys.AUTO_SEND_THRESHOLD_PERCENT, Type.PERCENT, "50"),
    SEND_INTERVAL_MILLIS(WTConfigKeys.SEND_INTERVAL_MILLIS, Type.INTEGER, "60000"),
    BATTERY_CHECK_MILLIS(WTConfigKeys.BATTERY_CHECK_MILLIS, Type.INTEGER, "300000"),
    BATTERY_MIN_CHG_PERCENT(WTConfigKeys.BATTERY_MIN_CHG_PERCENT, Type.INTEGER, "10"),
    ONLY_SEND_OVER_WIFI(WTConfigKeys.ONLY_SEND_OVER_WIFI, Type.BOOLEAN, "false"),
    EXTRA_PARAMS(WTConfigKeys.EXTRA_PARAMS, Type.QUERY, ""),
    REPORT_LOCATION_ENABLED(WTConfigKeys.REPORT_LOCATION_ENABLED, Type.BOOLEAN, "false"),
    ACTIVITY_AUTOMATICS_ENABLED(WTConfigKeys.ACTIVITY_AUTOMATICS_ENABLED, Type.BOOLEAN, "true"),
    HTTP_READ_TIMEOUT_MILLIS(WTConfigKeys.HTTP_READ_TIMEOUT_MILLIS, Type.INTEGER, "30000"),
    HTTP_CONNECT_TIMEOUT_MILLIS(WTConfigKeys.HTTP_CONNECT_TIMEOUT_MILLIS, Type.INTEGER, "30000"),
    TIMEZONE(WTConfigKeys.TIMEZONE, Type.STRING, ""),
    COLLECTION_URL_EXTRA_QUERY_PARAMS(WTConfigKeys.COLLECTION_URL_EXTRA_QUERY_PARAMS, Type.QUERY, ""),
    REFERRER_CHECK_TIMEOUT_MILLIS(WTConfigKeys.REFERRER_CHECK_TIMEOUT_MILLIS, Type.INTEGER, "10000"),
    MASK_IP_ENABLED(WTConfigKeys.MASK_IP_ENABLED, Type.BOOLEAN, "false"),
    RCS_ENABLED(WTConfigKeys.RCS_ENABLED, Type.BOOLEAN, "true"),
    SEND_SCREEN_VIEW_WITH_ACTIVITY_VIEW_ENABLED(WTConfigKeys.SEND_SCREEN_VIEW_WITH_ACTIVITY_VIEW_ENABLED, Type.BOOLEAN, "false"),
    RCS_URL_BASE(WTConfigKeys.RCS_URL_BASE, Type.URL, "https://rcs.example/v1/"),
    COLLECTION_URL_BASE(WTConfigKeys.COLLECTION_URL_BASE, Type.URL, "https://collector.example/v1/"),
    DOWNLOAD_TIMEOUT_MILLISECONDS(WTConfigKeys.DOWNLOAD_TIMEOUT_MILLISECONDS, Type.INTEGER, "30000"),
    REQUEST_TIMEOUT_MILLISECONDS(WTConfigKeys.REQUEST_TIMEOUT_MILLISECONDS, Type.INTEGER, "30000"),
    OPTIMIZE_POLL_INTERVAL_MILLISECONDS(WTConfigKeys.OPTIMIZE_POLL_INTERVAL_MILLISECONDS, Type.INTEGER, "600000");

    /**
     * How the raw text of a setting is parsed.
     */
    private enum Type
    {
        BOOLEAN, INTEGER, LONG, PERCENT, STRING, URL, QUERY
    }

    private final String _key;
    private final Type _type;
    private final String _defaultValue;
    /**
     * Volatile makes each write visible to other threads, but the raw and parsed values are two
     * separate writes.
     */
    private volatile String _value;
    private volatile Object _parsedValue;

    WTCoreConfigSetting(String key, Type type, String defaultValue)
    {
        _key = key;
        _type = type;
        _defaultValue = defaultValue;
        _value = defaultValue;
        _parsedValue = parse(defaultValue);
    }

    /**
     * @return The setting with the given key, or null for an unknown key.
     */
    protected static WTCoreConfigSetting getEnum(String key)
    {
        // Linear scan over all constants. A null or unknown key matches none and yields null, and
        // if two constants shared a key the first declared one would be returned.
        for (WTCoreConfigSetting setting : values())
        {
            if (setting._key.equals(key))
            {
                return setting;
            }
        }
        return null;
    }

    protected String getKey()
    {
        return _key;
    }

    /**
     * Only the transmission id has no usable default; WTConfig logs it when it is missing.
     */
    protected boolean isRequired()
    {
        return this == DCSID;
    }

    protected boolean validate(String value)
    {
        // Null is rejected here because parse calls trim on its argument. parse runs only to see
        // whether it throws and its result is dropped, so setValue parses a valid value twice.
        if (value == null)
        {
            return false;
        }
        try
        {
            parse(value);
            return true;
        }
        catch (Exception e)
        {
            return false;
        }
    }

    /**
     * @return Whether the value was valid and taken.
     */
    protected boolean setValue(String value)
    {
        if (!validate(value))
        {
            return false;
        }
        // The parsed value is written before the raw text, so a reader between the two writes can
        // see the new parsed value with the old text.
        _parsedValue = parse(value);
        _value = value;
        return true;
    }

    protected void setDefault()
    {
        // The result is ignored, since every default already parsed in the constructor.
        setValue(_defaultValue);
    }

    protected String getValue()
    {
        return _value;
    }

    protected Object getParsedValue()
    {
        return _parsedValue;
    }

    /**
     * Booleans take only "true" or "false", numbers must not be negative, percentages lie between 0
     * and 100 and become fractions, and query strings become a map of their pairs.
     */
    private Object parse(String value)
    {
        // The trimmed text is used by every type except STRING.
        String text = value.trim();
        switch (_type)
        {
            case BOOLEAN:
                // Case is ignored, so "TRUE" parses to true, while "yes" or "1" throws.
                if (!text.equalsIgnoreCase("true") && !text.equalsIgnoreCase("false"))
                {
                    throw new IllegalArgumentException("Not a boolean: " + value);
                }
                return Boolean.valueOf(text);
            case INTEGER:
                // The text is parsed as an int, checked as a long and narrowed back, so the boxed
                // result is an Integer. "-5" throws IllegalArgumentException and "abc" throws
                // NumberFormatException.
                return (int) nonNegative(Integer.parseInt(text));
            case LONG:
                // The result is boxed as a Long, so callers must cast OPTIMIZE_DOMAIN_ID to Long,
                // not Integer.
                return nonNegative(Long.parseLong(text));
            case PERCENT:
                double percent = Double.parseDouble(text);
                // For example, " 75 " gives 0.75, "100" gives 1.0 and "150" throws.
                if (percent < 0 || percent > 100)
                {
                    throw new IllegalArgumentException("Not a percentage: " + value);
                }
                return percent / 100;
            case URL:
                try
                {
                    // The URL object serves only as a format check; the stored parsed value is the
                    // trimmed text, not a URL.
                    new URL(text);
                }
                catch (Exception e)
                {
                    throw new IllegalArgumentException("Not a URL: " + value, e);
                }
                return text;
            case QUERY:
                WTCoreKeyValuePairs pairs = new WTCoreKeyValuePairs();
                pairs.addQueryString(text);
                // The pairs are copied into a plain HashMap of String to String, which becomes the
                // parsed value.
                return new HashMap<String, String>(pairs);
            default:
                // Only STRING reaches this branch, and it keeps the untrimmed text, surrounding
                // whitespace included.
                return value;
        }
    }

    /**
     * It takes a long so that INTEGER and LONG share one check; zero passes.
     */
    private static long nonNegative(long number)
    {
        if (number < 0)
        {
            throw new IllegalArgumentException("Negative: " + number);
        }
        return number;
    }
}
