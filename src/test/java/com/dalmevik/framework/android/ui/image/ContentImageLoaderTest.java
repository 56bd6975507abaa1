/*
 * Checks that ContentImageLoader turns photos by their EXIF orientation and fits them within a
 * maximum size, and that FileImageLoader fits or fills a frame as Scale2D computes. The test class
 * is the loaders' ImageLoaderDelegate and keeps the latest bitmap or error, and await pumps the
 * main looper until one arrives. A small ContentProvider serves one photo file made by
 * turnedPhoto, which HttpImageLoaderTest also uses.
 */
package com.dalmevik.framework.android.ui.image;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.dalmevik.framework.android.util.FileUtility;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileNotFoundException;

@RunWith(RobolectricTestRunner.class)
public class ContentImageLoaderTest implements ImageLoaderDelegate {

	/** A media row: its _data column names the file, whose bytes it also serves. */
	public static class Photos extends ContentProvider {
		/**
		 * Static because Robolectric.setupContentProvider creates the provider itself; the test
		 * sets it before registering the provider.
		 */
		static File photo;
		public boolean onCreate() { return true; }
		/**
		 * Ignores the uri, projection and selection: every query gets one row, id 1, whose _data
		 * is the photo's path.
		 */
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(new String[] {"_id", "_data"});
			cursor.addRow(new Object[] {1, photo.getAbsolutePath()});
			return cursor;
		}
		public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
			return ParcelFileDescriptor.open(photo, ParcelFileDescriptor.MODE_READ_ONLY);
		}
		public String getType(Uri uri) { return "image/jpeg"; }
		public Uri insert(Uri uri, ContentValues values) { return null; }
		public int delete(Uri uri, String selection, String[] args) { return 0; }
		public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	private final Context context = RuntimeEnvironment.getApplication();
	private Bitmap image;
	private Throwable error;

	/**
	 * Clearing image makes await wait for the new load; error is never cleared, so after one error
	 * every later await in the same test fails.
	 */
	public void loaderStarted(Object cookie) { image = null; }
	public void loaderCancelled(Object cookie) {}
	public void loaderError(Object cookie, Throwable e) { error = e; }
	public void loaderImageReady(Object sender, Bitmap bitmap, boolean cached) { image = bitmap; }
	public void loaderImageReady(Object sender, Uri source, Bitmap bitmap, boolean cached) { image = bitmap; }

	/**
	 * Returns on the first image or error, or after 10 s with null, which makes the caller's next
	 * use of the bitmap fail.
	 */
	private Bitmap await() throws InterruptedException {
		for (long end = System.currentTimeMillis() + 10000; image == null && error == null && System.currentTimeMillis() < end;) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertNull(error);
		return image;
	}

	private Bitmap load(Uri uri, int maxWidth, int maxHeight) throws InterruptedException {
		ContentImageLoader loader = new ContentImageLoader(context);
		loader.setMaxWidth(maxWidth);
		loader.setMaxHeight(maxHeight);
		loader.setDelegate(this);
		loader.execute(uri);
		return await();
	}

	/** A 400x200 JPEG, left half red, right half blue, stored with "rotate 90" in its EXIF. */
	static File turnedPhoto(Context context) throws Exception {
		Bitmap source = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
		source.eraseColor(Color.BLUE);
		Paint red = new Paint();
		red.setColor(Color.RED);
		// Red fills the left 200 columns and blue the right 200, so after a turn the colours show
		// which way the image went.
		new Canvas(source).drawRect(0, 0, 200, 200, red);
		File file = new File(context.getCacheDir(), "photo.jpg");
		FileUtility.saveImage(source, file, Bitmap.CompressFormat.JPEG, 95);
		ExifInterface exif = new ExifInterface(file.getAbsolutePath());
		exif.setAttribute(ExifInterface.TAG_ORIENTATION, "6");
		exif.saveAttributes();
		return file;
	}

	@Test
	public void contentImageIsTurnedByExifAndFitted() throws Exception {
		Photos.photo = turnedPhoto(context);
		Robolectric.setupContentProvider(Photos.class, "test.photos");

		// Turned 90 degrees, the 400x200 photo is 200x400; fitting it within 100x200 scales by 0.5
		// to exactly 100x200. A clockwise turn moves the red left half to the top, hence red near
		// y 20 and blue near y 180.
		Bitmap photo = load(Uri.parse("content://test.photos/images/1"), 100, 200);
		assertEquals(100, photo.getWidth());
		assertEquals(200, photo.getHeight());
		assertTrue(Color.red(photo.getPixel(50, 20)) > 200);
		assertTrue(Color.blue(photo.getPixel(50, 180)) > 200);
		// Within a square the turned photo's height limits it.
		Bitmap square = load(Uri.parse("content://test.photos/images/1"), 100, 100);
		// Within 100x100 the scale is the smaller of 100/200 and 100/400, so 0.25, giving 50x100.
		assertEquals(50, square.getWidth());
		assertEquals(100, square.getHeight());

		// A 128x128 drawable through android.resource, fitted within 30x60.
		Bitmap frame = load(Uri.parse("android.resource://" + context.getPackageName() + "/drawable/barbecue"), 30, 60);
		// A 128x128 image within 30x60 scales by the smaller ratio, 30/128, so both sides come out
		// 30.
		assertEquals(30, frame.getWidth());
		assertEquals(30, frame.getHeight());
	}

	@Test
	public void fileImageLoaderFitsOrFillsItsFrameByScale2D() throws Exception {
		File file = new File(context.getCacheDir(), "wide.png");
		FileUtility.saveImage(Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888), file, Bitmap.CompressFormat.PNG, 100);
		// For a 40x20 image in a 10x10 frame, fit takes the smaller ratio 0.25 (10x5) and fill
		// takes the larger 0.5 (20x10).
		int[][] expected = {{10, 5}, {20, 10}};
		Scale2D.ScaleType[] types = {Scale2D.ScaleType.ASPECT_FIT, Scale2D.ScaleType.ASPECT_FILL};
		for (int i = 0; i < types.length; i++) {
			FileImageLoader loader = new FileImageLoader();
			loader.setScaleType(types[i]);
			loader.setFrameWidth(10);
			loader.setFrameHeight(10);
			loader.setDelegate(this);
			loader.execute(file);
			await();
			assertEquals(types[i].name(), expected[i][0], image.getWidth());
			assertEquals(types[i].name(), expected[i][1], image.getHeight());
		}

		// Each row makes one of the four sizes zero or negative; calculate must throw
		// IllegalArgumentException for every row.
		float[][] invalid = {{0, 10, 40, 20}, {10, -1, 40, 20}, {10, 10, 0, 20}, {10, 10, 40, 0}};
		for (float[] sizes : invalid) {
			try {
				Scale2D.calculate(Scale2D.ScaleType.ASPECT_FIT, sizes[0], sizes[1], sizes[2], sizes[3]);
				fail("accepted " + java.util.Arrays.toString(sizes));
			} catch (IllegalArgumentException expectedError) {
			}
		}
	}
}
