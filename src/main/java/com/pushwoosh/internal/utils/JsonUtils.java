/*
 * Converts a JSONObject into plain Java maps, going down through nested objects.
 */
package com.pushwoosh.internal.utils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {

    /**
     * Nested objects become maps; JSON null becomes null.
     */
    public static Map<String, Object> jsonToMap(JSONObject json) throws JSONException {
        Map<String, Object> map = new HashMap<>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = json.get(key);
            // Only objects are converted: arrays stay JSONArray, and nulls inside them are kept as
            // they are. For example, {"a":{"b":null}} becomes {a={b=null}}.
            if (value instanceof JSONObject) {
                value = jsonToMap((JSONObject) value);
            }
            map.put(key, value == JSONObject.NULL ? null : value);
        }
        return map;
    }
}
