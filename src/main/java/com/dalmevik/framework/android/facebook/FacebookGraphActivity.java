/*
 * Base activity for screens that make Graph API requests. onCreate restores the stored session and
 * finishes with RESULT_LOGIN_REQUIRED if there is none, builds a progress dialog that cannot be
 * cancelled, and reads the analytics prefix. Subclasses call startGraphRequest, which shows the
 * dialog and runs the request asynchronously with the given handler. The dialog is dismissed only
 * in onFacebookResult or onFacebookError, so overrides must call super. Logout paths run the
 * onLogout hook before finishing with RESULT_LOGOUT.
 */
package com.dalmevik.framework.android.facebook;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.R;
import com.facebook.android.SessionStore;
import com.dalmevik.framework.android.util.Utility;

import java.io.IOException;
import java.net.MalformedURLException;

import org.json.JSONObject;

public class FacebookGraphActivity 
	extends Activity	
	implements
		FacebookRequestHandler.EventListener {

	public static final String EXTRA_GA_PREFIX = "google.analytics.prefix";

	/**
	 * Result codes for the caller, separate from RESULT_OK and RESULT_CANCELED.
	 */
	public static final int RESULT_LOGIN_REQUIRED = 2;
	public static final int RESULT_LOGOUT = 3;

	private static final String TAG = "FacebookFriendPickerActivity";

	private Facebook facebook;
	
	private ProgressDialog spinner;
	protected String gaPrefix;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		facebook = new Facebook();
		// finish() does not stop onCreate, so the rest of this method and the subclass's onCreate
		// still run.
		if (!SessionStore.restore(facebook, getApplicationContext())) {
			setResult(RESULT_LOGIN_REQUIRED);
			finish();
		}
		spinner = new ProgressDialog(this);
		spinner.requestWindowFeature(Window.FEATURE_NO_TITLE);
		spinner.setCancelable(false);
		spinner.setCanceledOnTouchOutside(false);

		Intent intent = getIntent();
		// Defaults to "" so that prefixed page names never contain "null".
		if (gaPrefix == null) gaPrefix = "";
		if (intent != null) {
			String gaPrefixValue = getIntent().getStringExtra(FacebookGraphActivity.EXTRA_GA_PREFIX);
			if (gaPrefixValue != null) gaPrefix = gaPrefixValue;
		}
	}
	
	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void startActivityForResult(Intent intent, int requestCode) {
		super.startActivityForResult(intent, requestCode);
	}
	
	@Override
	public void startActivity(Intent intent) {
		super.startActivity(intent);
	}
	
	public void onBackClicked(View view) {
		setResult(RESULT_CANCELED);
		finish();
	}

	public void onLogoutClicked(View view) {
		// The session is restored before logout and saved afterwards, so the stored session
		// matches the state after logout.
		SessionStore.restore(facebook, this);
		try {
			facebook.logout(this);
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		SessionStore.save(facebook, this);
		// Finishes with RESULT_LOGOUT even if the logout call threw.
		finishWithLogout();
	}
	
	protected final String getAccessToken() {
		return facebook.getAccessToken();
	}
	
	protected final void startGraphRequest(String request, FacebookRequestHandler handler) {
		startGraphRequest(request, handler, null);
	}

	/**
	 * With a null message the dialog shows "Loading...", and the parameters default to an empty
	 * Bundle.
	 */
	protected final void startGraphRequest(String request, FacebookRequestHandler handler, String progressMessage) {
		startGraphRequest(request, new Bundle(), handler, progressMessage);
	}

	protected final void startGraphRequest(String request, Bundle params, FacebookRequestHandler handler, String progressMessage) {
		spinner.setMessage(progressMessage == null ? "Loading..." : progressMessage);
		spinner.show();
		// Each request gets its own runner. The dialog cannot be cancelled, so the screen stays
		// blocked until a callback dismisses it.
		AsyncFacebookRunner asyncRunner = new AsyncFacebookRunner(facebook);
		asyncRunner.request(request, params, handler);
	}
	
	protected final void finishWithLoginRequired() {
		setResult(RESULT_LOGIN_REQUIRED);
		finish();
	}
	
	protected final void finishWithLogout() {
		// onLogout runs before the result is set; the friend picker uses it to delete its picture
		// cache.
		onLogout();
		setResult(RESULT_LOGOUT);
		finish();
	}

	protected void onLogout() {
	}

	public void onFacebookResult(FacebookRequestHandler sender, JSONObject response) {
		if (spinner.isShowing()) spinner.dismiss();
	}

	public void onFacebookError(FacebookRequestHandler sender, Throwable e) {
		if (spinner.isShowing()) spinner.dismiss();
		if (e instanceof FacebookError) {
			FacebookError fbe = (FacebookError)e;
			// An OAuth error means the session is no longer valid, so the activity ends with
			// RESULT_LOGIN_REQUIRED and shows no error dialog.
			if ("OAuthException".equals(fbe.getErrorType())) {
				setResult(RESULT_LOGIN_REQUIRED);
				finish();
				return;
			}
		}
		Log.e(TAG, "Facebook Error: " + e);
		e.printStackTrace();

		Resources res = getResources();
		Utility.showDialog(this, res.getString(R.string.error_facebook_title), res.getString(R.string.error_facebook_text));
	}

}
