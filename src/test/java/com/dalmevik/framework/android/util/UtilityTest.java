/*
 * Checks ImageEncoder, with the test class as its delegate, along with FileUtility's temp, save,
 * copy, extension and delete helpers. It also covers Utility's hashing, image decoding, dialog and
 * image release, and the picture URIs FacebookUtility builds on the Facebook stub. isOpen is
 * shared with HttpImageLoaderTest to check that files are closed after use.
 */
package com.dalmevik.framework.android.util;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.dalmevik.android.buildacard.fathersday.R;
import com.dalmevik.framework.android.facebook.FacebookUtility;
import com.dalmevik.framework.android.ui.image.ImageEncoder;
import com.dalmevik.framework.android.ui.image.ImageEncoderDelegate;
import com.facebook.android.Facebook;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

@RunWith(RobolectricTestRunner.class)
public class UtilityTest implements ImageEncoderDelegate {
	private final Context context = RuntimeEnvironment.getApplication();

	/**
	 * Null while an encode runs, then "finished" or the reported Throwable.
	 */
	private Object outcome;

	public void encoderStarted(Object sender) { outcome = null; }
	public void encoderFinished(Object sender) { outcome = "finished"; }
	public void encoderCancelled(Object sender) {}
	public void encoderError(Object sender, Throwable error) { outcome = error; }

	/**
	 * Runs one PNG encode into the stream and pumps the main looper until the delegate reports,
	 * returning null after 10 s.
	 */
	private Object encode(Bitmap image, ByteArrayOutputStream stream) throws InterruptedException {
		ImageEncoder encoder = new ImageEncoder();
		encoder.setFormat(Bitmap.CompressFormat.PNG);
		encoder.setQuality(100);
		encoder.setOutputStream(stream);
		encoder.setDelegate(this);
		encoder.execute(image);
		for (long end = System.currentTimeMillis() + 10000; outcome == null && System.currentTimeMillis() < end;) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return outcome;
	}

	/** Whether this process holds a descriptor open on the file (Linux). */
	public static boolean isOpen(File file) throws IOException {
		// Each entry under /proc/self/fd is a link to a file this process has open; canonical
		// paths resolve the links so they can be compared with the file.
		for (File fd : new File("/proc/self/fd").listFiles()) {
			if (fd.getCanonicalFile().equals(file.getCanonicalFile())) return true;
		}
		return false;
	}

	@Test
	public void imageEncoderAndFileUtility() throws Exception {
		Bitmap image = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		assertEquals("finished", encode(image, stream));
		byte[] png = stream.toByteArray();
		assertEquals(40, BitmapFactory.decodeByteArray(png, 0, png.length).getWidth());
		// With no output stream the encoder is expected to report an error rather than finish.
		assertTrue(encode(image, null) instanceof Exception);

		File temp = FileUtility.getTempFile(context, "work", "card", ".png");
		// getTempFile places the file in the named folder under the app's private files directory.
		assertEquals(context.getFileStreamPath("work"), temp.getParentFile());
		assertTrue(FileUtility.saveImage(image, temp, Bitmap.CompressFormat.PNG, 100));
		File copy = new File(temp.getParentFile(), "sub/copy.tar.gz");
		copy.getParentFile().mkdirs();
		assertTrue(FileUtility.copyFile(temp, copy));
		assertEquals(20, BitmapFactory.decodeFile(copy.getPath()).getHeight());
		assertFalse(FileUtility.copyFile(new File(temp.getParentFile(), "missing"), copy));
		// copy.tar.gz has two dots, and only the part after the last one counts as the extension.
		assertEquals("gz", FileUtility.getExtension(copy));
		// A name made of a leading dot and text has no extension.
		assertEquals("", FileUtility.getExtension(new File(".hidden")));
		FileUtility.delTree(context.getFileStreamPath("work"));
		assertFalse(context.getFileStreamPath("work").exists());
	}

	@Test
	public void utilityAndPictureUri() throws Exception {
		// The expected digest begins with six zeros, so this checks that the hex keeps its leading
		// zeros at the full 32-character length.
		assertEquals("0000000018e6137ac2caab16074784a6", Utility.MD5("jk8ssl"));

		FileOutputStream out = context.openFileOutput("photo.png", Context.MODE_PRIVATE);
		Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		// A 400x200 file decoded with a limit of 100 comes out 100 wide, and the file must be
		// closed afterwards.
		assertEquals(100, Utility.decodePrivateImageFile(context, "photo.png", 100).getWidth());
		assertFalse(isOpen(context.getFileStreamPath("photo.png")));
		assertNull(Utility.decodePrivateImageFile(context, "none.png", 100));
		// The drawable is 128 pixels square, yet the expected width is 32, a quarter of it, rather
		// than the limit of 40.
		assertEquals(32, Utility.decodeResourceImageFile(context.getResources(), R.drawable.barbecue, 40).getWidth());

		Utility.showDialog(context, "Title", "Message");
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Message", shadowOf(dialog).getMessage().toString());
		// Pressing the positive button and running the looper must dismiss the dialog.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());

		Bitmap shown = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
		FrameLayout group = new FrameLayout(context);
		ImageView view = new ImageView(context);
		view.setImageBitmap(shown);
		group.addView(view);
		// With true, the image view's bitmap is recycled and its drawable cleared.
		Utility.releaseImages(group, true);
		assertTrue(shown.isRecycled());
		assertNull(view.getDrawable());

		// With no Facebook object the URI carries only the type; with a token and no type it
		// carries only access_token.
		Uri open = FacebookUtility.getPictureUri(null, "100001", "large");
		assertTrue(open.getPath().endsWith("/100001/picture"));
		assertEquals("type=large", open.getQuery());
		Facebook facebook = new Facebook();
		facebook.setAccessToken("token");
		assertEquals("access_token=token", FacebookUtility.getPictureUri(facebook, "me", null).getQuery());
	}
}
