/*
 * Request of the setUserId method with the user id as its only parameter; parseResponse keeps the
 * default, so the reply gives no data.
 */
package com.pushwoosh.inapp;

import com.pushwoosh.internal.network.PushRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class SetUserIdRequest extends PushRequest<Void> {
    private final String userId;

    public SetUserIdRequest(String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }

    @Override
    protected void buildParams(JSONObject params) throws JSONException {
        params.put("userId", userId);
    }

    @Override
    public String getMethod() {
        return "setUserId";
    }
}
