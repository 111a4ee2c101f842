/*
 * Collects string tags into one JSONObject through Builder.putString, and build() wraps that
 * object in a TagsBundle whose toJson returns it.
 */
package com.pushwoosh.tags;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Named values sent with an event.
 */
public class TagsBundle {
    private final JSONObject tags;

    private TagsBundle(JSONObject tags) {
        this.tags = tags;
    }

    public JSONObject toJson() {
        return tags;
    }

    public static class Builder {
        private final JSONObject tags = new JSONObject();

        public Builder putString(String key, String value) {
            try {
                tags.put(key, value);
            } catch (JSONException e) {
                // JSONObject.put throws JSONException for a null key; it is rethrown unchecked so
                // chained puts need no try block. A null value removes the key instead of storing
                // it.
                throw new IllegalArgumentException(e);
            }
            return this;
        }

        public TagsBundle build() {
            return new TagsBundle(tags);
        }
    }
}
