/*
 * Robolectric tests for the screen that saves a finished card. Each test uses save() to write a
 * red 960x480 JPEG into the app's private files, launches SaveCardActivity on it, clicks one of
 * its buttons and checks what reaches the host. MediaProvider is registered under the media
 * authority before each test, so inserts, file opens, path queries and scan calls made through the
 * ContentResolver land in its lists, which the tests then inspect. A SocialServer is started
 * before and stopped after every test for the Twitter upload path. Dialogs, toasts and started
 * intents are read back through Robolectric shadows, and waitFor polls while idling the main
 * looper.
 */
package com.dalmevik.android.buildacard.fathersday;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.widget.TextView;

import com.dalmevik.android.twitter.TwitterActivity;
import com.dalmevik.stub.SocialServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class SaveCardActivityTest {

	/** The host's media provider: rows are JPEG files under Pictures; call() is the scanner. */
	public static class MediaProvider extends ContentProvider {
		/**
		 * One entry per insert, in insert order; a row's id is its index plus one, which file(uri)
		 * relies on.
		 */
		final List<File> files = new ArrayList<>();
		/**
		 * Paths passed to call(), in call order; written only inside the synchronized call(), so
		 * waitFor reads it under the same monitor.
		 */
		final List<String> scanned = new ArrayList<>();

		@Override public boolean onCreate() { return true; }
		@Override public Uri insert(Uri uri, ContentValues values) {
			// With storage unmounted the insert returns null and records no file, which the
			// no-memory-card test sees as an empty files list.
			if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) return null;
			File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
			dir.mkdirs();
			// The name is the display name plus the count before this insert, so a first insert
			// with display name X becomes X0.jpg under Pictures and gets id 1.
			files.add(new File(dir, values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME) + files.size() + ".jpg"));
			// Ids start at 1: after the first add the size is 1, giving EXTERNAL_CONTENT_URI/1 as
			// the email test expects.
			return ContentUris.withAppendedId(uri, files.size());
		}
		/**
		 * Maps an id back to its file; an id of 0 or one past the list throws
		 * IndexOutOfBoundsException.
		 */
		private File file(Uri uri) { return files.get((int) ContentUris.parseId(uri) - 1); }
		@Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
			// Opens the recorded file with the caller's mode string, so a write mode stores the
			// JPEG and a read mode returns it.
			return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode));
		}
		@Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
			// Answers any query with a single row holding only the DATA column, the file's path on
			// disk.
			MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.MediaColumns.DATA });
			cursor.addRow(new Object[] { file(uri).getPath() });
			return cursor;
		}
		/**
		 * Accepts any method name and records the arg, a file path; synchronized on the provider,
		 * the same monitor the gallery test's waitFor takes.
		 */
		@Override public synchronized Bundle call(String method, String arg, Bundle extras) {
			scanned.add(arg);
			return new Bundle();
		}
		@Override public String getType(Uri uri) { return "image/jpeg"; }
		/**
		 * Reports one row changed for any update without changing anything.
		 */
		@Override public int update(Uri u, ContentValues v, String s, String[] a) { return 1; }
		@Override public int delete(Uri u, String s, String[] a) { return 0; }
	}

	private MediaProvider media;
	private SocialServer server;
	private File card;

	@Before
	public void setUp() throws Exception {
		// Registers the provider under MediaStore.AUTHORITY so media-store content URIs resolve to
		// it; a fresh instance is built for each test.
		media = Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
		// Each test starts mounted; the no-memory-card test unmounts before creating the activity.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		server = new SocialServer();
		server.start();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** The save screen as the compose screen starts it: card_path names a JPEG in the app's files. */
	private SaveCardActivity save() throws Exception {
		// The card's file name comes from the tmp_photo_path string; its content is a solid red
		// 960x480 JPEG at quality 100.
		Context app = RuntimeEnvironment.getApplication();
		String name = app.getString(R.string.tmp_photo_path);
		Bitmap bitmap = Bitmap.createBitmap(960, 480, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.RED);
		try (FileOutputStream out = app.openFileOutput(name, Context.MODE_PRIVATE)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
		}
		// Kept so the Twitter test can compare the uploaded bytes with the file on disk.
		card = app.getFileStreamPath(name);
		// card_path carries the bare file name within the app's files, not an absolute path.
		Intent intent = new Intent(app, SaveCardActivity.class).putExtra("card_path", name);
		// setup() runs create, start, resume and visible, so the buttons can be clicked at once.
		return Robolectric.buildActivity(SaveCardActivity.class, intent).setup().get();
	}

	static void waitFor(Callable<Boolean> condition) throws Exception {
		// Polls up to 500 times with 10 ms sleeps, about five seconds, idling the main looper each
		// round so results posted back to it run.
		for (int i = 0; i < 500 && !condition.call(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Checks once more so a condition that never became true fails the test instead of
		// returning quietly.
		assertTrue(condition.call());
	}

	/** A device with no mobile radio, on wifi. */
	static void wifiOnly(Context context) {
		// Clearing the mobile entry and marking wifi connected gives a device whose only network
		// is wifi.
		ShadowConnectivityManager network = shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));
		network.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		network.setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
	}

	private static String message(AlertDialog dialog) {
		// Returns the dialog's message as a String so it can be compared with literal text.
		return shadowOf(dialog).getMessage().toString();
	}

	@Test
	public void saveToGalleryInsertsScansAndTells() throws Exception {
		SaveCardActivity save = save();
		save.findViewById(R.id.btnSaveToLocal).performClick();

		// The confirmation is expected as soon as the click returns, with no waiting.
		assertEquals("Card saved to your Photo Album.", message(ShadowAlertDialog.getLatestAlertDialog()));
		// The first inserted row; its width of 960 shows the card JPEG was written whole into it.
		final File saved = media.files.get(0);
		BitmapFactory.Options size = new BitmapFactory.Options();
		size.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(saved.getPath(), size);
		assertEquals(960, size.outWidth);
		// The scan can come after the click returns, so the test polls for the saved path, reading
		// scanned under the provider's monitor.
		waitFor(() -> { synchronized (media) { return media.scanned.contains(saved.getPath()); } });
	}

	@Test
	public void noMemoryCardShowsDialogOverTheScreen() throws Exception {
		// Unmounting before the screen opens makes both the save and the email path meet the
		// memory-card check.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		SaveCardActivity save = save();
		save.findViewById(R.id.btnSaveToLocal).performClick();

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("No memory card found.", message(dialog));
		Context owner = dialog.getContext();
		// Unwraps ContextWrapper layers until an Activity or a plain Context remains, so the
		// assertion checks the dialog was built on the save screen itself.
		while (owner instanceof ContextWrapper && !(owner instanceof Activity)) {
			owner = ((ContextWrapper) owner).getBaseContext();
		}
		assertSame(save, owner);
		// No row may be created when storage is missing.
		assertTrue(media.files.isEmpty());

		save.findViewById(R.id.btnSaveEmail).performClick();
		assertEquals("No memory card found.", message(ShadowAlertDialog.getLatestAlertDialog()));
		// The email path must stop at the dialog without starting a chooser.
		assertNull(shadowOf(save).getNextStartedActivity());
	}

	@Test
	public void emailSendsTheInsertedCardThroughAChooser() throws Exception {
		SaveCardActivity save = save();
		save.findViewById(R.id.btnSaveEmail).performClick();

		// Email goes out as a chooser wrapping ACTION_SEND, not as a direct send.
		Intent chooser = shadowOf(save).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/jpeg", send.getType());
		Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
		// Id 1 is the first row MediaProvider hands out, so the stream is the card this click
		// inserted.
		assertEquals(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1), stream);
		try (InputStream in = save.getContentResolver().openInputStream(stream)) {
			// Reads through MediaProvider.openFile; height 480 matches the card written in save().
			assertEquals(480, BitmapFactory.decodeStream(in).getHeight());
		}
	}

	@Test
	public void twitterPostsTheCardFromAWifiOnlyDevice() throws Exception {
		SaveCardActivity save = save();
		// Set after setup and before the click, so the click sees a device with wifi but no mobile
		// network.
		wifiOnly(save);
		save.findViewById(R.id.btnSaveTwitter).performClick();

		// The Twitter screen is started for a result, so it is read as an IntentForResult.
		ShadowActivity.IntentForResult next = shadowOf(save).getNextStartedActivityForResult();
		assertEquals(TwitterActivity.class.getName(), next.intent.getComponent().getClassName());
		// The recorded intent is replayed into a real TwitterActivity, whose sign-in dialog is the
		// latest dialog once setup returns.
		final TwitterActivity twitter = Robolectric.buildActivity(TwitterActivity.class, next.intent).setup().get();
		Dialog login = ShadowDialog.getLatestDialog();
		((TextView) login.findViewById(R.id.editUsername)).setText("sam");
		((TextView) login.findViewById(R.id.editPassword)).setText("secret");
		((TextView) login.findViewById(R.id.editMessage)).setText("For Dad");
		// The post is not done when the click returns, so the test waits for the screen to finish
		// before checking toast and result.
		login.findViewById(R.id.btnSubmitTwit).performClick();

		waitFor(twitter::isFinishing);
		assertEquals("Twit pic posted.", ShadowToast.getTextOfLatestToast());
		assertEquals(Activity.RESULT_OK, shadowOf(twitter).getResultCode());
		// Fetches the stored picture back from the server and requires the exact bytes of the card
		// file, so the upload must send the file unchanged.
		try (InputStream in = new URL(server.url() + "5001/picture").openStream()) {
			assertArrayEquals(Files.readAllBytes(card.toPath()), in.readAllBytes());
		}
	}

	@Test
	public void newAsksThenClosesComposeAndBackKeepsIt() throws Exception {
		SaveCardActivity save = save();
		save.findViewById(R.id.btnNew).performClick();
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		// The New button asks first; the positive button is what ends the screen.
		assertEquals("Pick a New Photo", shadowOf(ask).getTitle().toString());
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idled so the dialog's click handling posted to the main looper runs before finishing is
		// checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(save.isFinishing());
		// CANCEL_NEW makes the compose screen close too; CANCEL_BACK, checked next, keeps it open.
		assertEquals(SaveCardActivity.CANCEL_NEW, shadowOf(save).getResultCode());

		SaveCardActivity back = save();
		back.findViewById(R.id.btnBack).performClick();
		assertTrue(back.isFinishing());
		assertEquals(SaveCardActivity.CANCEL_BACK, shadowOf(back).getResultCode());

		// This intent only has to match the one passed to receiveResult; it needs no card_path
		// since no SaveCardActivity is built from it.
		Intent saveIntent = new Intent(RuntimeEnvironment.getApplication(), SaveCardActivity.class);
		ComposeCardActivity compose = Robolectric.buildActivity(ComposeCardActivity.class,
				new Intent().putExtra("photo_uri", Uri.fromFile(card))).setup().get();
		// Recording the request gives receiveResult a pending request to answer.
		compose.startActivityForResult(saveIntent, 5);
		shadowOf(compose).receiveResult(saveIntent, SaveCardActivity.CANCEL_BACK, null);
		// CANCEL_BACK returns to composing, so the compose screen stays.
		assertFalse(compose.isFinishing());
		shadowOf(compose).receiveResult(saveIntent, SaveCardActivity.CANCEL_NEW, null);
		// CANCEL_NEW closes compose as well, and it reports RESULT_CANCELED to its own caller.
		assertTrue(compose.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(compose).getResultCode());
	}
}
