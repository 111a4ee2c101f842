package com.pushwoosh.notification.handlers.a;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.pushwoosh.a.p;
import com.pushwoosh.inapp.WebActivity;
import com.pushwoosh.internal.platform.AndroidPlatformModule;

class g implements e {
	private final Context a;
	private final com.pushwoosh.a.h b;

	g() {
		this.a = AndroidPlatformModule.getApplicationContext();
		this.b = p.a();
	}

	private void a(Intent intent) {
		a.startActivity(intent);
	}

	@Override
	public void a(Bundle extras) {
		// No URL means no web activity is shown at all.
		String url = com.pushwoosh.notification.c.A(extras);
		if (url != null) {
			Intent intent = WebActivity.a(a, url);
			if (intent == null) {
				return;
			}

			// Starts the web activity after the configured delay
			Handler handler = new Handler();
			// The delay is read when the notification is handled, so a later change in the delay
			// setting does not affect intents already posted.
			handler.postDelayed(() -> a(intent), b.h().get());
		}
	}
}
