/*
 * An image factor whose raw value is an image URL string. Building one starts caching the image,
 * and observers are told once the download succeeds.
 */
package com.calnenix.mobile.analytics;

import java.net.URL;

public class WTOptImageFactor extends WTOptFactor{

    /**
     * setup runs inside the constructor, so a download can start as soon as the factor is created.
     */
    protected WTOptImageFactor(String url, String identifier) {
        _rawValue = url;
        _identifier = identifier;
        setup();
    }

    protected WTOptImageFactor (String url, String identifier, long testIdentifier, long domainIdentifier) {
        _rawValue = url;
        _identifier = identifier;
        _testIdentifier = testIdentifier;
        setup();
    }

    /**
     * Returns null when the raw value is not a String or does not parse as a URL.
     */
    protected URL remoteURL() {
        if(!(_rawValue instanceof String)) {
            return null;
        }
        try {
            URL url = new URL((String)_rawValue);
            if(url.toString().length() == 0 || url.toString() == null) {
                return null;
            }
            else {
                return url;
            }
        }
        catch(Exception e) {
            WTCoreLog.e("remoteURL exception:" + e.getMessage());
            return null;
        }
    }

    @Override
    protected boolean isReady() {
        // Ready only once a file for the URL exists in the image cache.
        return WTOptImageCache.cacheHitForURL(remoteURL());
    }

    protected void setup() {
        // A finished download tells the observers waiting for this factor to become ready.
        WTOptImageCache.downloadImageWithURL(remoteURL(), new WTOptImageCache().new IDownloadCompletionCallback(null) {
            @Override
            public void completeBlock(boolean success) {
                if (success) {
                    notifyConfigChange(WTOptImageFactor.this);
                }
            }
        });
    }

}
