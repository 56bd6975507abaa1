/*
 * Checks HttpImageManager end to end against a local HttpServer on a free port, with the test
 * class as the manager's ContentDelegate, which points each name at that server and at a file in
 * the app cache directory. Each test binds an ImageView and a ProgressBar to a name through an
 * adapter registered as the manager's event listener, asks for the name, then pumps the main
 * looper until the image view holds a drawable. The server counts every request and answers paths
 * under /bad with 404 and under /empty with no body; the adapter counts retry callbacks.
 */
package com.dalmevik.framework.android.http.image;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.facebook.android.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class HttpImageManagerTest implements HttpImageManager.ContentDelegate {
	/**
	 * Counts every request the server answers, so tests can tell a cache hit, which adds no hit,
	 * from a download, and can count retries.
	 */
	private final AtomicInteger hits = new AtomicInteger();
	private final AtomicInteger retries = new AtomicInteger();
	/**
	 * While set, getSourceUri returns null, modelling a name whose URL is not known yet.
	 */
	private boolean noSource;
	private final Context context = RuntimeEnvironment.getApplication();
	private final ImageView image = new ImageView(context);
	private final ProgressBar progress = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
	private final HttpImageManager manager = new HttpImageManager(this);
	private final HttpImageListViewAdapter adapter = new HttpImageListViewAdapter() {
		public int getCount() { return 0; }
		public Object getItem(int position) { return null; }
		public long getItemId(int position) { return position; }
		public View getView(int position, View convertView, ViewGroup parent) { return null; }
		public void onImageRetry(HttpImageManager sender, String uri, int attempt, int maximum) { retries.incrementAndGet(); }
	};
	private HttpServer server;

	public Uri getSourceUri(HttpImageManager sender, String name, String sourceView) {
		// Reads the port of the server started in setUp, so the manager must not ask for a source
		// before setUp has run.
		return noSource ? null : Uri.parse("http://127.0.0.1:" + server.getAddress().getPort() + "/" + name);
	}

	public File getCacheFile(HttpImageManager sender, String name) {
		// Uri.encode escapes the slash, so "x/p.png" becomes the flat file "x%2Fp.png" and names
		// sharing a last segment do not collide.
		return new File(context.getCacheDir(), Uri.encode(name));
	}

	public boolean cacheAvailable(HttpImageManager sender, String name) {
		return getCacheFile(sender, name).exists();
	}

	@Before
	public void setUp() throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			hits.incrementAndGet();
			boolean bad = exchange.getRequestURI().getPath().startsWith("/bad");
			boolean empty = exchange.getRequestURI().getPath().startsWith("/empty");
			// An error status with an image body still fails.
			exchange.sendResponseHeaders(bad ? 404 : 200, empty ? -1 : png.size());
			// For /empty the headers went out with length -1, which HttpServer takes as no body,
			// so this write sends nothing.
			exchange.getResponseBody().write(empty ? new byte[0] : png.toByteArray());
			exchange.close();
		});
		server.start();
		manager.addEventListener(adapter);
	}

	@After
	public void tearDown() {
		manager.destroy();
		server.stop(0);
	}

	private void waitForImage(ImageView view) throws InterruptedException {
		// Five retries 5 s apart need about 250 passes at 100 ms of looper clock each; with a 10
		// ms sleep per pass they fit inside the 10 s wall-time limit.
		for (long end = System.currentTimeMillis() + 10000; view.getDrawable() == null && System.currentTimeMillis() < end;) {
			Thread.sleep(10);
			// Moves the clock on too, so the manager's 5 s retry delays run.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		}
		assertNotNull("timed out", view.getDrawable());
	}

	private void requestAndWait(String name) throws InterruptedException {
		// Views are bound before the request so the manager has somewhere to deliver the image and
		// the progress.
		adapter.bindView(image, name);
		adapter.bindView(progress, name);
		manager.requestImage(name, null);
		waitForImage(image);
	}

	@Test
	public void requestIsFetchedDecodedAndDeliveredToBoundViews() throws Exception {
		requestAndWait("a.png");
		assertEquals(40, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
		assertEquals(100, progress.getProgress());
		assertEquals(View.GONE, progress.getVisibility());
		assertTrue(getCacheFile(manager, "a.png").exists());

		// Clearing the drawable and asking again checks that the second request is answered at
		// once from the cache file: no wait follows, and the hit count stays 1.
		image.setImageDrawable(null);
		manager.requestImage("a.png", null);
		assertNotNull(image.getDrawable());
		assertEquals(1, hits.get());
	}

	@Test
	public void nameWithNoSourceYetIsFetchedWhenAskedAgain() throws Exception {
		adapter.bindView(image, "a.png");
		// The first request finds no source; the test expects that not to stop the second request,
		// made once the source exists, from fetching.
		noSource = true;
		manager.requestImage("a.png", null);
		noSource = false;
		manager.requestImage("a.png", null);
		waitForImage(image);
	}

	@Test
	public void namesSharingALastSegmentEachGetTheirOwnImage() throws Exception {
		ImageView other = new ImageView(context);
		adapter.bindView(image, "x/p.png");
		adapter.bindView(other, "y/p.png");
		manager.requestImage("x/p.png", null);
		manager.requestImage("y/p.png", null);
		waitForImage(image);
		waitForImage(other);
		assertTrue(getCacheFile(manager, "x/p.png").exists() && getCacheFile(manager, "y/p.png").exists());
	}

	@Test
	public void failingSourceIsRetriedFiveTimesThenShowsTheBrokenImage() throws Exception {
		requestAndWait("bad.png");
		// Six hits are the first attempt plus five retries, and each retry also calls the
		// adapter's onImageRetry.
		assertEquals(6, hits.get());
		assertEquals(5, retries.get());
		assertEquals(R.drawable.ic_broken_image, shadowOf(image.getDrawable()).getCreatedFromResId());
		assertEquals(View.GONE, progress.getVisibility());
	}

	@Test
	public void emptyAnswerEndsInTheBrokenImage() throws Exception {
		requestAndWait("empty.png");
		assertEquals(R.drawable.ic_broken_image, shadowOf(image.getDrawable()).getCreatedFromResId());
	}
}
