/*
 * Checks that UrlOpenHandler opens a push's url in WebActivity only once the url delay stored in
 * NotificationPrefsProvider has passed, and that it opens nothing for a push without a url.
 */
package com.pushwoosh.notification.handlers.a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.pushwoosh.a.NotificationPrefsProvider;
import com.pushwoosh.inapp.WebActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class NotificationUrlTest {

    @Test
    public void aPushsUrlOpensInWebActivityAfterTheDelay() {
        ShadowApplication app = shadowOf((Application) RuntimeEnvironment.getApplication());
        // The handler takes its delay from this stored setting; the idling below counts it in
        // milliseconds.
        NotificationPrefsProvider.provide().urlDelay().set(2000);
        Bundle push = new Bundle();
        push.putString("url", "https://www.shop.example/sale");

        new UrlOpenHandler().handle(push);
        // At 1999 of the 2000 ms nothing has started yet; the next millisecond reaches the delay.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1999));
        assertNull(app.getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));

        Intent opened = app.getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), opened.getComponent().getClassName());
        // The push's url is passed to WebActivity as its "url" extra.
        assertEquals("https://www.shop.example/sale", opened.getStringExtra("url"));

        // A push with no url key starts no activity, even after 3000 ms, which is past the delay.
        new UrlOpenHandler().handle(new Bundle());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        assertNull(app.getNextStartedActivity());
    }
}
