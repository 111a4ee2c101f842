package com.calnenix.mobile.analytics;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Keys are stored in lower case, and every lookup lowercases its key, so lookups ignore case.
 */
public class WTCoreKeyValuePairs extends HashMap<String, String> {
    /**
     * Convert keys to lower case before putting into map.
     * A later put with any casing of a key replaces its value, and the old value is returned.
     */
    @Override
    public String put(String key, String value) {
        if (key == null) {
            return null;
        }
        // A null value is stored, and containsKey then reports the key as present.
        return super.put(key.toLowerCase(), value);
    }

    /**
     * Checks for the key case-insensitively.
     *
     * @return whether a (key,value) pair is existing in HashMap. True even value is null
     */
    @Override
    public boolean containsKey(Object key) {
        return key != null && super.containsKey(key.toString().toLowerCase());
    }

    @Override
    public String get(Object key) {
        if (key == null) {
            return null;
        }
        return super.get(key.toString().toLowerCase());
    }

    @Override
    public void putAll(Map<? extends String, ? extends String> pair) {
        if (pair == null) {
            return;
        }

        for (Entry<? extends String, ? extends String> e : pair.entrySet()) {
            put(e.getKey(), e.getValue());
        }
    }

    protected void addQueryString(String qs) {
        try {
            String query = qs == null ? "" : qs;

            if (query.indexOf("?") >= 0) {
                query = query.substring(query.indexOf("?") + 1);
            }

            // Each side is decoded after splitting, so an encoded "&" or "=" stays in its value.
            String[] pairs = query.split("&");
            for (String pair : pairs) {
                if (pair == null || WTCoreUtils.isEmpty(pair)) {
                    continue;
                }

                // Pairs with an empty side, or with a value that contains "=" (such as "a=b=c"),
                // are dropped, and so is a pair that does not decode.
                String[] keyValue = pair.split("=");
                if (keyValue.length == 2 && keyValue[0].length() > 0 && keyValue[1].length() > 0) {
                    try {
                        this.put(URLDecoder.decode(keyValue[0], "UTF-8"), URLDecoder.decode(keyValue[1], "UTF-8"));
                    } catch (IllegalArgumentException e) {
                        WTCoreLog.e("Unable to decode query pair: " + pair, e);
                    }
                }
            }
        } catch (Exception e) {
            WTCoreLog.e("Unable to parse query string: " + qs, e);
        }
    }

    /**
     * Remove key-value pair by removing its key
     *
     * @return value associated to the key.
     */
    @Override
    public String remove(Object key) {
        // A null key throws a NullPointerException here, unlike in get and containsKey.
        return super.remove(key.toString().toLowerCase());
    }

    /*
     * Converts map to a query string
     */
    protected String asQueryString() {
        StringBuilder sb = new StringBuilder();
        for (Entry<String, String> entry : this.entrySet()) {
            if (!WTCoreUtils.isEmpty(entry.getKey()) && !WTCoreUtils.isEmpty(entry.getValue())) {
                try {
                    sb.append("&");
                    sb.append(URLEncoder.encode(entry.getKey(), "UTF-8"));
                    sb.append("=");
                    sb.append(URLEncoder.encode(entry.getValue(), "UTF-8"));
                } catch (Exception e) {
                    WTCoreLog.e("Error when URLEncoder.encode in asQueryString param:" + entry.toString(), e);
                }
            }
        }

        // Removes the leading "&"; for example, {a=1, b=2} gives "a=1&b=2", in HashMap order.
        return sb.length() > 0 ? sb.deleteCharAt(0).toString() : "";
    }
}
