package com.pushwoosh.inapp;

import com.pushwoosh.internal.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The placeholder values a rich media brings in its pushwoosh.json: a JSON object of names and
 * values. A missing file gives none.
 */
class TemplateValues {
    private final File file;
    private final Map<String, String> values = new HashMap<>();

    TemplateValues(File file) {
        this.file = file;
    }

    void load() throws IOException, JSONException {
        // Cleared first, so a reload after the file is deleted leaves no old values.
        values.clear();
        if (!file.isFile()) {
            return;
        }
        // Content that is not a JSON object throws JSONException, and the values stay empty.
        JSONObject json = new JSONObject(FileUtils.readFile(file));
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String key = keys.next();
            values.put(key, json.getString(key));
        }
    }

    Map<String, String> getValues() {
        // Returns the live map, so a later load changes what earlier callers hold.
        return values;
    }
}
