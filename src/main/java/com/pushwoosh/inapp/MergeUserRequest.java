/*
 * Describes the server's "mergeUser" call: buildParams writes both user ids, the merge flag and a
 * timestamp into the JSON parameters.
 */
package com.pushwoosh.inapp;

import com.pushwoosh.internal.network.PushRequest;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

class MergeUserRequest extends PushRequest<Void> {

    private String oldUserId;
    private String newUserId;
    private boolean merge;

    public MergeUserRequest(String oldUserId, String newUserId, boolean merge) {
        this.oldUserId = oldUserId;
        this.newUserId = newUserId;
        this.merge = merge;
    }

    @Override
    protected void buildParams(JSONObject params) throws JSONException {
        params.put("oldUserId", this.oldUserId);
        params.put("newUserId", this.newUserId);
        params.put("merge", merge);
        // The raw offset in seconds ignores daylight saving; adding it shifts epoch seconds to
        // local standard time, so a UTC+2 zone adds 7200 to the current epoch second.
        int timezone = Calendar.getInstance().getTimeZone().getRawOffset() / 1000;
        long ts = (System.currentTimeMillis() / 1000) + timezone;
        params.put("ts", ts);
    }

    @Override
    public String getMethod() {
        return "mergeUser";
    }
}
