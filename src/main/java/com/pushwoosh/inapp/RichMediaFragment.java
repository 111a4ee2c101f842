/*
 * Shows a downloaded rich-media HTML page inside the WebView owned by the host WebActivity.
 * onCreate reads the resource and sound name from the arguments and starts prepareAndLoad, which
 * downloads the files off the main thread and merges stored placeholders into the resource's tags.
 * The ready flag settles the race between that task and onCreateView: whichever finishes second
 * calls loadContent, which renders the template and loads it with the resource directory as base
 * URL. After onDisplayed, checkContentReady polls through the handler until the page has height,
 * then plays the sound, may vibrate and slides the view in once.
 */
package com.pushwoosh.inapp;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Fragment;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.pushwoosh.SdkCore;
import com.pushwoosh.internal.utils.JsonUtils;
import com.pushwoosh.internal.utils.PWLog;
import com.pushwoosh.internal.utils.SoundUtils;
import com.pushwoosh.localpush.PreferenceManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class RichMediaFragment extends Fragment {
	/**
	 * Set in onCreate from the arguments; its layout decides both the layout params and the
	 * slide-in direction.
	 */
	private RichMediaResource richMedia;
	private ProgressBar progressBar;
	/**
	 * True from loadContent until the first onDisplayed, so later onDisplayed calls do not rerun
	 * the reveal.
	 */
	private boolean loading = false;
	/**
	 * Read from the host activity; only bit 1 is tested: it hides the progress bar, adds the
	 * show-when-locked window flag and allows vibration.
	 */
	private int windowFlags;
	private boolean showProgress = true;
	private WebView webView;
	private String soundName = "";
	private Handler handler;
	/**
	 * Set when the background load succeeds, so an onCreateView that runs afterwards still starts
	 * loadContent.
	 */
	private boolean ready = false;
	/**
	 * Makes showWithAnimation run at most once per fragment instance.
	 */
	private boolean animated = false;
	/**
	 * Kept as one Runnable instance so onDetach can remove every pending recheck with a single
	 * removeCallbacks.
	 */
	private Runnable readyChecker = () -> recheckContent();

	/**
	 * Scales by display density and truncates; for example 8 dp at density 2.0 gives 16 px.
	 */
	private int dpToPx(int dp) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
	}


	/**
	 * Every mode is full width; only FULLSCREEN also fills the height, the others wrap content and
	 * are pinned to the bottom, the top or the vertical centre. onCreateView calls this twice, so
	 * the WebView and its parent get separate param objects.
	 */
	private RelativeLayout.LayoutParams createLayoutParams(RichMediaLayout mode) {
		RelativeLayout.LayoutParams params = null;
		switch (mode) {
			case FULLSCREEN:
				params = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);
				break;
			case BOTTOM:
				params = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
				params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				break;
			case TOP:
				params = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
				params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
				break;
			case DIALOG:
				params = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT);
				params.addRule(RelativeLayout.CENTER_VERTICAL);
				break;
			default:
				// Only reached if a new RichMediaLayout constant is added without a case here.
				throw new IllegalArgumentException("Unrecognized mode: " + mode.toString());
		}
		return params;
	}

	/**
	 * Values go into the arguments Bundle so they survive fragment recreation; onCreate reads them
	 * back under the same keys.
	 */
	public static RichMediaFragment newInstance(RichMediaResource resource, String soundName) {
		PWLog.debug("PWInAppFragment", "newInstance");
		RichMediaFragment fragment = new RichMediaFragment();
		Bundle args = new Bundle();
		args.putSerializable("keyInapp", resource);
		args.putString("keySound", soundName);
		fragment.setArguments(args);
		return fragment;
	}

	private void checkContentReady(WebView webView) {
		// check window is not already closed
		if (!isAdded()) {
			return;
		}
		// A page whose content height is still 8 dp or less is treated as empty and not shown yet.
		int dpEight = dpToPx(8);
		if (webView.getContentHeight() > dpEight) {
			this.webView.setVisibility(View.VISIBLE);

			// Same bit that hid the progress bar in onCreate; vibration also depends on the stored
			// preference.
			if ((windowFlags & 1) != 0) {
				getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

				if (PreferenceManager.getInstance().vibrateEnabled().get()) {
					SoundUtils.vibrate();
				}
			}

			// A null URI means no sound; a playback failure is only logged and does not stop the
			// reveal.
			final Uri soundUri = SoundUtils.getSoundUri(soundName);
			if (soundUri != null) {
				try {
					RingtoneManager.getRingtone(getActivity(), soundUri).play();
				} catch (Exception e) {
					PWLog.exception(e);
				}
			}

			showWithAnimation();
		}
		else {
			// don't display anything if content is still empty
			handler.postDelayed(readyChecker, 36);
		}
	}

	/**
	 * Hides the WebView until checkContentReady reveals it; any render or load failure is logged
	 * and closes the activity.
	 */
	private void loadContent() {
		try {
			RichMediaEvents.post(new RichMediaEvent(RichMediaEvent.EventType.LOADING, richMedia));

			loading = true;
			webView.setVisibility(View.INVISIBLE);

			String data = richMedia.render(getActivity());
			String location = Uri.fromFile(richMedia.getDirectory(getActivity())).toString();
			// Without the trailing slash, relative links resolve against the parent: base
			// ".../htmls/r-abc" would turn "img.png" into ".../htmls/img.png".
			if (!location.endsWith("/")) {
				location += "/";
			}
			webView.loadDataWithBaseURL(location, data, "text/html", "UTF-8", null);
		} catch (Exception e) {
			PWLog.exception(e);
			getActivity().finish();
		}
	}

	/**
	 * Returning true marks the long press as handled, so the WebView's default long-press handling
	 * does not run.
	 */
	static boolean consumeLongClick(View view) {
		return true;
	}

	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	private void showWithAnimation() {
		if (!animated) {
			animated = true;
			Display display = getActivity().getWindowManager().getDefaultDisplay();
			Point size = new Point();
			display.getSize(size);
			int height = size.y;

			// Starts one display height off screen and animates to 0: above for TOP, FULLSCREEN
			// and DIALOG, below for BOTTOM. With height 1920, TOP goes from -1920 to 0.
			switch (richMedia.getLayout()) {
				case TOP:
				case FULLSCREEN:
				case DIALOG:
					webView.setTranslationY(-height);
					break;
				case BOTTOM:
					webView.setTranslationY(height);
					break;
			}

			webView.animate().alpha(1).translationY(0).start();
		}
	}

	final void recheckContent() {
		checkContentReady(webView);
	}

	/**
	 * The event is posted and the progress bar hidden on every call, but only the first call after
	 * loadContent triggers the reveal.
	 */
	public void onDisplayed() {
		RichMediaEvents.post(new RichMediaEvent(RichMediaEvent.EventType.DISPLAYED, richMedia));
		progressBar.setVisibility(View.GONE);
		if (!isAdded() || !loading) {
			return;
		}

		loading = false;
		checkContentReady(webView);
	}

	/**
	 * Download runs on a background thread; on success the stored placeholders replace the
	 * resource tags. A JSON conversion error is only logged, leaves the tags unchanged and still
	 * counts as success.
	 */
	public void prepareAndLoad(final Context context, final RichMediaResource resource) {
		new AsyncTask<Void,Void,Boolean>() {
			@Override
			protected Boolean doInBackground(Void... voids) {
				boolean ok;
				List<RichMediaResource> list = new ArrayList<>();
				list.add(resource);
				if (!ResourceLoader.load(context, list)) {
					ok = false;
				}
				else {
					JSONObject placeholders = PreferenceManager.getInstance().placeholders().get();
					try {
						Map<String, Object> stringObjectMap = JsonUtils.jsonToMap(placeholders);
						resource.setTags(stringObjectMap);
					} catch (JSONException e) {
						PWLog.exception(e);
					}
					ok = true;
				}

				return ok;
			}

			@Override
			protected void onPostExecute(Boolean result) {
				super.onPostExecute(result);
				// Any failed or missing result closes the activity, unless it is already gone.
				if (result == null || !result) {
					if (getActivity() != null) {
						getActivity().finish();
					}
				}
				else {
					ready = true;
					// If the view or its activity does not exist yet, onCreateView starts the load
					// once ready is set.
					if (webView != null && getActivity() != null) {
						loadContent();
					}
				}
			}
		}.execute();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		PWLog.debug("PWInAppFragment", "onCreate");
		super.onCreate(savedInstanceState);
		// Retaining the instance keeps the handler, flags and task result across activity
		// recreation.
		setRetainInstance(true);

		Bundle args = getArguments();
		this.richMedia = (RichMediaResource) args.getSerializable("keyInapp");
		this.soundName = args.getString("keySound");
		// The host must be a WebActivity, otherwise this cast throws.
		this.windowFlags = ((WebActivity) getActivity()).getFlags();

		if ((windowFlags & 1) != 0) {
			showProgress = false;
		}

		this.handler = new Handler();
		prepareAndLoad(getActivity(), richMedia);
	}

	@SuppressLint({"SetJavaScriptEnabled", "JavascriptInterface"})
	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		PWLog.debug("PWInAppFragment", "onCreateView");

		// The WebView comes from the activity rather than being created here, and is reconfigured
		// on each onCreateView.
		webView = ((WebActivity) getActivity()).getWebView();

		webView.setBackgroundColor(Color.TRANSPARENT);
		webView.setLayoutParams(createLayoutParams(richMedia.getLayout()));
		webView.setOnLongClickListener(RichMediaFragment::consumeLongClick);
		webView.setLongClickable(false);
		webView.setHapticFeedbackEnabled(false);
		// Each object from the in-app manager is exposed to page scripts under its map key.
		for (Map.Entry<String, Object> entry : SdkCore.getInstance().getInAppManager().getJavascriptObjects().entrySet()) {
			webView.addJavascriptInterface(entry.getValue(), entry.getKey());
		}

		RelativeLayout.LayoutParams params = createLayoutParams(richMedia.getLayout());
		RelativeLayout rl = new RelativeLayout(getActivity());
		rl.addView(webView, params);
		rl.setBackgroundColor(Color.TRANSPARENT);
		progressBar = new ProgressBar(getActivity());
		RelativeLayout.LayoutParams progressParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		progressParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		if (showProgress) {
			rl.addView(progressBar, progressParams);
		}
		// A clickable root consumes touches so they do not reach views underneath.
		rl.setClickable(true);

		// Covers the case where the background load finished before the view existed.
		if (ready) {
			loadContent();
		}

		return rl;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Removes any queued recheck so none runs after the fragment is detached.
		if (handler != null) {
			handler.removeCallbacks(readyChecker);
		}
	}
}
