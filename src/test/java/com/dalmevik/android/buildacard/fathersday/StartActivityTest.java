/*
 * Robolectric tests for the first-run path: StartActivity shows a splash, after a timer starts
 * GetStartedActivity for a result, and on its answer either shows the photo source menu or
 * finishes. Further tests go from that menu through the camera or the gallery to
 * ComposeCardActivity, checking the extras passed at each step. Time is driven by idle(), which
 * moves the paused main looper clock forward, and WebView loading is played by pageFinished();
 * other screens are built from the intents StartActivity records, and their results are fed back
 * with receiveResult.
 */
package com.dalmevik.android.buildacard.fathersday;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.OutputStream;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

	@Test
	public void getStartedPanelOpensClosesAndLeadsToPhotoMenu() {
		StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		assertNotNull(start.findViewById(R.id.panelSplash));
		// 600 ms of looper time lets the splash timer fire and start the get-started screen.
		idle(600);
		IntentForResult next = shadowOf(start).getNextStartedActivityForResult();
		assertEquals(GetStartedActivity.class.getName(), next.intent.getComponent().getClassName());
		assertEquals(Constants.GET_STARTED, next.requestCode);

		GetStartedActivity getStarted = Robolectric.buildActivity(GetStartedActivity.class, next.intent)
				.setup().get();
		View panel = getStarted.findViewById(R.id.panelWebView);
		// The panel is checked only after the page has reported finished.
		pageFinished(getStarted);
		assertEquals(View.VISIBLE, panel.getVisibility());
		getStarted.findViewById(R.id.btnCloseWebView).performClick();
		// Closing the panel is not immediate, so 400 ms pass before it is checked as GONE; closing
		// it does not end the screen.
		idle(400);
		assertEquals(View.GONE, panel.getVisibility());
		assertFalse(getStarted.isFinishing());

		getStarted.findViewById(R.id.btnGetStarted).performClick();
		assertTrue(getStarted.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(getStarted).getResultCode());
		// Answering RESULT_OK moves StartActivity to the photo menu, whose camera button is then
		// present.
		shadowOf(start).receiveResult(next.intent, Activity.RESULT_OK, null);
		assertNotNull(start.findViewById(R.id.btnSourceCamera));
	}

	@Test
	public void backHidesOpenPanelFirstThenAppEnds() {
		StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		idle(600);
		IntentForResult next = shadowOf(start).getNextStartedActivityForResult();
		GetStartedActivity getStarted = Robolectric.buildActivity(GetStartedActivity.class, next.intent)
				.setup().get();
		pageFinished(getStarted);

		// Back with the panel open first starts hiding it: right after the call the panel is still
		// shown and the screen still running.
		getStarted.onBackPressed();
		assertEquals(View.VISIBLE, getStarted.findViewById(R.id.panelWebView).getVisibility());
		assertFalse(getStarted.isFinishing());
		// After 400 ms the panel is gone and the same back press has finished the screen with
		// RESULT_CANCELED.
		idle(400);
		assertEquals(View.GONE, getStarted.findViewById(R.id.panelWebView).getVisibility());
		assertTrue(getStarted.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(getStarted).getResultCode());

		shadowOf(start).receiveResult(next.intent, Activity.RESULT_CANCELED, null);
		// A cancelled get-started screen ends the app.
		assertTrue(start.isFinishing());
	}

	@Test
	@Config(qualifiers = "w800dp-h480dp-land-mdpi")
	public void cameraPhotoReachesComposeUnlessNoMemoryCard() throws Exception {
		// Mounted storage lets the camera button start the capture; the end of the test unmounts
		// it to check the refusal.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		StartActivity start = photoMenu();
		start.findViewById(R.id.btnSourceCamera).performClick();
		IntentForResult camera = shadowOf(start).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		// The row the camera is asked to write into.
		Uri row = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);

		// the camera app writes its picture into the MediaStore row it was given
		try (OutputStream out = start.getContentResolver().openOutputStream(row)) {
			// The test writes the camera's 640x480 photo itself into that row.
			Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		// The camera result carries no data intent, so StartActivity has to use the EXTRA_OUTPUT
		// row it chose.
		shadowOf(start).receiveResult(camera.intent, Activity.RESULT_OK, null);
		IntentForResult compose = shadowOf(start).getNextStartedActivityForResult();
		assertEquals(ComposeCardActivity.class.getName(), compose.intent.getComponent().getClassName());
		assertEquals(Constants.COMPOSE_NEWCARD, compose.requestCode);
		assertEquals(Constants.PHOTO_SOURCE_CAMERA, compose.intent.getIntExtra("photo_src", 0));
		// The same row is passed on unchanged as photo_uri.
		assertEquals(row, compose.intent.getParcelableExtra("photo_uri"));

		ComposeCardActivity card = Robolectric.buildActivity(ComposeCardActivity.class, compose.intent)
				.setup().get();
		CanvasView canvas = (CanvasView) ((ViewGroup) card.findViewById(R.id.panelCardView)).getChildAt(0);
		// Polls up to 500 rounds of 10 ms sleep and 10 ms looper time until the photo is on the
		// canvas.
		for (int i = 0; i < 500 && canvas.getImages().isEmpty(); i++) {
			Thread.sleep(10);
			idle(10);
		}
		ImageObject photo = canvas.getImages().get(0);
		// The 640x480 photo must keep its 4:3 ratio, about 1.333, within 0.01, however the canvas
		// scales it.
		assertEquals(640f / 480f, (float) photo.getWidth() / photo.getHeight(), 0.01f);

		// With storage unmounted the same button shows the dialog and starts nothing.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		start.findViewById(R.id.btnSourceCamera).performClick();
		assertEquals("No memory card found.",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertNull(shadowOf(start).getNextStartedActivityForResult());
	}

	@Test
	public void galleryPickReachesComposeAndCancelKeepsMenu() {
		StartActivity start = photoMenu();
		start.findViewById(R.id.btnSourceAlbum).performClick();
		IntentForResult pick = shadowOf(start).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.intent.getData());
		shadowOf(start).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
		// Cancelling the pick starts nothing and leaves the menu open.
		assertNull(shadowOf(start).getNextStartedActivityForResult());
		assertFalse(start.isFinishing());

		start.findViewById(R.id.btnSourceAlbum).performClick();
		pick = shadowOf(start).getNextStartedActivityForResult();
		// Any content URI serves; it must reach compose unchanged.
		Uri picked = Uri.parse("content://media/external/images/media/7");
		shadowOf(start).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
		IntentForResult compose = shadowOf(start).getNextStartedActivityForResult();
		assertEquals(ComposeCardActivity.class.getName(), compose.intent.getComponent().getClassName());
		assertEquals(Constants.PHOTO_SOURCE_ALBUM, compose.intent.getIntExtra("photo_src", 0));
		assertEquals(picked, compose.intent.getParcelableExtra("photo_uri"));
	}

	/**
	 * Runs the splash and answers the get-started request with RESULT_OK without building that
	 * screen, leaving StartActivity on the photo menu.
	 */
	private static StartActivity photoMenu() {
		StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
		idle(600);
		IntentForResult next = shadowOf(start).getNextStartedActivityForResult();
		shadowOf(start).receiveResult(next.intent, Activity.RESULT_OK, null);
		return start;
	}

	/** Plays the WebView: checks the page asked for, then reports it finished. */
	private static void pageFinished(GetStartedActivity getStarted) {
		WebView web = getStarted.findViewById(R.id.webViewGetStarted);
		String url = getStarted.getString(R.string.get_started_url);
		// The activity must have loaded the get_started_url string into the WebView.
		assertEquals(url, shadowOf(web).getLastLoadedUrl());
		// The shadow WebView does not load pages, so the test calls the activity's own
		// WebViewClient as a finished page would.
		shadowOf(web).getWebViewClient().onPageFinished(web, url);
		idle(400);
	}

	private static void idle(long millis) {
		// idleFor advances the paused main looper's clock by the given time, running each message
		// due within it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}
}
