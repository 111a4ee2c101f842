/*
 * Checks the two ways Optimize reaches a WebView, building on OptimizeJob's setup.
 * synchronizeSessionWithWebView loads a javascript: URL that calls writeJSONCookies with the
 * cookie JSON, which must contain visitor-1. A WTWebViewClient enabled for conversion tracking
 * turns a finished page load into a conversion event. The event's dcsuri is the page name passed
 * when tracking was enabled, not the loaded URL.
 */
package com.calnenix.mobile.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.webkit.WebView;

import com.dalnodor.MainActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class OptimizeWebViewTest extends OptimizeJob {

    @Test
    public void webViewsGetTheCookiesAndTheirPageLoadsBecomePageViews() throws Exception {
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView webView = new WebView(activity);

        optimize.synchronizeSessionWithWebView(webView);
        String loaded = shadowOf(webView).getLastLoadedUrl();
        assertTrue(loaded, loaded.startsWith("javascript:writeJSONCookies({\"cookies\":"));
        assertTrue(loaded, loaded.contains("visitor-1"));

        WTWebViewClient client = new WTWebViewClient(activity);
        // enableTrackConversionInWebView returns true for the known test homeTest.
        assertTrue(optimize.enableTrackConversionInWebView(client, "homeTest", "/web/home"));
        client.onPageFinished(webView, "https://www.shop.example/home");
        // flush sends the queued events before await looks for the conversion.
        standIn.flush();
        standIn.await("conversion");
        assertEquals("/web/home", standIn.find("conversion").get("dcsuri"));
    }
}
