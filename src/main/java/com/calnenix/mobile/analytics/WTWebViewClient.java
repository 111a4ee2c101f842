package com.calnenix.mobile.analytics;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Message;
import android.view.KeyEvent;
import android.webkit.ClientCertRequest;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*! \brief This class is the WebView delegate to capture Javascript method calls from embedded WebView
 */
public class WTWebViewClient extends WebViewClient {

    /**
     * Prefix of URLs that map to the app's bundled assets. It is used as a prefix test and is also
     * the part stripped off before an asset path is opened.
     */
    final String ANDROID_ASSET = "file:///android_asset/";

    private WebViewClient _delegate;
    /**
     * Optional listener run after each onPageFinished; null means no listener.
     */
    private OnPageLoadedCallback _onPageLoadedCallback = null;

    /**
     * Within this class it is used only to reach the AssetManager when an asset URL with a query
     * is served.
     */
    protected Context _context;

    /**
     * Receives the WebView, the finished URL and this client, after the delegate or base
     * onPageFinished has already run.
     */
    public interface OnPageLoadedCallback {
        void onPageLoaded(WebView view, String url, WTWebViewClient client);
    }

    /*! \brief Constructor of the WTWebViewClient class.
     \param context Android context.
     */
    public WTWebViewClient(Context context) {
        super();
        // The context must be non-null before any asset URL with a query is loaded, because
        // inputStreamForAndroidResource calls getAssets on it.
        this._context = context;
    }

    public void setDelegate(WebViewClient webViewClient) {
        // Each callback reads the field at the moment it runs, so replacing or clearing the
        // delegate takes effect from the next callback.
        this._delegate = webViewClient;
    }

    public void setOnPageLoadedCallback(final OnPageLoadedCallback onPageLoadedCallback) {
        // Passing null removes the listener.
        this._onPageLoadedCallback = onPageLoadedCallback;
    }

    /**
     * Older WebViews call this overload directly; newer ones reach it through the request
     * overload's call to super. A missing asset falls through to the delegate or the default, and
     * a null result lets the WebView load the URL itself.
     */
    @Deprecated
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {

        // Asset URLs without a query are not served here; they go to the delegate or the default
        // like any other URL.
        if (url.startsWith(ANDROID_ASSET) && url.contains("?")) {
            InputStream data = inputStreamForAndroidResource(url);
            if (data != null) {

                String mime = URLConnection.guessContentTypeFromName(url.substring(0, url.indexOf("?")));
                if (mime == null) {
                    try {
                        // Reached only when the file name gives no type. The stream's content is
                        // inspected instead, and a read failure is logged and leaves mime null.
                        mime = URLConnection.guessContentTypeFromStream(data);
                    } catch (IOException e) {
                        WTCoreLog.e("Error getting data from " + url, e);
                    }
                }
                if (mime == null) {
                    // Final fallback, so the response always carries a MIME type.
                    mime = "text/html";
                }
                // The encoding is left null, and the WebView reads the page body from the open
                // asset stream.
                return new WebResourceResponse(mime, null, data);
            }
        }

        if (_delegate != null) {
            return _delegate.shouldInterceptRequest(view, url);
        }

        // Default is to not intercept the request
        return super.shouldInterceptRequest(view, url);
    }

    private InputStream inputStreamForAndroidResource(String url) {
        String path = url.replaceFirst(ANDROID_ASSET, "");
        AssetManager assets = _context.getAssets();
        try {
            return assets.open(Uri.parse(path).getPath(), AssetManager.ACCESS_STREAMING);
        } catch (IOException e) {
            WTCoreLog.e("Error getting data from " + url, e);
        }
        return null;
    }


    @Override
    public void onLoadResource(WebView view, String url) {
        if (url.startsWith("wtdc://")) {
            try {
                // Everything after the first ? is passed on. With no ?, indexOf gives -1, so the
                // whole URL is passed; it then fails JSON parsing and is logged below.
                sendJsEvent(url.substring(url.indexOf("?") + 1), WTDataCollector.getInstance());
            } catch (Exception e) {
                // Any failure, including a wrong type or a missing required element inside the
                // JSON, is logged and the event is dropped instead of being thrown back into the
                // WebView callback.
                WTCoreLog.e("Error parsing JSON from embedded webview: " + url + " " + e);
            }
        } else if (_delegate != null) {
            _delegate.onLoadResource(view, url);
        } else {
            super.onLoadResource(view, url);
        }
    }

    /**
     * Decodes the query and expects a two-element JSON array: a method name and an argument array.
     * It then calls the WTDataCollector method of that name with the arguments taken by position.
     * For example, ["onCustomEvent",["/home","Home",null]] calls onCustomEvent("/home", "Home",
     * null). The collector is a parameter, so any instance can receive the call.
     */
    public static void sendJsEvent(String url, WTDataCollector wtdc) throws JSONException, UnsupportedEncodingException {
        // URLDecoder also turns + into a space, so a literal plus inside the JSON must arrive
        // encoded as %2B.
        String params = URLDecoder.decode(url, "UTF-8");
        JSONArray callParameters = new JSONArray(params);
        // getString and getJSONArray throw JSONException if the outer array is too short or holds
        // the wrong types; the caller in onLoadResource catches it.
        String name = callParameters.getString(0);
        JSONArray args = callParameters.getJSONArray(1);
        // Each case fixes the position and type of every argument. Trailing arguments that are
        // left out become null, because isNull treats an index past the end as null. An element of
        // the wrong type throws.
        switch (name) {
            case "onApplicationStart": {
                wtdc.onApplicationStart(
                        jsonArrayElementToNullableString(args, 0),
                        jsonArrayElementToMap(args, 1)
                );
                break;
            }
            case "onApplicationError": {
                wtdc.onApplicationError(
                        jsonArrayElementToNullableString(args, 0),
                        jsonArrayElementToMap(args, 1)
                );
                break;
            }
            case "onApplicationTerminate": {
                wtdc.onApplicationTerminate(
                        jsonArrayElementToNullableString(args, 0),
                        jsonArrayElementToMap(args, 1)
                );
                break;
            }
            case "onActivityStart": {
                wtdc.onActivityStart(
                        jsonArrayElementToNullableString(args, 0),
                        jsonArrayElementToMap(args, 1)
                );
                break;
            }
            case "onActivityEnd": {
                wtdc.onActivityEnd(
                        jsonArrayElementToNullableString(args, 0),
                        jsonArrayElementToMap(args, 1)
                );
                break;
            }
            // The map sits at index 3 after three strings; the same layout is used by the ad,
            // button, conversion, media, product, screen and search cases.
            case "onAdClickEvent": {
                wtdc.onAdClickEvent(
                        jsonArrayElementToNullableString(args, 0),
                        jsonArrayElementToNullableString(args, 1),
                        jsonArrayElementToNullableString(args, 2),
                        jsonArrayElementToMap(args, 3),
                        jsonArrayElementToNullableString(args, 4)
                );
                break;
            }
            case "onAdImpressionEvent": {
                // Differs from onAdClickEvent only in the last argument, which must be a JSON
                // array of strings or null.
                wtdc.onAdImpressionEvent(
                        jsonArrayElementToNullableString(args, 0),
                        jsonArrayElementToNullableString(args, 1),
                        jsonArrayElementToNullableString(args, 2),
                        jsonArrayElementToMap(args, 3),
                        jsonArrayElementToStringArray(args, 4)
                );
                break;
            }
            case "onButtonClick": {
                wtdc.onButtonClick(
                        jsonArrayElementToNullableString(args, 0),
                        jsonArrayElementToNullableString(args, 1),
                        jsonArrayElementToNullableString(args, 2),
                        jsonArrayElementToMap(args, 3)
                );
                break;
            }
            case "onConversionEvent": {
                wtdc.onConversionEvent(
                        jsonArrayElementToNullableString(args, 0),
                        jsonArrayElementToNullableString(args, 1),
                        jsonArrayElementToNullableString(args, 2),
                        jsonArrayElementToMap(args, 3),
                        jsonArrayElementToNullableString(args, 4),
                        jsonArrayElementToNullableString(args, 5)
                );
                break;
            }
            case "onCustomEvent": {
                wtdc.onCustomEvent(
                        jsonArrayElementToNullableString(args, 0),
                        jsonArrayElementToNullableString(args, 1),
                        jsonArrayElementToMap(args, 2)

                );
                break;
            }
            case "onMediaEvent": {
                // The longest call, with eight arguments; indices 4 to 7 are all strings.
                wtdc.onMediaEvent(
                        jsonArrayElementToNullableString(args, 0),
                        jsonArrayElementToNullableString(args, 1),
                        jsonArrayElementToNullableString(args, 2),
                        jsonArrayElementToMap(args, 3),
                        jsonArrayElementToNullableString(args, 4),
                        jsonArrayElementToNullableString(args, 5),
                        jsonArrayElementToNullableString(args, 6),
                        jsonArrayElementToNullableString(args, 7)

                );
                break;
            }
            case "onProductView": {
                wtdc.onProductView(
                        jsonArrayElementToNullableString(args, 0),
                        jsonArrayElementToNullableString(args, 1),
                        jsonArrayElementToNullableString(args, 2),
                        jsonArrayElementToMap(args, 3),
                        jsonArrayElementToNullableString(args, 4),
                        jsonArrayElementToNullableString(args, 5),
                        jsonArrayElementToNullableString(args, 6)
                );
                break;
            }
            case "onScreenView": {
                wtdc.onScreenView(
                        jsonArrayElementToNullableString(args, 0),
                        jsonArrayElementToNullableString(args, 1),
                        jsonArrayElementToNullableString(args, 2),
                        jsonArrayElementToMap(args, 3),
                        jsonArrayElementToNullableString(args, 4)
                );
                break;
            }
            case "onSearchEvent": {
                wtdc.onSearchEvent(
                        jsonArrayElementToNullableString(args, 0),
                        jsonArrayElementToNullableString(args, 1),
                        jsonArrayElementToNullableString(args, 2),
                        jsonArrayElementToMap(args, 3),
                        jsonArrayElementToNullableString(args, 4),
                        jsonArrayElementToNullableString(args, 5)
                );
                break;
            }
            default:
                // An unknown name is only logged, and no exception reaches the caller.
                WTCoreLog.e("Unrecognized event method: " + name);
        }

    }

    /**
     * Returns null for a missing or JSON-null element. Otherwise it copies the object's entries
     * using each value's toString, so 42 becomes "42", a nested object becomes its JSON text and a
     * JSON null value becomes "null". A present element that is not an object throws
     * JSONException.
     */
    private static Map<String, String> jsonArrayElementToMap(JSONArray jsonArray, int i) throws JSONException {
        if (jsonArray.isNull(i)) {
            return null;
        } else {
            JSONObject jsonData = jsonArray.getJSONObject(i);
            Map<String, String> data = new HashMap<>();
            Iterator<String> keys = jsonData.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                data.put(key, jsonData.get(key).toString());
            }
            return data;
        }
    }

    /**
     * Checking isNull first means both an index past the end and a JSON null give a Java null
     * rather than throwing.
     */
    private static String jsonArrayElementToNullableString(JSONArray jsonArray, int i) throws JSONException {
        if (jsonArray.isNull(i)) {
            return null;
        } else {
            return jsonArray.getString(i);
        }
    }

    /**
     * Returns null for a missing or JSON-null element. Otherwise it returns an array of the same
     * length whose null entries stay null, so ["a",null] gives {"a", null}.
     */
    private static String[] jsonArrayElementToStringArray(JSONArray jsonArray, int i) throws JSONException {
        if (jsonArray.isNull(i)) {
            return null;
        } else {
            JSONArray jsonTokens = jsonArray.getJSONArray(i);
            String[] tokens = new String[jsonTokens.length()];
            for(int j = 0; j < jsonTokens.length(); j++) {
                tokens[j] = jsonArrayElementToNullableString(jsonTokens, j);
            }
            return tokens;
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        // The delegate or base handler runs first. The listener below runs afterwards, whether or
        // not a delegate is set.
        if (_delegate != null) {
            _delegate.onPageFinished(view, url);
        } else {
            super.onPageFinished(view, url);
        }
        if (_onPageLoadedCallback != null) {
            _onPageLoadedCallback.onPageLoaded(view, url, this);
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Returning true tells the WebView that the app handled the URL itself; without a
        // delegate, the base default decides.
        if (_delegate != null) {
            return _delegate.shouldOverrideUrlLoading(view, url);
        } else {
            // Default is to not override loading
            return super.shouldOverrideUrlLoading(view, url);
        }
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // The favicon may be null and is passed on unchanged.
        if (_delegate != null) {
            _delegate.onPageStarted(view, url, favicon);
        } else {
            super.onPageStarted(view, url, favicon);
        }

    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onPageCommitVisible(WebView view, String url) {
        if (_delegate != null) {
            _delegate.onPageCommitVisible(view, url);
        } else {
            super.onPageCommitVisible(view, url);
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        // super hands the URL to this class's own overload, which serves asset URLs with a query.
        String url = request.getUrl().toString();
        // Asset URLs with a query skip the delegate. If such an asset is missing, the string
        // overload passes the URL on to the delegate's string overload instead.
        if (_delegate != null && !(url.startsWith(ANDROID_ASSET) && url.contains("?"))) {
            return _delegate.shouldInterceptRequest(view, request);
        } else {
            return super.shouldInterceptRequest(view, request);
        }
    }

    @Deprecated
    @Override
    public void onTooManyRedirects(WebView view, Message cancelMsg, Message continueMsg) {
        // Both messages are passed on unchanged; whichever handler receives them is responsible
        // for sending one.
        if (_delegate != null) {
            _delegate.onTooManyRedirects(view, cancelMsg, continueMsg);
        } else {
            super.onTooManyRedirects(view, cancelMsg, continueMsg);
        }

    }

    @Deprecated
    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        // The two error overloads are forwarded independently, each to the matching overload on
        // the delegate or the base class.
        if (_delegate != null) {
            _delegate.onReceivedError(view, errorCode, description, failingUrl);
        } else {
            super.onReceivedError(view, errorCode, description, failingUrl);
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        if (_delegate != null) {
            _delegate.onReceivedError(view, request, error);
        } else {
            super.onReceivedError(view, request, error);
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        // HTTP error responses are only forwarded; they are not logged or counted as analytics
        // events here.
        if (_delegate != null) {
            _delegate.onReceivedHttpError(view, request, errorResponse);
        } else {
            super.onReceivedHttpError(view, request, errorResponse);
        }
    }

    @Override
    public void onFormResubmission(WebView view, Message dontResend, Message resend) {
        // The dontResend and resend messages are handed over untouched; the receiving handler
        // chooses which one to send.
        if (_delegate != null) {
            _delegate.onFormResubmission(view, dontResend, resend);
        } else {
            super.onFormResubmission(view, dontResend, resend);
        }
    }

    @Override
    public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
        if (_delegate != null) {
            _delegate.doUpdateVisitedHistory(view, url, isReload);
        } else {
            super.doUpdateVisitedHistory(view, url, isReload);
        }

    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        // Without a delegate, the base default cancels the load. With a delegate, only the
        // delegate acts on the handler.
        if (_delegate != null) {
            _delegate.onReceivedSslError(view, handler, error);
        } else {
            super.onReceivedSslError(view, handler, error);
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onReceivedClientCertRequest(WebView view, ClientCertRequest request) {
        if (_delegate != null) {
            // The request is forwarded as is; the delegate or the base default must answer it.
            _delegate.onReceivedClientCertRequest(view, request);
        } else {
            super.onReceivedClientCertRequest(view, request);
        }
    }

    @Override
    public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
        if (_delegate != null) {
            // The handler is passed on untouched, so the delegate or the base default must respond
            // to it.
            _delegate.onReceivedHttpAuthRequest(view, handler, host, realm);
        } else {
            super.onReceivedHttpAuthRequest(view, handler, host, realm);
        }
    }

    @Override
    public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
        if (_delegate != null) {
            // Returning true keeps the key event from the WebView; without a delegate, the base
            // default decides.
            return _delegate.shouldOverrideKeyEvent(view, event);
        } else {
            return super.shouldOverrideKeyEvent(view, event);
        }
    }

    @Deprecated
    @Override
    public void onUnhandledKeyEvent(WebView view, KeyEvent event) {
        if (_delegate != null) {
            _delegate.onUnhandledKeyEvent(view, event);
        } else {
            super.onUnhandledKeyEvent(view, event);
        }
    }

    @TargetApi(Build.VERSION_CODES.N)
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // Logs every call at debug level, using the string forms of the view and the request,
        // before forwarding.
        WTCoreLog.d("WTWebViewClient.shouldOverrideUrlLoading(" + view.toString() + ", " + request.toString() + ")");
        if (_delegate != null) {
            return _delegate.shouldOverrideUrlLoading(view, request);
        } else {
            // Default is to not override loading
            return super.shouldOverrideUrlLoading(view, request);
        }
    }

    @Override
    public void onScaleChanged(WebView view, float oldScale, float newScale) {
        // The scale values are forwarded unchanged; this class keeps no state about zoom.
        if (_delegate != null) {
            _delegate.onScaleChanged(view, oldScale, newScale);
        } else {
            super.onScaleChanged(view, oldScale, newScale);
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
    @Override
    public void onReceivedLoginRequest(WebView view, String realm, String account, String args) {
        // The account and args strings are passed through exactly as received.
        if (_delegate != null) {
            _delegate.onReceivedLoginRequest(view, realm, account, args);
        } else {
            super.onReceivedLoginRequest(view, realm, account, args);
        }

    }

}
