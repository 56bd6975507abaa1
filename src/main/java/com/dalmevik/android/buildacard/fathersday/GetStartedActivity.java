/*
 * Shows a start screen whose main panel can slide aside to reveal a web page loaded from a string
 * resource. Tapping the start button returns RESULT_OK, and back returns RESULT_CANCELED. Each
 * resume rebuilds the views and animations in init, and each pause releases them in cleanUp.
 * Showing or hiding the page runs paired animations, and their callbacks make views visible, hide
 * them, or finish the activity when a back press asked for it. The flags adViewClosed and
 * closeActivity carry that user intent across these asynchronous steps.
 */
package com.dalmevik.android.buildacard.fathersday;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.dalmevik.framework.android.util.DebugLog;
import com.dalmevik.framework.android.util.Utility;

public class GetStartedActivity extends Activity implements View.OnClickListener,
		AnimationHandler.AnimationHandlerListener {

	private static final String TAG = "GetStartedActivity";

	private ImageView btnGetStarted = null;
	private ImageView btnCloseWebView = null;
	private RelativeLayout panelMain = null;
	private RelativeLayout panelGetStarted = null;
	private RelativeLayout panelWebView = null;
	private WebView webView = null;
	private int topMarginSave = 0;

	/**
	 * Set once the web panel has been dismissed. It stays set across pause and resume, so init
	 * will not load the page again and back then finishes at once.
	 */
	private boolean adViewClosed = false;
	/**
	 * Set by a back press so that the end of a close animation finishes the activity instead of
	 * only hiding the panel.
	 */
	private boolean closeActivity = false;

	/**
	 * These IDs are given to each AnimationHandler in init and read back in the two animation
	 * callbacks to tell the animations apart.
	 */
	private static final int ANIMATION_OPEN_WEBVIEW = 100;
	private static final int ANIMATION_CLOSE_WEBVIEW = 101;
	private static final int ANIMATION_GET_STARTED = 200;
	private static final int ANIMATION_GET_STARTED_SLIDE_DOWN = 201;

	// Animations
	private Animation animWebViewOpen;
	private Animation animWebViewClose;
	private Animation animSlideDown;
	private Animation animSlideUp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		System.gc();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		System.gc();
		Log.d("ContentPreviewActivity", "onDestroy");
	}

	@Override
	protected void onResume() {
		super.onResume();
		System.gc();
		// Views are rebuilt on every resume because onPause nulls them.
		init();
		Log.d("ContentPreviewActivity", "onResume");
	}

	@Override
	protected void onPause() {
		super.onPause();
		// cleanUp runs here, so any view field used after a pause must be set again by init.
		cleanUp();
		System.gc();
		Log.d("ContentPreviewActivity", "onPause");
	}

	public void onClick(View v) {

		if (v == btnGetStarted) {
			setResult(RESULT_OK);
			finish();
			overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
		} else if (v == btnCloseWebView) {
			// Marking the panel closed first means a later back press finishes at once instead of
			// hiding it again.
			adViewClosed = true;
			displayAd(false);

		}
	}

	@Override
	public void onBackPressed() {
		closeActivity = true;
		// While the panel has not been dismissed, back hides it first. The finish then happens in
		// onAnimationCompleted once a close or slide-down animation ends.
		if (!adViewClosed) {
			displayAd(false);
		} else {
			setResult(RESULT_CANCELED);
			finish();
			overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
		}
	}

	protected void init() {

		// panelMain is null on the first run and after cleanUp, so the layout is inflated again
		// then; otherwise the existing tree is reused.
		if (panelMain == null)
			panelMain = (RelativeLayout) View.inflate(this,
					R.layout.get_started, null);

		setContentView(panelMain);
		panelGetStarted = (RelativeLayout) findViewById(R.id.getStartedPanel);
		panelWebView = (RelativeLayout) findViewById(R.id.panelWebView);

		// get started button
		btnGetStarted = (ImageView) findViewById(R.id.btnGetStarted);
		btnGetStarted.setOnClickListener(this);

		// close webview
		btnCloseWebView = (ImageView) findViewById(R.id.btnCloseWebView);
		btnCloseWebView.setOnClickListener(this);

		// Each animation gets its own handler bound to the view it moves and an ID, which comes
		// back in onAnimationStart and onAnimationCompleted.
		animWebViewOpen = AnimationUtils.loadAnimation(this,
				R.anim.show_from_bottom);
		animWebViewOpen
				.setAnimationListener(new AnimationHandler(this, panelWebView,
						ANIMATION_OPEN_WEBVIEW));

		animWebViewClose = AnimationUtils
				.loadAnimation(this, R.anim.hide_bottom);
		animWebViewClose
				.setAnimationListener(new AnimationHandler(this, panelWebView,
						ANIMATION_CLOSE_WEBVIEW));

		animSlideUp = AnimationUtils.loadAnimation(this, R.anim.slide_up2);
		animSlideUp.setAnimationListener(new AnimationHandler(this,
				panelGetStarted, ANIMATION_GET_STARTED));

		animSlideDown = AnimationUtils.loadAnimation(this, R.anim.slide_down2);
		animSlideDown.setAnimationListener(new AnimationHandler(this,
				panelGetStarted, ANIMATION_GET_STARTED_SLIDE_DOWN));

		String adURL = getResources().getString(R.string.get_started_url);
		// The page loads only when the resource is not empty and the user has not dismissed it
		// earlier.
		if (!adURL.equalsIgnoreCase("") && !adViewClosed) {

			WebViewClient webViewClient = new WebViewClient() {

				@Override
				public void onPageFinished(WebView view, String url) {
					DebugLog.w(TAG, "onPageFinished URL: " + url);
					// A page that ends on a store link is not shown: the web view and its close
					// button are hidden and the link opens through an ACTION_VIEW intent. Any
					// other finished page slides the panel open.
					if (url.startsWith("market://details?id=")) {
						webView.setVisibility(View.GONE);
						btnCloseWebView.setVisibility(View.GONE);
						Intent marketIntent = new Intent(
								Intent.ACTION_VIEW, Uri.parse(url));
						startActivity(marketIntent);

					} else {
						displayAd(true);
					}
				}
			};

			webView = (WebView) findViewById(R.id.webViewGetStarted);
			webView.getSettings().setJavaScriptEnabled(true);
			webView.getSettings().setBuiltInZoomControls(true);
			webView.setClickable(false);
			webView.setWebViewClient(webViewClient);

			webView.loadUrl(adURL);

		}
	}

	private void displayAd(boolean show) {

		// Showing zeroes the start panel's top margin and slides it up while the web panel rises;
		// hiding reverses both. With panelGetStarted null, as after cleanUp, nothing happens.
		if (show && panelGetStarted != null) {
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) panelGetStarted
					.getLayoutParams();
			// Saved before zeroing so the hide branch can restore it; a second show finds it
			// already zeroed and keeps the saved value. Until a show happens, the saved value is 0.
			if (params.topMargin != 0)
				topMarginSave = params.topMargin;
			params.topMargin = 0;

			panelGetStarted.setLayoutParams(params);
			panelGetStarted.startAnimation(animSlideUp);
			panelWebView.startAnimation(animWebViewOpen);

		} else if (panelGetStarted != null) {
			panelWebView.startAnimation(animWebViewClose);

			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) panelGetStarted
					.getLayoutParams();
			params.topMargin = topMarginSave;
			panelGetStarted.setLayoutParams(params);
			panelGetStarted.startAnimation(animSlideDown);

		}

	}

	/**
	 * Only the views are released here; webView and both flags keep their values.
	 */
	protected void cleanUp() {
		Utility.releaseImages(panelWebView, true);
		Utility.releaseImages(panelMain, true);
		panelMain = null;
		btnGetStarted = null;
		panelGetStarted = null;
		panelWebView = null;
	}

	public void onAnimationCompleted(View view, int animationID) {
		switch (animationID) {
		// The close animation ends by hiding the web panel and the web view, and if back started
		// it, the activity finishes too.
		case ANIMATION_CLOSE_WEBVIEW:
			view.setVisibility(View.GONE);
			webView.setVisibility(View.GONE);
			if (closeActivity) {
				setResult(RESULT_CANCELED);
				finish();
				overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
			}
			break;
		case ANIMATION_GET_STARTED_SLIDE_DOWN:
			if (closeActivity) {
				setResult(RESULT_CANCELED);
				finish();
				overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
			}
			break;
		default:
			break;
		}
	}

	public void onAnimationStart(View view, int animationID) {
		switch (animationID) {
		case ANIMATION_OPEN_WEBVIEW:
			// Visibility is set as the open animation starts, so the panel can be seen while it
			// moves in.
			panelWebView.setVisibility(View.VISIBLE);
			webView.setVisibility(View.VISIBLE);
			break;
		default:
			break;
		}
	}

}
