package com.calnenix.mobile.analytics;

import java.lang.reflect.Array;
import java.util.Collection;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Converts maps, collections and arrays to org.json values, leaving out unsupported values as
 * described below.
 */
class WTCoreMapToJsonHelper {
    /* Summary of supported value types:
     null -> null
     Booleans, Bytes, Characters, Doubles, Floats, Integers,
        Longs, Shorts, Strings -> return the value
     Objects which are instances of package "java." -> return obj.toString()
     collections and maps and arrays --> (wrap as) JSONArray and JSONObject
     else ---> return null
     */

    /**
     * Convert a map into json object. Key-value pairs whose value is null or
     * unsupported are left out of the json object. Elements in values of the map
     * are wrapped so that they are supported by json object.
     * @param map
     * @return JSONObject mapped from Map, and does not include key-value pairs whose value is null
     */
    protected static JSONObject mapToJson(Map<String, Object> map) {
        JSONObject json = new JSONObject();
        if (map == null || map.size() == 0) {
            return json;
        }
        
        for (String key : map.keySet()) {
            Object value = parseAndWrapValue(map.get(key));
            try {
                // A null value is passed to JSONObject.put, which removes that key, so null or
                // unsupported values do not appear in the output.
                json.put(key, value);
            } catch (JSONException e) {
                WTCoreLog.e("Error putting KV to JSONObject" + " key:" + key, e);
            }
        }
        return json;
    }
    
    /**
     * Parse value, if the value is a/an Collection/Array/Map, we will wrap it to
     * JSONArray/JSONObject bottom-up. And it will also parse all elements if the value type is
     * Collection / Array / Map (so that all elements in the collection / array / map are JSONObject
     * or JSONArray after method parseAndWrapValue quits.)
     * 
     * @param value
     *            to be wrapped to json object
     * @return if value is a/an Null/Boolean/Byte/Character/Double/Float/Integer/Long/Short/String
     *         or a/an JSONObject/JSONArray, returns the same value; if value is a/an
     *         Collection/Array/Map, recursively call parseAndWrapValue and return JSONArray, which
     *         compose of elements that have been wrapped, or return a JSONObject; other objects
     *         from "java." packages are returned as strings; otherwise, returns null.
     */
    private static Object parseAndWrapValue(Object value) {
        // Nested structures are converted recursively with no cycle check, so a self-referencing
        // collection never terminates.
        if (value == null) {
            return null;
        }
        if (value instanceof JSONArray || value instanceof JSONObject) {
            return value;
        }

        try {
            if (value instanceof Collection) {
                return collectionToJsonArray((Collection<?>) value);
            } else if (value.getClass().isArray()) {
                return arrayToJsonArray(value);
            } else if (value instanceof Map) {
                // The cast to a map with String keys is unchecked; keys of other types cause a
                // ClassCastException during iteration, which is logged and returns null.
                return mapToJson((Map<String, Object>) value);
            } else if (value instanceof Boolean
                    || value instanceof Byte
                    || value instanceof Character
                    || value instanceof Double
                    || value instanceof Float
                    || value instanceof Integer
                    || value instanceof Long
                    || value instanceof Short
                    || value instanceof String) {
                return value;
            } else if (value.getClass().getPackage().getName().startsWith("java.")) {
                return value.toString();
            }
        } catch (Exception e) {
            WTCoreLog.e("Error when parseAndWrapValue", e);
        }
        return null;
    }

    private static JSONArray collectionToJsonArray(Collection<?> collection) {
        JSONArray array = new JSONArray();
        if (collection != null) {
            for (Object obj : collection) {
                // Unsupported elements become null entries, so the array keeps the same length and
                // order as the collection.
                array.put(parseAndWrapValue(obj));
            }
        }
        return array;
    }

    private static JSONArray arrayToJsonArray(Object array) {
        if (!array.getClass().isArray()) {
            return null;
        }
        // read elements via reflection so that primitive arrays are handled too
        int length = Array.getLength(array);
        JSONArray json = new JSONArray();
        for (int i = 0; i < length; i++) {
            Object obj = parseAndWrapValue(Array.get(array, i));
            json.put(obj);
        }
        return json;
    }
}
