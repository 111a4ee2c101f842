/*
 * Tests rich media in the in-app package: loading in-apps into local folders, rendering a zip
 * resource in WebActivity with its placeholders filled and formatted, passing JavaScript objects
 * to the page, closing on a failed load, and parsing pushed resources and layouts. Before each
 * test, the SDK is pointed at a new PushStandIn server, and a subscription on the EventBus records
 * RichMediaEvent types in order. The open helper builds WebActivity for a richmedia path and waits
 * until page data is loaded or the activity is finishing; three tests use it before checking the
 * WebView.
 */
package com.pushwoosh.inapp;

import static com.pushwoosh.PushStandIn.eventually;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.pushwoosh.PushStandIn;
import com.pushwoosh.SdkCore;
import com.pushwoosh.internal.event.EventBus;
import com.pushwoosh.localpush.PreferenceManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class RichMediaTest {
    private PushStandIn standIn;
    /**
     * A copy-on-write list lets events be appended while the test compares or iterates it.
     */
    private final List<RichMediaEvent.EventType> events = new CopyOnWriteArrayList<>();

    @Before
    public void pointAtTheStandIn() throws Exception {
        standIn = new PushStandIn();
        EventBus.subscribe(RichMediaEvent.class, event -> events.add(event.getType()));
    }

    @After
    public void stopTheStandIn() {
        standIn.server.stop();
    }

    private ActivityController<WebActivity> open(String richMedia) throws InterruptedException {
        Context app = RuntimeEnvironment.getApplication();
        ActivityController<WebActivity> controller = Robolectric.buildActivity(WebActivity.class,
                WebActivity.createIntent(app, standIn.server.baseUrl() + "richmedia/" + richMedia)).setup();
        WebActivity activity = controller.get();
        // The resource loads in the background and is shown back on the main thread.
        eventually(() -> {
            // Idling the main looper on each poll runs the posted step that puts the loaded page
            // into the WebView. A failed load instead leaves the activity finishing, which also
            // ends the wait.
            shadowOf(Looper.getMainLooper()).idle();
            return activity.isFinishing() || shadowOf(activity.getWebView()).getLastLoadDataWithBaseURL() != null;
        });
        return controller;
    }

    @Test
    public void startRetrieverLoadsTheInAppsIntoTheHtmlsFolder() throws Exception {
        // startRetriever asks for InAppRetrieverService to start, but Robolectric only records
        // that start. The test therefore takes the recorded intent and runs the service's create
        // and startCommand itself.
        new InAppManager().startRetriever();
        Robolectric.buildService(InAppRetrieverService.class,
                shadowOf((Application) RuntimeEnvironment.getApplication()).getNextStartedService()).create().startCommand(0, 1);

        // The in-app is unpacked into a folder named after its code, here r-sale, inside the app's
        // htmls directory.
        File folder = new File(RuntimeEnvironment.getApplication().getDir("htmls", 0), "r-sale");
        eventually(() -> new File(folder, "index.html").isFile());
        eventually(() -> new File(folder, "pushwoosh.json").isFile());
        // The first request the server sees must be getInApps.
        assertEquals("getInApps", standIn.server.getPushCalls().get(0).getKey());
    }

    @Test
    public void richMediaIsRenderedWithItsPlaceholdersAndShownOnceLoaded() throws Exception {
        // Placeholder values are stored as strings in the local-push PreferenceManager, and the
        // page formats them: price 1999 is shown as $1,999, and the timestamp as hours and
        // minutes.
        PreferenceManager.getInstance().placeholders().set(new JSONObject().put("price", "1999").put("ends", "1700000000"));

        WebActivity activity = open("sale.zip").get();

        String html = shadowOf(activity.getWebView()).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("<h1>WINTER SALE</h1>"));
        assertTrue(html, html.contains("Now $1,999 until 22:13, </p>"));
        // Only LOADING has fired so far; DISPLAYED waits for the page to finish, and Robolectric's
        // WebView does not report that by itself.
        assertEquals(List.of(RichMediaEvent.EventType.LOADING), events);
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, activity.getWebView().getLayoutParams().height);

        // Plays the web engine: the page has loaded.
        WebView webView = activity.getWebView();
        // Calling the registered WebViewClient's onPageFinished with the load's base URL, then
        // idling the looper, delivers DISPLAYED.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, shadowOf(webView).getLastLoadDataWithBaseURL().baseUrl);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(RichMediaEvent.EventType.LOADING, RichMediaEvent.EventType.DISPLAYED), events);
    }

    @Test
    public void theSharedManagersJavascriptObjectsReachTheRichMediaPage() throws Exception {
        // The objects are registered on the manager that SdkCore holds, and the test expects
        // WebActivity to take them from that shared instance.
        InAppManager inApp = SdkCore.getInstance().getInAppManager();
        Object bridge = new Object();
        inApp.addJavascriptObject(bridge, "bridge");
        // gone is removed before the page opens, and missing names a class that cannot be loaded,
        // so neither should reach the WebView; builder names a class that should arrive as a new
        // StringBuilder.
        inApp.addJavascriptObject(new Object(), "gone");
        inApp.removeJavascriptObject("gone");
        inApp.addJavascriptClassName(StringBuilder.class.getName(), "builder");
        inApp.addJavascriptClassName("no.such.Class", "missing");

        WebView webView = open("sale.zip").get().getWebView();

        assertSame(bridge, shadowOf(webView).getJavascriptInterface("bridge"));
        assertTrue(shadowOf(webView).getJavascriptInterface("builder") instanceof StringBuilder);
        assertNull(shadowOf(webView).getJavascriptInterface("gone"));
        assertNull(shadowOf(webView).getJavascriptInterface("missing"));
    }

    @Test
    public void aRichMediaThatFailsToLoadClosesTheActivity() throws Exception {
        // missing.zip is not on the server, so the load fails and open returns once the activity
        // is finishing.
        assertTrue(open("missing.zip").get().isFinishing());

        // One already closed when the load fails is left as it is.
        List<Runnable> loads = new ArrayList<>();
        // Queuing AsyncTask work in a list lets the activity be paused, stopped and destroyed
        // before the load runs, so the failure arrives after the activity is gone.
        ShadowPausedAsyncTask.overrideExecutor(loads::add);
        Robolectric.buildActivity(WebActivity.class, WebActivity.createIntent(RuntimeEnvironment.getApplication(),
                standIn.server.baseUrl() + "richmedia/missing.zip")).setup().pause().stop().destroy();
        loads.forEach(Runnable::run);
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one background load was queued, and running it against the destroyed activity
        // above must not throw.
        assertEquals(1, loads.size());
    }

    @Test
    public void textIsFormattedByTheNamedFormat() {
        // The format name picks the rule: case changes, currency with cents (cent divides by 100,
        // so 1234 gives $12.34), whole currency units with thousands separators, and date patterns
        // that read the text as epoch seconds.
        assertEquals("WINTER", TextFormatter.format("winter", "UPPERCASE"));
        assertEquals("Big Winter Sale", TextFormatter.format("big winter sale", "CapitalizeAllFirst"));
        assertEquals("$12.34", TextFormatter.format("1234", "cent"));
        assertEquals("\u20ac1,234,567", TextFormatter.format("1234567", "euro"));
        assertEquals("Nov 14 2023", TextFormatter.format("1700000000", "M d Y"));
        assertEquals("11-14-23 22:13", TextFormatter.format("1700000000", "m-d-y H:i"));
        assertEquals("Tuesday", TextFormatter.format("1700000000", "l"));
        // Text that a date format can't read comes back as it is.
        assertEquals("soon", TextFormatter.format("soon", "H:i"));
        // null input gives an empty string rather than an exception.
        assertEquals("", TextFormatter.format(null, "H:i"));
    }

    @Test
    public void aPushedRichMediaIsATopBannerNamedAfterItsZip() throws Exception {
        // The code is the zip file name minus its last extension, prefixed with r-, so
        // summer.v2.zip gives r-summer.v2. With no layout in the JSON the layout is TOP, and ts
        // becomes the updated value.
        RichMediaResource resource = RichMediaResource.fromJson(
                "{\"url\": \"https://push.example/rm/summer.v2.zip\", \"ts\": 1700000000, \"tags\": {\"n\": 3}}");

        assertEquals("r-summer.v2", resource.getCode());
        assertEquals(RichMediaLayout.TOP, resource.getLayout());
        assertEquals(1700000000, resource.getUpdated());
        // fromValue maps bottombanner to BOTTOM and falls back to DIALOG for a value it does not
        // know.
        assertEquals(RichMediaLayout.BOTTOM, RichMediaLayout.fromValue("bottombanner"));
        assertEquals(RichMediaLayout.DIALOG, RichMediaLayout.fromValue("unknown"));
    }
}
