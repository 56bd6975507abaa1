/*
 * Robolectric test of TwitterActivity on its own. twitter() writes a 96x48 JPEG named card.jpg
 * into the app's files and starts the activity with SHARELOCALPHOTO set to the relative Uri
 * card.jpg, returning the controller so the lifecycle can be driven further. The test first
 * submits the sign-in dialog with only a message filled in against a running SocialServer and
 * expects a failed post; then, with the server stopped, it checks that a pause, stop, restart
 * cycle keeps the same dialog and that cancelling it ends the screen cancelled.
 */
package com.dalmevik.android.twitter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import com.dalmevik.android.buildacard.fathersday.R;
import com.dalmevik.stub.SocialServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;

@RunWith(RobolectricTestRunner.class)
public class TwitterActivityTest {

	private ActivityController<TwitterActivity> twitter() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		try (OutputStream out = app.openFileOutput("card.jpg", Context.MODE_PRIVATE)) {
			Bitmap.createBitmap(96, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		Intent intent = new Intent(app, TwitterActivity.class)
				.putExtra(TwitterActivity.SHARELOCALPHOTO, Uri.parse("card.jpg"));
		// Returns the controller after setup rather than the activity, so callers can still drive
		// pause, stop and resume.
		return Robolectric.buildActivity(TwitterActivity.class, intent).setup();
	}

	@Test
	public void refusedCredentialsFailAndCancelEndsCanceled() throws Exception {
		SocialServer server = new SocialServer();
		server.start();
		try {
			TwitterActivity refused = twitter().get();
			// The sign-in dialog is up as soon as setup returns.
			Dialog login = ShadowDialog.getLatestDialog();
			((TextView) login.findViewById(R.id.editMessage)).setText("For Dad");
			// Username and password are left empty, and the test expects the post to fail.
			login.findViewById(R.id.btnSubmitTwit).performClick();
			// Polls about five seconds, idling the main looper so the failure handling posted back
			// to it can run.
			for (int i = 0; i < 500 && !refused.isFinishing(); i++) {
				Thread.sleep(10);
				shadowOf(Looper.getMainLooper()).idle();
			}
			assertTrue(refused.isFinishing());
			assertEquals("Failed to post Twit pic.", ShadowToast.getTextOfLatestToast());
			assertEquals(Activity.RESULT_CANCELED, shadowOf(refused).getResultCode());
		} finally {
			// Stopped in finally so a failed assertion does not leave the server running.
			server.stop();
		}

		// leaving the app and coming back keeps the one sign-in dialog
		ActivityController<TwitterActivity> controller = twitter();
		Dialog login = ShadowDialog.getLatestDialog();
		// A full leave-and-return cycle; the dialog must survive it rather than be dismissed and
		// rebuilt.
		controller.pause().stop().restart().start().resume();
		assertSame(login, ShadowDialog.getLatestDialog());
		TwitterActivity cancelled = controller.get();
		// Cancelling the dialog must finish the screen with RESULT_CANCELED once the looper runs.
		login.cancel();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(cancelled.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).getResultCode());
	}
}
