/*
 * Checks the HTTP image loaders against a local HttpServer that returns the current body bytes for
 * any path and counts requests. HttpCacheManager is initialized for each test so that loads pass
 * through its file cache. The test class is the delegate for every loader and keeps the last
 * bitmap, cache flag, error and cancel, and waitFor pumps the main looper until a condition holds.
 * The tests cover cache hits, forced refresh, cache expiry after a day, HttpImageView's broken and
 * loading images, scaling and EXIF turning.
 */
package com.dalmevik.framework.android.ui.image;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.widget.ImageView;

import com.dalmevik.framework.android.http.cache.HttpCacheManager;
import com.dalmevik.framework.android.util.UtilityTest;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class HttpImageLoaderTest implements ImageLoaderDelegate {
	private final AtomicInteger hits = new AtomicInteger();
	private final Context context = RuntimeEnvironment.getApplication();
	private HttpServer server;
	private String base;
	private Bitmap image;
	/**
	 * Null until the first ready callback, then whether that image came from the cache.
	 */
	private Boolean fromCache;
	private Throwable error;
	private boolean cancelled;
	/**
	 * The handler reads this field on each request, so a test can change what the server returns
	 * partway through.
	 */
	private byte[] body;

	/**
	 * Clearing image and error lets each wait see only the current load's outcome; cancelled is
	 * never reset.
	 */
	public void loaderStarted(Object cookie) { image = null; error = null; }
	public void loaderCancelled(Object cookie) { cancelled = true; }
	public void loaderError(Object cookie, Throwable e) { error = e; }
	public void loaderImageReady(Object sender, Bitmap bitmap, boolean cached) { image = bitmap; fromCache = cached; }
	public void loaderImageReady(Object sender, Uri source, Bitmap bitmap, boolean cached) {}

	@Before
	public void setUp() throws Exception {
		HttpCacheManager.initialize(context);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		body = png.toByteArray();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			hits.incrementAndGet();
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	private void waitFor(BooleanSupplier condition) throws InterruptedException {
		for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean() && System.currentTimeMillis() < end;) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue("timed out", condition.getAsBoolean());
	}

	private void load(String url, boolean forceRefresh) throws InterruptedException {
		HttpImageLoader loader = new HttpImageLoader(context);
		loader.setDelegate(this);
		loader.setForceRefresh(forceRefresh);
		loader.execute(url);
		// Waits for an image or an error, so a failed load returns here and the caller's own
		// assertions report it.
		waitFor(() -> image != null || error != null);
	}

	@Test
	public void httpImageViewLoadsThroughTheFileCache() throws Exception {
		HttpImageView view = new HttpImageView(context);
		Bitmap broken = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
		view.setBrokenImage(broken);
		view.setDelegate(this);
		view.loadImage(base + "a.png", context);
		waitFor(() -> image != null);
		assertEquals(40, ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth());
		assertFalse(fromCache);
		// isOpen scans /proc/self/fd, so this checks that the cache file was closed after the
		// download.
		assertFalse(UtilityTest.isOpen(HttpCacheManager.getInstance(context).getCacheFile(base + "a.png")));

		// The same URL again must come from the cache, so the server's hit count stays 1.
		view.loadImage(base + "a.png", context);
		waitFor(() -> image != null);
		assertTrue(fromCache);
		assertEquals(1, hits.get());

		// forceRefresh skips the cache, so this is the second download.
		load(base + "a.png", true);
		assertFalse(fromCache);
		assertEquals(2, hits.get());

		// Binding a socket and then closing it yields a port with nothing listening, so the
		// connection is refused and the view shows the broken image.
		ServerSocket closed = new ServerSocket(0, 1, server.getAddress().getAddress());
		closed.close();
		view.loadImage("http://127.0.0.1:" + closed.getLocalPort() + "/a.png", context);
		waitFor(() -> error != null);
		assertSame(broken, ((BitmapDrawable) view.getDrawable()).getBitmap());

		// A load replaced by a newer one that is still waiting for its server leaves the loading image.
		Bitmap loading = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888);
		view.setLoadingImage(loading);
		// This socket listens but never accepts or answers, so a load from it stays pending until
		// the socket is closed.
		ServerSocket silent = new ServerSocket(0, 1, server.getAddress().getAddress());
		view.loadImage(base + "a.png", context);
		// The newer load replaces the one just started, which the test expects to be reported as
		// cancelled.
		view.loadImage("http://127.0.0.1:" + silent.getLocalPort() + "/a.png", context);
		waitFor(() -> cancelled);
		assertSame(loading, ((BitmapDrawable) view.getDrawable()).getBitmap());
		// Closing the silent socket makes the pending load fail, so its error arrives before the
		// test ends.
		silent.close();
		waitFor(() -> error != null);
	}

	@Test
	public void imageViewLoaderAndHttpContentImageLoaderFetch() throws Exception {
		ImageView view = new ImageView(context);
		ImageViewLoader viewLoader = new ImageViewLoader(context);
		viewLoader.setView(view);
		viewLoader.execute(base + "b.png");
		waitFor(() -> view.getDrawable() != null);

		HttpContentImageLoader loader = new HttpContentImageLoader(context);
		loader.setMaxWidth(20);
		loader.setMaxHeight(20);
		loader.setDelegate(this);
		loader.execute(Uri.parse(base + "c.png"));
		waitFor(() -> image != null);
		// A 40x20 image within 20x20 scales by 0.5 to 20x10.
		assertEquals(20, image.getWidth());
		assertEquals(10, image.getHeight());

		// The EXIF turn of the downloaded photo is applied.
		body = Files.readAllBytes(ContentImageLoaderTest.turnedPhoto(context).toPath());
		loader = new HttpContentImageLoader(context);
		loader.setMaxWidth(100);
		loader.setMaxHeight(200);
		loader.setDelegate(this);
		loader.execute(Uri.parse(base + "e.jpg"));
		waitFor(() -> image != null);
		// Turned, the 400x200 photo is 200x400 and fits 100x200 at 0.5, giving height 200;
		// unturned it would fit at 0.25, giving height 50.
		assertEquals(200, image.getHeight());
	}

	@Test
	public void cacheFileOlderThanADayIsFetchedAgain() throws Exception {
		load(base + "d.png", false);
		// Backdating the file by 25 hours puts it past a one-day age, so the next load downloads
		// again.
		HttpCacheManager.getInstance(context).getCacheFile(base + "d.png")
				.setLastModified(System.currentTimeMillis() - 25 * 60 * 60 * 1000L);
		load(base + "d.png", false);
		assertFalse(fromCache);
		assertEquals(2, hits.get());
	}
}
