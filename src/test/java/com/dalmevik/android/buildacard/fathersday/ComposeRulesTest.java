/*
 * Tests CanvasView, ImageObject and CardManager directly, without an activity: the single-step
 * editing calls, mirror flips, reading the cards plist, the limits of setPos, and the pixel budget
 * for overlays. A CanvasView built on the application context with a selected photo is enough to
 * reach the overlay list. Indexes in getImages() follow the order seen in these tests: the photo
 * at 0, the frame at 1 once set, then stickers.
 */
package com.dalmevik.android.buildacard.fathersday;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
public class ComposeRulesTest {

	/**
	 * After setSelectedPhoto the photo is the active object, so the editing calls below act on it.
	 */
	private CanvasView canvas(Bitmap photo) {
		CanvasView canvas = new CanvasView(RuntimeEnvironment.getApplication());
		canvas.setSelectedPhoto(photo);
		return canvas;
	}

	@Test
	public void job16_canvasEditingCalls() {
		// The left half is red and the right half blue, so a horizontal mirror is seen as blue at
		// (10, 25).
		Bitmap photo = Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888);
		photo.eraseColor(Color.RED);
		for (int x = 50; x < 100; x++) for (int y = 0; y < 50; y++) photo.setPixel(x, y, Color.BLUE);
		CanvasView canvas = canvas(photo);
		ImageObject image = canvas.getActiveObject();
		float x = image.getCenterX();

		// Each rotate step is 0.05 rad, right adding and left subtracting: 0 → 0.05 → 0 → -0.05.
		// Zoom works the same in 0.05 scale steps: 1 → 1.05 → 1 → 0.95.
		canvas.rotateOverlayRight();
		assertEquals(0.05f, image.getAngle(), 1e-4);
		canvas.rotateOverlayLeft();
		canvas.rotateOverlayLeft();
		assertEquals(-0.05f, image.getAngle(), 1e-4);
		canvas.ZoomInOverlay();
		assertEquals(1.05f, image.getScaleX(), 1e-4);
		canvas.ZoomOutOverlay();
		canvas.ZoomOutOverlay();
		assertEquals(0.95f, image.getScaleY(), 1e-4);

		// Flipping mirrors the bitmap but leaves the centre and angle as they were.
		canvas.flipOverlay();
		Bitmap flipped = ((BitmapDrawable) image.getDrawable()).getBitmap();
		assertEquals(Color.BLUE, flipped.getPixel(10, 25));
		assertEquals(x, image.getCenterX(), 1e-4);
		assertEquals(-0.05f, image.getAngle(), 1e-4);

		// With opacity 0 nothing is drawn, so the transparent target keeps alpha 0 at the image's
		// centre.
		canvas.setOpacity(0);
		Bitmap drawn = Bitmap.createBitmap(800, 480, Bitmap.Config.ARGB_8888);
		image.draw(new Canvas(drawn));
		assertEquals(0, Color.alpha(drawn.getPixel(Math.round(x), Math.round(image.getCenterY()))));

		// The frame takes index 1, so the two stickers sit at 2 and 3. swapOverlays(2) swaps index
		// 2 with index 3, and removeOverlays(2) removes what is now at 2, leaving chevy active.
		canvas.setFrame(Bitmap.createBitmap(20, 10, Bitmap.Config.ARGB_8888), 480, 240);
		canvas.addObjectOverlay(R.drawable.chevy);
		ImageObject chevy = canvas.getActiveObject();
		canvas.addObjectOverlay(R.drawable.camaro);
		ImageObject camaro = canvas.getActiveObject();
		canvas.swapOverlays(2);
		assertSame(camaro, canvas.getImages().get(2));
		assertSame(chevy, canvas.getImages().get(3));
		canvas.removeOverlays(2);
		assertEquals(3, canvas.getOverlayCount());
		assertSame(chevy, canvas.getActiveObject());
		// Removing everything leaves only the photo, which becomes the active object again.
		canvas.removeOverlays();
		assertEquals(1, canvas.getOverlayCount());
		assertSame(image, canvas.getActiveObject());
	}

	@Test
	public void flipKeepsTheSizeAndASecondFlipRestoresThePixels() {
		Bitmap photo = Bitmap.createBitmap(100, 50, Bitmap.Config.ARGB_8888);
		photo.eraseColor(Color.RED);
		photo.setPixel(0, 0, Color.BLUE);
		CanvasView canvas = new CanvasView(RuntimeEnvironment.getApplication());
		canvas.setSelectedPhoto(photo, new Rect(20, 20, 220, 120), 0, 1, 1);
		canvas.addOverlay(R.drawable.chevy);
		// Runs for the sticker first and then the photo. A flip keeps the bounds' width and
		// height, changes the pixels, and a second flip restores them exactly.
		for (ImageObject image : new ImageObject[] { canvas.getImages().get(1), canvas.getImages().get(0) }) {
			canvas.setActiveObject(image);
			Bitmap original = ((BitmapDrawable) image.getDrawable()).getBitmap();
			float width = image.getMaxX() - image.getMinX(), height = image.getMaxY() - image.getMinY();
			canvas.flipOverlay();
			assertEquals(width, image.getMaxX() - image.getMinX(), 0);
			assertEquals(height, image.getMaxY() - image.getMinY(), 0);
			assertFalse(original.sameAs(((BitmapDrawable) image.getDrawable()).getBitmap()));
			canvas.flipOverlay();
			assertTrue(original.sameAs(((BitmapDrawable) image.getDrawable()).getBitmap()));
		}
		// a reload, as after the display changes, keeps a flipped photo flipped
		ImageObject image = canvas.getImages().get(0);
		Bitmap shown = ((BitmapDrawable) image.getDrawable()).getBitmap();
		canvas.flipOverlay();
		// Reloading after a flip must not bring back the unflipped bitmap, so the flipped state
		// outlives the reload.
		image.reload(RuntimeEnvironment.getApplication().getResources());
		assertFalse(shown.sameAs(((BitmapDrawable) image.getDrawable()).getBitmap()));
	}

	@Test
	public void cardsPlistParsedWithDefaults() {
		Resources res = RuntimeEnvironment.getApplication().getResources();
		CardManager cards = new CardManager(res);
		// IDs run 1..20 in list order. Rects are in 960-wide card coordinates, and a card without
		// its own text gets the default strings from resources.
		assertEquals(20, cards.getCount());
		for (int i = 0; i < 20; i++) assertEquals(i + 1, cards.getCard(i).ID);
		Card first = cards.getCard(0);
		assertEquals(R.drawable.card01, first.ResID);
		assertEquals(new Rect(40, 40, 480, 440), first.PhotoRect);
		assertEquals(new Rect(510, 40, 930, 120), first.topCardMessage.getMessagePos());
		assertEquals(Color.rgb(89, 8, 8), first.topCardMessage.getFontColor());
		assertEquals(res.getString(R.string.card_default_title), first.topCardMessage.getText());
		assertEquals(res.getString(R.string.card_default_message), first.middleCardMessage.getText());
		assertEquals(res.getString(R.string.card_default_closing), first.bottomCardMessage.getText());
		assertEquals("Best Dad Ever", cards.getCard(1).topCardMessage.getText());
		assertEquals(0.05f, cards.getCard(3).PhotoAngle, 1e-6);
		assertEquals("You are my hero.\nThanks, Dad!", cards.getCard(6).middleCardMessage.getText());
	}

	@Test
	public void setPosKeepsTheImageTouchingTheDisplay() {
		// 128x128 sticker on the 800x480 landscape display, centred at first load
		ImageObject image = new ImageObject(R.drawable.chevy, RuntimeEnvironment.getApplication().getResources());
		// The sticker is 128x128, so its centre x first sits at 800/2 = 400.
		image.load(RuntimeEnvironment.getApplication().getResources());
		assertEquals(400f, image.getCenterX(), 0);
		// The centre may go up to half the size past an edge: x down to -64 and y up to 480+64 =
		// 544. One pixel more (-65, 545, 800+64+1 = 865) is refused, and a refused call leaves the
		// last accepted centre, -64.
		assertTrue(image.setPos(-64, 544, 1, 1, 0));
		assertFalse(image.setPos(-65, 100, 1, 1, 0));
		assertFalse(image.setPos(100, 545, 1, 1, 0));
		assertFalse(image.setPos(865, 100, 1, 1, 0));
		assertFalse(image.setPos(100, -65, 1, 1, 0));
		assertEquals(-64f, image.getCenterX(), 0);
	}

	@Test
	public void overlaysStopAtSevenMillionPixels() {
		final int[] refused = new int[1];
		// 2800*2499 = 6,997,200 pixels, just under seven million: one sticker is accepted, the
		// second is refused, and the listener hears of it once.
		CanvasView canvas = canvas(Bitmap.createBitmap(2800, 2499, Bitmap.Config.ALPHA_8));
		canvas.setViewListener(new CanvasViewListener() {
			public void onCanvasTap() {}
			public void onMaxOverlayReached() { refused[0]++; }
		});
		assertTrue(canvas.addObjectOverlay(R.drawable.chevy));
		assertFalse(canvas.addObjectOverlay(R.drawable.chevy));
		assertEquals(2, canvas.getOverlayCount());
		assertEquals(1, refused[0]);
	}
}
