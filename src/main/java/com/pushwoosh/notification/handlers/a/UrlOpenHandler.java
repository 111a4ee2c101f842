/*
 * Opens a push's URL in WebActivity. handle reads url from the extras, builds the activity intent
 * and posts its start to a Handler after the delay stored in the notification preferences. The
 * context and the preferences are fetched once, when the handler is constructed.
 */
package com.pushwoosh.notification.handlers.a;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.pushwoosh.a.NotificationPrefs;
import com.pushwoosh.a.NotificationPrefsProvider;
import com.pushwoosh.inapp.WebActivity;
import com.pushwoosh.internal.platform.AndroidPlatformModule;
import com.pushwoosh.notification.PushPayload;

class UrlOpenHandler implements NotificationOpenHandler {
	private final Context context;
	private final NotificationPrefs notificationPrefs;

	UrlOpenHandler() {
		this.context = AndroidPlatformModule.getApplicationContext();
		this.notificationPrefs = NotificationPrefsProvider.provide();
	}

	private void startActivity(Intent intent) {
		context.startActivity(intent);
	}

	@Override
	public void handle(Bundle extras) {
		String url = PushPayload.getUrl(extras);
		// PushPayload.getUrl turns a missing or empty url into null, so such pushes open nothing.
		if (url != null) {
			Intent intent = WebActivity.createIntent(context, url);
			if (intent == null) {
				return;
			}

			// Starts the web activity after the configured delay
			Handler handler = new Handler();
			// new Handler() binds to the calling thread's Looper, so handle must run on a thread
			// that has one. The delay is read when the push is handled.
			handler.postDelayed(() -> startActivity(intent), notificationPrefs.urlDelay().get());
		}
	}
}
