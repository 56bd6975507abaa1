/*
 * Exercises the Facebook flows against a local SocialServer stub, started fresh before each test
 * and stopped after it. One test signs in from the start screen's photo-source menu, reopens the
 * album picker, logs out, and then sees a stale saved token refused. Another posts a rendered card
 * from the save screen and fetches it back. A third checks that an upload with no file reports an
 * error. Sessions pass between the activities through SessionStore, and the tests read and plant
 * tokens there directly.
 */
package com.dalmevik.android.buildacard.fathersday;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Looper;

import com.dalmevik.framework.android.facebook.FacebookAlbumPickerActivity;
import com.dalmevik.framework.android.facebook.FacebookGraphActivity;
import com.dalmevik.framework.android.facebook.FacebookPhotoUploadTask;
import com.dalmevik.stub.SocialServer;
import com.facebook.android.Facebook;
import com.facebook.android.SessionStore;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Jobs 4 and 12: Facebook sign-in from the photo-source menu and posting from the save screen. */
@RunWith(RobolectricTestRunner.class)
public class FacebookFlowTest {

	private SocialServer server;

	@Before
	public void startServer() throws Exception {
		// A new stub per test, so photos and tokens from one test do not carry into the next.
		server = new SocialServer();
		server.start();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	@Test
	public void facebookButtonSignsInReopensPickerAndLogsOutOnAWifiOnlyDevice() throws Exception {
		StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		// The helper from SaveCardActivityTest makes the device appear Wi-Fi only before the start
		// screen's buttons are used.
		SaveCardActivityTest.wifiOnly(start);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
		ShadowActivity shadowStart = shadowOf(start);
		// Answers the first activity the start screen launched for a result with RESULT_OK and no
		// data.
		shadowStart.receiveResult(shadowStart.getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);

		start.findViewById(R.id.btnSourceFacebook).performClick();
		ShadowActivity.IntentForResult pick = shadowStart.getNextStartedActivityForResult();
		assertEquals(FacebookAlbumPickerActivity.class.getName(), pick.intent.getComponent().getClassName());
		// The picker is expected with request code 3, the code under which the start screen
		// receives its results.
		assertEquals(3, pick.requestCode);
		Activity picker = Robolectric.buildActivity(FacebookAlbumPickerActivity.class, pick.intent).setup().get();
		// With no stored session, the picker finishes at once with RESULT_LOGIN_REQUIRED.
		assertEquals(FacebookGraphActivity.RESULT_LOGIN_REQUIRED, shadowOf(picker).getResultCode());

		shadowStart.receiveResult(pick.intent, FacebookGraphActivity.RESULT_LOGIN_REQUIRED, null);
		// Passing that result back makes the start screen ask to sign in; its positive button
		// signs in against the stub, and the wait ends when the picker is launched again.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> shadowStart.peekNextStartedActivityForResult() != null);
		Facebook session = new Facebook();
		assertTrue(SessionStore.restore(session, start));

		pick = shadowStart.getNextStartedActivityForResult();
		picker = Robolectric.buildActivity(FacebookAlbumPickerActivity.class, pick.intent).setup().get();
		// Now that a session is stored, the picker stays open. Its logout button clears the stored
		// session and returns RESULT_LOGOUT, which the start screen answers with the logout toast.
		assertFalse(picker.isFinishing());
		picker.findViewById(R.id.fbLogoutButton).performClick();
		assertEquals(FacebookGraphActivity.RESULT_LOGOUT, shadowOf(picker).getResultCode());
		assertFalse(SessionStore.restore(new Facebook(), start));
		shadowStart.receiveResult(pick.intent, FacebookGraphActivity.RESULT_LOGOUT, null);
		assertEquals(start.getString(R.string.fb_toast_logout), ShadowToast.getTextOfLatestToast());

		// The logged-out token is now refused by the server (OAuthException).
		SessionStore.save(session, start);
		Activity stale = Robolectric.buildActivity(FacebookAlbumPickerActivity.class, pick.intent).setup().get();
		waitFor(stale::isFinishing);
		assertEquals(FacebookGraphActivity.RESULT_LOGIN_REQUIRED, shadowOf(stale).getResultCode());
	}

	@Test
	@Config(qualifiers = "w800dp-h480dp-land-mdpi")
	public void saveScreenPostsCardAfterSignIn() throws Exception {
		Bitmap card = Bitmap.createBitmap(96, 48, Bitmap.Config.ARGB_8888);
		SaveCardActivity save = Robolectric.buildActivity(SaveCardActivity.class,
				new Intent().putExtra("card_path", "card.jpg")).setup().get();
		// The card file is written after setup(); the test relies on it being read only when the
		// Facebook button is clicked.
		try (OutputStream out = save.openFileOutput("card.jpg", 0)) {
			card.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}

		save.findViewById(R.id.btnSaveFacebook).performClick();
		// Waits past the progress dialog to the next alert, whose positive button confirms the
		// post.
		waitFor(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> "Upload Complete".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));

		Facebook session = new Facebook();
		SessionStore.restore(session, save);
		JSONArray photos = new JSONObject(session.request("me/photos", new Bundle(), "GET")).getJSONArray("data");
		// The stub's photo list is expected to hold three entries, and the last is checked for the
		// 96-pixel width of the posted card.
		assertEquals(3, photos.length());
		try (InputStream in = new URL(photos.getJSONObject(2).getString("source")).openStream()) {
			assertEquals(96, BitmapFactory.decodeStream(in).getWidth());
		}
	}

	@Test
	public void uploadWithNoFileReportsAnError() throws Exception {
		Facebook session = new Facebook();
		// Gets a token straight from the stub's token endpoint and saves it, so the upload task
		// has a session without any sign-in screen.
		session.setAccessToken(new JSONObject(session.request("oauth/token", new Bundle(), "POST")).getString("access_token"));
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		SessionStore.save(session, activity);
		new FacebookPhotoUploadTask(activity, "card").execute((File) null);
		waitFor(() -> "Upload Error".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
	}

	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Sleeps before running the looper, giving background work time to post its results to the
		// main thread; after 500 rounds the assert fails the test.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}
}
