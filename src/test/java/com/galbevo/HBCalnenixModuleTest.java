/*
 * Checks the React Native bridge module HBCalnenixModule, taken from the running app's React
 * context. The first test calls one create method per event type, each with the shared Promise,
 * then transmits and waits until the collector has received all seven kinds. The second test
 * checks that appendSessionParamsToUrl resolves with the three session keys added after the URL's
 * existing query.
 */
package com.galbevo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.calnenix.mobile.analytics.CollectorStandIn;
import com.calnenix.mobile.analytics.WTDataCollector;
import com.dalnodor.MainActivity;
import com.dalnodor.MainApplication;
import com.facebook.react.bridge.Promise;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HBCalnenixModuleTest {
    private final List<Object> resolved = new ArrayList<>();
    /**
     * The lambda implements Promise's one abstract method, and every value it receives is appended
     * to resolved in call order.
     */
    private final Promise promise = resolved::add;

    @Test
    public void javaScriptCallsBecomeCollectorEventsWithTheirCustomData() throws Exception {
        CollectorStandIn collector = new CollectorStandIn("v1");
        Robolectric.buildActivity(MainActivity.class).setup();
        HBCalnenixModule module = ((MainApplication) RuntimeEnvironment.getApplication())
                .getReactNativeHost().getReactContext().getNativeModule(HBCalnenixModule.class);

        // Custom data is passed as a JSON string, and its cg key comes through as a parameter of
        // the custom event.
        module.createCustomEvent("/custom/js", "Custom", "{\"cg\":\"shoes\"}", promise);
        module.createClickEvent("/button/buy", "Buy", "buy", "", promise);
        module.createScreenViewEvent("/screen/home", "Home", "home", "", "ref", promise);
        module.createConversionEvent("/conv", "Conversion", "checkout", "", "12.50", "CHF", promise);
        module.createMediaEvent("/media", "Video", "clip", "", "mp4", "play", "10", "50", promise);
        module.createProductViewEvent("/product", "Shoe", "shoes", "", "p1", "c1", "99", promise);
        module.createSearchEvent("/search", "Search", "find", "", "boots", "3", promise);
        WTDataCollector.getInstance().transmitAllEvents();

        collector.await("custom", "button", "screen", "conversion", "media", "product", "search");
        // Seven calls give seven resolutions, and each of them must be true.
        assertEquals(7, resolved.size());
        for (Object value : resolved) {
            assertEquals(true, value);
        }
        Map<String, String> custom = collector.find("custom");
        assertEquals("shoes", custom.get("cg"));
        assertEquals("/custom/js", custom.get("dcsuri"));
        // The search term "boots" travels as wt.oss on the search event.
        assertEquals("boots", collector.find("search").get("wt.oss"));
    }

    @Test
    public void appendSessionParamsToUrlResolvesTheUrlWithTheSessionKeys() {
        Robolectric.buildActivity(MainActivity.class).setup();
        HBCalnenixModule module = ((MainApplication) RuntimeEnvironment.getApplication())
                .getReactNativeHost().getReactContext().getNativeModule(HBCalnenixModule.class);

        module.appendSessionParamsToUrl("https://www.shop.example/cart?step=1", promise);

        // resolved is read right after the call, so the promise must be resolved before
        // appendSessionParamsToUrl returns.
        String url = (String) resolved.get(0);
        // The existing step=1 query is kept, and the session keys follow it after an &.
        assertTrue(url, url.startsWith("https://www.shop.example/cart?step=1&"));
        assertTrue(url, url.contains("wt_vtid=") && url.contains("wt_vt_f_tlh=") && url.contains("wt_vtvs="));
    }
}
