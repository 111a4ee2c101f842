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
            String query = URLDecoder.decode(qs == null ? "" : qs, "UTF-8");

            // A "?" at index 0 is not stripped. For "?a=1", the first pair becomes "?a" with value
            // "1".
            if (query.indexOf("?") > 0) {
                query = query.substring(query.indexOf("?") + 1);
            }

            // Decoding happens before splitting, so an encoded "&" or "=" inside a value splits
            // the pair wrongly.
            String[] pairs = query.split("&");
            for (String pair : pairs) {
                if (pair == null || WTCoreUtils.isEmpty(pair)) {
                    continue;
                }

                // Pairs with an empty side, or with a value that contains "=" (such as "a=b=c"),
                // are dropped.
                String[] keyValue = pair.split("=");
                if (keyValue.length == 2 && keyValue[0].length() > 0 && keyValue[1].length() > 0) {
                    this.put(keyValue[0], keyValue[1]);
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
