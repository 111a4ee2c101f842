package com.pushwoosh.inapp;

import com.pushwoosh.internal.network.PushRequest;
import com.pushwoosh.tags.TagsBundle;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Posts an event; the reply names the rich media to show for it, if any.
 */
class PostEventRequest extends PushRequest<String> {
    private final String event;
    private final String hwid;
    private final TagsBundle attributes;

    PostEventRequest(String event, String hwid, TagsBundle attributes) {
        this.event = event;
        this.hwid = hwid;
        this.attributes = attributes;
    }

    @Override
    protected void buildParams(JSONObject params) throws JSONException {
        params.put("event", event);
        params.put("hwid", hwid);
        // A null attributes bundle is sent as an empty object, so the key is always present.
        params.put("attributes", attributes == null ? new JSONObject() : attributes.toJson());
    }

    @Override
    public String getMethod() {
        return "postEvent";
    }

    /**
     * @return the URL of the rich media to show, or null
     */
    @Override
    protected String parseResponse(JSONObject response) {
        // A null reply, or one without richmedia, gives null, meaning there is nothing to show.
        return response == null ? null : response.optString("richmedia", null);
    }
}
