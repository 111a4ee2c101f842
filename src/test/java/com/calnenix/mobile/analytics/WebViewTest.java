package com.calnenix.mobile.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import java.net.URLEncoder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WebViewTest {

    @Test
    public void aPagesWtdcCallBecomesTheMatchingCollectorEvent() throws Exception {
        CollectorStandIn collector = new CollectorStandIn("v2");
        WebView webView = new WebView(RuntimeEnvironment.getApplication());

        WTDataCollector.getInstance().enableWtInWebView(webView);

        assertTrue(webView.getSettings().getJavaScriptEnabled());
        // The installed client is fetched from the WebView's shadow, so the test drives exactly
        // the client that enableWtInWebView set.
        WTWebViewClient client = (WTWebViewClient) shadowOf(webView).getWebViewClient();
        String call = "[\"onCustomEvent\",[\"/web/promo\",\"Promo\",{\"slot\":3}]]";
        client.onLoadResource(webView, "wtdc://event?" + URLEncoder.encode(call, "UTF-8"));
        // transmitAllEvents sends the queued event so that the server can record it.
        WTDataCollector.getInstance().transmitAllEvents();

        collector.await("custom");
        assertEquals("/web/promo", collector.find("custom").get("dcsuri"));
        assertEquals("3", collector.find("custom").get("slot"));
        collector.server.stop();
    }
}
