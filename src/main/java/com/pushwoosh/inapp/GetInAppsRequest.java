/*
 * Request of the getInApps method, which sends no parameters of its own and turns the reply into a
 * list of RichMediaResource, one for each entry of its inApps array.
 */
package com.pushwoosh.inapp;

import com.pushwoosh.internal.network.PushRequest;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the app's in-app resources.
 */
class GetInAppsRequest extends PushRequest<List<RichMediaResource>> {

    @Override
    protected void buildParams(JSONObject params) {
    }

    @Override
    public String getMethod() {
        return "getInApps";
    }

    @Override
    protected List<RichMediaResource> parseResponse(JSONObject response) throws JSONException {
        List<RichMediaResource> resources = new ArrayList<>();
        // A null response or a missing inApps array gives an empty list, not null; an entry that
        // isn't an object makes getJSONObject throw JSONException.
        JSONArray inApps = response == null ? null : response.optJSONArray("inApps");
        for (int i = 0; inApps != null && i < inApps.length(); i++) {
            resources.add(new RichMediaResource(inApps.getJSONObject(i)));
        }
        return resources;
    }
}
