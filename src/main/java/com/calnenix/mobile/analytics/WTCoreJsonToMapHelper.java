package com.calnenix.mobile.analytics;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The reverse of WTCoreMapToJsonHelper: JSON objects become maps and arrays become object arrays,
 * while numbers, strings and booleans keep the type the JSON parser gave them.
 */
class WTCoreJsonToMapHelper {

    protected static HashMap<String, Object> jsonToStringObjMap(JSONObject json) throws JSONException {
        HashMap<String, Object> map = new HashMap<String, Object>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // Values are unwrapped recursively, so nested objects and arrays are converted at
            // every depth.
            map.put(key, unwrap(json.get(key)));
        }
        return map;
    }

    private static Object unwrap(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            return jsonToStringObjMap((JSONObject) value);
        }
        if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            // Array order is kept in the Object array.
            Object[] values = new Object[array.length()];
            for (int i = 0; i < values.length; i++) {
                values[i] = unwrap(array.get(i));
            }
            return values;
        }
        // JSON null becomes Java null rather than the JSONObject.NULL sentinel.
        return value == JSONObject.NULL ? null : value;
    }
}
