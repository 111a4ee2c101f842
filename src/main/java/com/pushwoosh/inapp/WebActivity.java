/*
 * createIntent and openUrl start the activity with the URL in an extra. onCreate chooses by the
 * URL's path: a path ending in .zip is shown through a RichMediaFragment added to the content
 * view, and anything else loads straight into the web view. In the rich media case the fragment is
 * told it was displayed each time a page finishes loading.
 */
package com.pushwoosh.inapp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.pushwoosh.internal.utils.PWLog;

import org.json.JSONObject;

/**
 * Shows a URL: a rich media zip through a RichMediaFragment, any other page in its web view.
 */
public class WebActivity extends Activity {
    private static final String EXTRA_URL = "url";
    private static final String EXTRA_FLAGS = "flags";
    private static final String FRAGMENT_TAG = "richMedia";

    private WebView webView;
    private RichMediaFragment fragment;

    /**
     * @return the intent that shows the URL, startable from the application context, or null
     * without a URL
     */
    public static Intent createIntent(Context context, String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        Intent intent = new Intent(context, WebActivity.class);
        intent.putExtra(EXTRA_URL, url);
        // Needed because the context may not be an activity, and starting an activity from a
        // context that isn't one fails without this flag.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        return intent;
    }

    public static void openUrl(Context context, String url) {
        Intent intent = createIntent(context, url);
        if (intent != null) {
            context.startActivity(intent);
        }
    }

    /**
     * Window flags of the rich media; bit 1 shows it over the lock screen.
     */
    public int getFlags() {
        return getIntent().getIntExtra(EXTRA_FLAGS, 0);
    }

    public WebView getWebView() {
        return webView;
    }

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String url = getIntent().getStringExtra(EXTRA_URL);
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);

        String path = url == null ? null : Uri.parse(url).getPath();
        if (path == null || !path.endsWith(".zip")) {
            webView.setWebViewClient(new WebViewClient());
            setContentView(webView);
            webView.loadUrl(url);
            return;
        }

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String loadedUrl) {
                super.onPageFinished(view, loadedUrl);
                if (fragment != null) {
                    fragment.onDisplayed();
                }
            }
        });
        // After a configuration change the fragment kept by the fragment manager is found by its
        // tag and reused, not added a second time.
        fragment = (RichMediaFragment) getFragmentManager().findFragmentByTag(FRAGMENT_TAG);
        if (fragment == null) {
            try {
                // ts is the current time in whole seconds.
                JSONObject richMedia = new JSONObject().put("url", url).put("ts", System.currentTimeMillis() / 1000);
                fragment = RichMediaFragment.newInstance(RichMediaResource.fromJson(richMedia.toString()), "");
            } catch (Exception e) {
                PWLog.exception(e);
                // With no fragment there is nothing to show, so the activity closes.
                finish();
                return;
            }
            getFragmentManager().beginTransaction().add(android.R.id.content, fragment, FRAGMENT_TAG).commit();
        }
    }
}
