package com.pushwoosh.notification;

import android.os.Bundle;
import android.text.TextUtils;

/**
 * Reads a push's payload.
 */
public class PushPayload {

    /**
     * @return the URL the push opens, or null
     */
    public static String getUrl(Bundle extras) {
        // An empty url counts as absent. A null extras bundle throws.
        String url = extras.getString("url");
        return TextUtils.isEmpty(url) ? null : url;
    }
}
