/*
 * Robolectric tests that drive ComposeCardActivity through its steps: choosing a card, adding and
 * moving stickers, filling the text fields, sending the rendered card, and the debug memory
 * readout. compose() writes a blue JPEG with a red corner to a temp file and serves it through
 * GalleryProvider under the authority "gallery.test". It then starts the activity with that
 * content URI and waits until the canvas holds its two base overlays, the photo and the frame. The
 * other helpers find views by child position, sample pixels by drawing a view into a bitmap, build
 * multi-pointer MotionEvents, and run the main looper until a condition holds. The qualifiers fix
 * an 800x480 landscape mdpi display, so 1 dp is 1 px and the pixel coordinates in the assertions
 * stay predictable.
 */
package com.dalmevik.android.buildacard.fathersday;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.concurrent.Callable;

/**
 * The qualifiers give the same display as ComposeRulesTest, so the canvas and card coordinates
 * used below agree between the two classes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class ComposeCardActivityTest {

	/** Serves the test photo as the gallery's provider would. */
	public static class GalleryProvider extends ContentProvider {
		/**
		 * Static, because Robolectric creates the provider itself; compose() must assign it before
		 * the provider is registered and before the activity asks for the photo.
		 */
		static File photo;
		public boolean onCreate() { return true; }
		public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
		public String getType(Uri u) { return "image/jpeg"; }
		public Uri insert(Uri u, ContentValues v) { return null; }
		public int delete(Uri u, String s, String[] a) { return 0; }
		public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
		/**
		 * Whatever URI is asked for, the same file is opened read-only.
		 */
		public ParcelFileDescriptor openFile(Uri u, String mode) throws java.io.FileNotFoundException {
			return ParcelFileDescriptor.open(photo, ParcelFileDescriptor.MODE_READ_ONLY);
		}
	}

	private ComposeCardActivity compose() throws Exception {
		// The 400x300 photo is blue except for a 40x30 red block at its top-left. JPEG at quality
		// 90 returns colours only approximately, which is why pixels are checked with the tolerant
		// blue() and close() rather than by equality.
		Bitmap photo = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
		photo.eraseColor(Color.BLUE);
		// a red top-left corner, which must show inside the card's photo window
		for (int x = 0; x < 40; x++) for (int y = 0; y < 30; y++) photo.setPixel(x, y, Color.RED);
		GalleryProvider.photo = File.createTempFile("photo", ".jpg");
		GalleryProvider.photo.deleteOnExit();
		try (FileOutputStream out = new FileOutputStream(GalleryProvider.photo)) {
			photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		Robolectric.setupContentProvider(GalleryProvider.class, "gallery.test");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ComposeCardActivity.class)
				.putExtra("photo_src", 1).putExtra("photo_uri", Uri.parse("content://gallery.test/images/1"));
		final ComposeCardActivity activity = Robolectric.buildActivity(ComposeCardActivity.class, intent).setup().get();
		// The photo and frame arrive after setup() returns, so the test polls until both are on
		// the canvas; an overlay count of 2 means only photo and frame.
		waitFor(() -> canvas(activity).getOverlayCount() == 2);
		return activity;
	}

	/**
	 * Relies on the layout order: the canvas is child 0 of panelCardView, and the text fields are
	 * the children of child 1, found by index.
	 */
	private static CanvasView canvas(Activity activity) {
		return (CanvasView) ((ViewGroup) activity.findViewById(R.id.panelCardView)).getChildAt(0);
	}

	private static CardEditText field(Activity activity, int index) {
		return (CardEditText) ((ViewGroup) ((ViewGroup) activity.findViewById(R.id.panelCardView)).getChildAt(1)).getChildAt(index);
	}

	/**
	 * Polls up to 500 times, about five seconds. Each round runs pending main-looper tasks and
	 * then sleeps 10 ms. The final assert turns a timeout into a test failure instead of a hang.
	 */
	private static void waitFor(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 500 && !condition.call(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue(condition.call());
	}

	/** Clicks a compose button and lets its animations play out. */
	private static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		// Moves the looper clock on by two seconds so that step-change animations finish before
		// the next assertion.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
	}

	/**
	 * The view must already be laid out: its current width and height size the bitmap, and x and y
	 * are in the view's own pixels.
	 */
	private static int pixel(View view, int x, int y) {
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		return bitmap.getPixel(x, y);
	}

	/**
	 * xy holds x,y pairs, one per pointer; pointer ids are 0..n-1 in argument order, and an odd
	 * trailing value is ignored.
	 */
	private static MotionEvent touch(int action, float... xy) {
		int n = xy.length / 2;
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
		for (int i = 0; i < n; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].setAxisValue(MotionEvent.AXIS_X, xy[2 * i]);
			coords[i].setAxisValue(MotionEvent.AXIS_Y, xy[2 * i + 1]);
		}
		// Down and event times are zero; pressure, size and precision are 1; meta state, buttons,
		// device, edge flags, source and flags are 0.
		return MotionEvent.obtain(0, 0, action, n, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void job6_cardsListedWithPhotoAndPickingOneSetsItsFrame() throws Exception {
		ComposeCardActivity activity = compose();
		ListView listCard = (ListView) activity.findViewById(R.id.listCard);
		// The card list holds 20 entries, the same count that cardsPlistParsedWithDefaults reads
		// from the plist.
		assertEquals(20, listCard.getAdapter().getCount());
		// Card-01's thumbnail: the blue photo in its window (left), its frame on the right
		View thumbnail = listCard.getChildAt(0).findViewById(R.id.thumbnailContainer);
		// (30, 30) lies in the thumbnail's photo window, so it must show the blue photo.
		assertTrue(blue(pixel(thumbnail, 30, 30)));
		CanvasView canvas = canvas(activity);
		// the photo is fitted to Card-01's window (20, 20, 240, 220 on the 480x240 canvas)
		assertTrue(blue(pixel(canvas, 72, 120)));
		// The window is Card-01's plist rect (40, 40, 480, 440) at half scale. Fitted by width,
		// the 400x300 photo becomes 220x165 centred at y 120, so the red block covers x 20..42 and
		// y 37.5..54, which includes (28, 44).
		assertTrue(close(Color.RED, pixel(canvas, 28, 44)));

		listCard.performItemClick(listCard.getChildAt(1), 1, listCard.getAdapter().getItemId(1));
		// The list is disabled while the card switch runs and enabled again once it ends, so
		// waiting for isEnabled() is the test's signal that the switch has finished.
		assertFalse(listCard.isEnabled());
		waitFor(() -> listCard.isEnabled());
		// Card-02 has its window on the right: frame on the left, the photo moved right
		assertFalse(blue(pixel(canvas, 72, 120)));
		assertTrue(blue(pixel(canvas, 360, 120)));
		// The red corner now sits 220 px further right (28 to 248) at the same height, so the
		// photo followed the window to the right half.
		assertTrue(close(Color.RED, pixel(canvas, 248, 44)));

		// a photo that cannot be loaded still closes the "Loading..." spinner
		Robolectric.buildActivity(ComposeCardActivity.class,
				new Intent().putExtra("photo_uri", Uri.fromFile(new File("missing.jpg")))).setup();
		Dialog spinner = ShadowDialog.getLatestDialog();
		waitFor(() -> !spinner.isShowing());
	}

	private static boolean blue(int color) {
		// Loose thresholds, so blue from a JPEG or a scaled bitmap still counts.
		return Color.blue(color) > 200 && Color.red(color) < 60;
	}

	@Test
	public void job7_stickersUndoLimitAndTouch() throws Exception {
		ComposeCardActivity activity = compose();
		CanvasView canvas = canvas(activity);
		// One step right leads from the card list to the sticker list, whose 73 entries are
		// checked next.
		click(activity, R.id.btnRight);
		ListView listOverlay = (ListView) activity.findViewById(R.id.listOverlay);
		assertEquals(73, listOverlay.getAdapter().getCount());

		// Picking the first sticker adds it as the third overlay, makes it the active object, and
		// centres it on the photo within 1 px.
		listOverlay.performItemClick(listOverlay.getChildAt(0), 0, listOverlay.getAdapter().getItemId(0));
		ImageObject photo = canvas.getImages().get(0);
		ImageObject sticker = canvas.getActiveObject();
		assertEquals(3, canvas.getOverlayCount());
		assertEquals(photo.getCenterX(), sticker.getCenterX(), 1);
		assertEquals(photo.getCenterY(), sticker.getCenterY(), 1);

		// one finger drags
		float x = sticker.getCenterX(), y = sticker.getCenterY();
		// The down point has to land on the sticker for the drag to take hold. With one finger the
		// midpoint is the finger itself, so the sticker moves by 210-190 = 20 and 150-140 = 10.
		canvas.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 190, 140));
		canvas.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 200, 145));
		canvas.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 210, 150));
		canvas.onTouchEvent(touch(MotionEvent.ACTION_UP, 210, 150));
		assertEquals(x + 20, sticker.getCenterX(), 0.01);
		assertEquals(y + 10, sticker.getCenterY(), 0.01);
		// two fingers pinch (40 apart -> 60 apart), then turn a quarter
		canvas.onTouchEvent(touch(MotionEvent.ACTION_DOWN, 150, 140));
		canvas.onTouchEvent(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 150, 140, 190, 140));
		// Both moves are measured against that anchor. Here the distance is 60, so the ratio is
		// 60/40 = 1.5 and the angle is still 0. In the next move the fingers stand vertical, 60
		// apart, about the same midpoint, so the scale stays 1.5 and atan2(60, 0) - 0 turns it by
		// π/2.
		canvas.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 140, 140, 200, 140));
		assertEquals(1.5f, sticker.getScaleX(), 0.01);
		assertEquals(0f, sticker.getAngle(), 0.01);
		canvas.onTouchEvent(touch(MotionEvent.ACTION_MOVE, 170, 110, 170, 170));
		assertEquals(Math.PI / 2, sticker.getAngle(), 0.01);
		canvas.onTouchEvent(touch(MotionEvent.ACTION_UP, 170, 110));

		// undo removes the last sticker but never the photo or frame
		click(activity, R.id.btnUndoOverLay);
		// The first undo removes the sticker. The second has only photo and frame left and removes
		// nothing, so the count stays 2 and the photo becomes active.
		click(activity, R.id.btnUndoOverLay);
		assertEquals(2, canvas.getOverlayCount());
		assertEquals(photo, canvas.getActiveObject());

		// Starting from 2 overlays, nine additions would make 11. The cap is 10, so the ninth is
		// refused and raises the toast.
		for (int i = 0; i < 9; i++) {
			listOverlay.performItemClick(listOverlay.getChildAt(1), 1, listOverlay.getAdapter().getItemId(1));
		}
		assertEquals(10, canvas.getOverlayCount());
		assertEquals("You cannot add more overlays.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void job8_writeSomethingFieldsAndStepsBack() throws Exception {
		ComposeCardActivity activity = compose();
		// Two steps right reach the text step, where the three fields show the chosen card's
		// default messages.
		click(activity, R.id.btnRight);
		click(activity, R.id.btnRight);
		Card card = (Card) ((ListView) activity.findViewById(R.id.listCard)).getAdapter().getItem(0);
		CardMessage[] messages = { card.topCardMessage, card.middleCardMessage, card.bottomCardMessage };
		// Message rects are in the card's 960-wide coordinates; on the 480-wide panel the scale is
		// 0.5, so Card-01's title rect at (510, 40) puts its field at (255, 20).
		float scale = activity.findViewById(R.id.panelCardView).getWidth() / 960f;
		for (int i = 0; i < 3; i++) {
			CardEditText field = field(activity, i);
			Rect area = messages[i].getMessagePos();
			assertEquals(View.VISIBLE, field.getVisibility());
			assertEquals(Math.round(area.left * scale), field.getLeft());
			assertEquals(Math.round(area.top * scale), field.getTop());
			assertEquals(messages[i].getText(), field.getText().toString());
			assertEquals(messages[i].getFontColor(), field.getCurrentTextColor());
			// The field must use the card's own font rather than the platform default.
			assertNotSame(Typeface.DEFAULT, field.getTypeface());
		}

		click(activity, R.id.btnLeft);
		assertEquals(View.GONE, field(activity, 0).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.listOverlay).getVisibility());
		// Back from the sticker step returns to the card list. Back at that first step asks before
		// leaving, and only the dialog's positive button finishes the activity with
		// RESULT_CANCELED.
		activity.onBackPressed();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.listCard).getVisibility());
		activity.onBackPressed();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Pick a New Photo", shadowOf(dialog).getTitle());
		assertFalse(activity.isFinishing());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
	}

	@Test
	public void job9_sendItRendersTheCard() throws Exception {
		ComposeCardActivity activity = compose();
		click(activity, R.id.btnRight);
		ListView listOverlay = (ListView) activity.findViewById(R.id.listOverlay);
		listOverlay.performItemClick(listOverlay.getChildAt(0), 0, listOverlay.getAdapter().getItemId(0));
		ImageObject sticker = canvas(activity).getActiveObject();
		click(activity, R.id.btnRight);
		field(activity, 0).setText("D");
		field(activity, 1).setText("Hi\nDad");
		field(activity, 2).setText("");
		// The third step right sends the card: SaveCardActivity is started for a result, and the
		// card_path extra names a file in the app's files directory.
		click(activity, R.id.btnRight);

		ShadowActivity.IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(SaveCardActivity.class.getName(), next.intent.getComponent().getClassName());
		Bitmap card = BitmapFactory.decodeFile(activity.getFileStreamPath(next.intent.getStringExtra("card_path")).getPath());
		// Checks the area, 960*480, so the rendered card is twice the 480x240 canvas.
		assertEquals(960 * 480, card.getWidth() * card.getHeight());
		// Card pixels are canvas pixels times 2. (100,100) falls in the photo window, and (50,84)
		// maps to canvas (25,42), inside the red block traced in job6.
		assertTrue(blue(card.getPixel(100, 100)));
		assertTrue(close(Color.RED, card.getPixel(50, 84)));
		assertTrue(close(0xFFF29D9D, card.getPixel(10, 10)));
		float scale = 960f / activity.findViewById(R.id.panelCardView).getWidth();
		// The sticker's canvas centre, doubled, must show that sticker's colour, so it was drawn
		// at the position it had on screen.
		assertTrue(close(0xFFF26B48, card.getPixel(Math.round(sticker.getCenterX() * scale), Math.round(sticker.getCenterY() * scale))));
		// "D" is centred in the title area (510..930), "Hi\nDad" takes two lines of the message area
		// and the emptied closing area has no text
		assertTrue(text(card, 680, 40, 760, 130) > 0);
		assertEquals(0, text(card, 520, 40, 630, 130));
		assertTrue(text(card, 520, 165, 920, 200) > 0);
		assertEquals(0, text(card, 520, 200, 920, 212));
		assertTrue(text(card, 520, 212, 920, 255) > 0);
		assertEquals(0, text(card, 520, 340, 920, 420));
	}

	private static boolean close(int a, int b) {
		// Sums the absolute red, green and blue differences (alpha is ignored) and accepts a total
		// under 40.
		return Math.abs(Color.red(a) - Color.red(b)) + Math.abs(Color.green(a) - Color.green(b)) + Math.abs(Color.blue(a) - Color.blue(b)) < 40;
	}

	/** Counts pixels dark like the card text (89, 8, 8) in the area. */
	private static int text(Bitmap card, int left, int top, int right, int bottom) {
		// Counts pixels with red below 160 and blue below 100, which the text colour (89, 8, 8)
		// meets. Left and top are inclusive, right and bottom exclusive.
		int count = 0;
		for (int y = top; y < bottom; y++) {
			for (int x = left; x < right; x++) {
				if (Color.red(card.getPixel(x, y)) < 160 && Color.blue(card.getPixel(x, y)) < 100) count++;
			}
		}
		return count;
	}

	@Test
	public void job15_memoryReadoutOnlyWhenDebuggable() throws Exception {
		ComposeCardActivity plain = compose();
		// Without the debuggable flag the memory readout stays hidden.
		assertEquals(View.GONE, plain.findViewById(R.id.memoryDebug).getVisibility());

		// The flag is set on the application's info before the second compose(), so only the
		// second activity sees a debuggable app.
		RuntimeEnvironment.getApplication().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
		ComposeCardActivity debug = compose();
		// 250 ms of looper time lets the readout fill its text before it is checked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
		View memory = debug.findViewById(R.id.memoryDebug);
		assertEquals(View.VISIBLE, memory.getVisibility());
		assertTrue(((TextView) memory.findViewById(R.id.debugMemoryText)).getText().toString().startsWith("Java: "));
		// the bar counts KiB of the whole max heap
		assertEquals(Runtime.getRuntime().maxMemory() / 1024, ((ProgressBar) memory.findViewById(R.id.debugMemoryProgress)).getMax());
	}
}
