/*
 * Robolectric tests of the screens for picking a card photo from a social account. signIn() gets
 * an access token from a fresh SocialServer with a POST to oauth/token, sets it on a Facebook
 * session and stores it with SessionStore, so the pickers built afterwards start signed in. The
 * tests click through the album menu, album list, photo grid and friend picker, waiting with
 * waitFor for background loads, and check the result intents that carry a picture URL back. The
 * last test serves its own fixed friend list from a local HttpServer and points the social.server
 * system property at it.
 */
package com.dalmevik.framework.android.facebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalmevik.android.buildacard.fathersday.CanvasView;
import com.dalmevik.android.buildacard.fathersday.ComposeCardActivity;
import com.dalmevik.stub.SocialServer;
import com.facebook.android.Facebook;
import com.facebook.android.R;
import com.facebook.android.SessionStore;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.net.InetSocketAddress;
import java.util.function.BooleanSupplier;

/** Job 5: the album picker menu, album list, photo grid and friend picker against the stand-in Graph. */
@RunWith(RobolectricTestRunner.class)
public class FacebookPickerTest {

	private SocialServer server;
	/**
	 * Kept so a friend's returned picture URL can be checked for it.
	 */
	private String token;

	@Before
	public void signIn() throws Exception {
		server = new SocialServer();
		server.start();
		Facebook session = new Facebook();
		// Reads access_token from the JSON reply.
		token = new JSONObject(session.request("oauth/token", new Bundle(), "POST")).getString("access_token");
		session.setAccessToken(token);
		SessionStore.save(session, RuntimeEnvironment.getApplication());
	}

	@After
	public void stopServer() {
		server.stop();
	}

	@Test
	@Config(qualifiers = "w800dp-h480dp-land-mdpi")
	public void albumPhotoGoesToCompose() throws Exception {
		FacebookAlbumPickerActivity albums = Robolectric.buildActivity(FacebookAlbumPickerActivity.class).setup().get();
		TextView name = albums.findViewById(R.id.fbUserName);
		ImageView picture = albums.findViewById(R.id.fbUserProfilePicture);
		// The user's name and profile picture both load in the background, so the test waits for
		// both.
		waitFor(() -> "Sam Parker".contentEquals(name.getText()) && picture.getDrawable() != null);
		ListView list = albums.findViewById(R.id.fbContentListView);
		// The signed-in user's menu has four entries.
		assertEquals(4, list.getAdapter().getCount());

		// performItemClick takes view, position and id; position 1 opens the album list, which
		// replaces the menu in the same ListView.
		list.performItemClick(null, 1, 2);
		waitFor(() -> list.getAdapter().getCount() == 2);
		// Album rows show the photo count in parentheses after the name.
		assertEquals("Summer Holiday (3)", text(list, 0));
		list.performItemClick(null, 0, 1);
		// Choosing an album starts the photo grid screen for it.
		Intent album = shadowOf(albums).getNextStartedActivity();
		FacebookPhotoPickerActivity photos = Robolectric.buildActivity(FacebookPhotoPickerActivity.class, album).setup().get();
		AdapterView<?> grid = photos.findViewById(R.id.fbContentGridView);
		// Waits until three cells are laid out and the last thumbnail has loaded.
		waitFor(() -> grid.getChildCount() == 3 && thumbnail(grid, 2).getDrawable() != null);

		grid.performItemClick(null, 0, 1);
		// Choosing a photo ends the grid screen at once with the photo's source URL as data.
		Intent photo = shadowOf(photos).getResultIntent();
		assertEquals(Activity.RESULT_OK, shadowOf(photos).getResultCode());
		assertEquals(server.url() + "3001/picture?type=source", photo.getDataString());
		shadowOf(albums).receiveResult(album, Activity.RESULT_OK, photo);
		// The album picker passes the chosen photo's URL up as its own result.
		assertEquals(photo.getData(), shadowOf(albums).getResultIntent().getData());

		ComposeCardActivity compose = Robolectric.buildActivity(ComposeCardActivity.class,
				new Intent().putExtra("photo_src", 3).putExtra("photo_uri", photo.getData())).setup().get();
		CanvasView canvas = (CanvasView) ((ViewGroup) compose.findViewById(R.id.panelCardView)).getChildAt(0);
		waitFor(() -> !canvas.getImages().isEmpty());
	}

	@Test
	public void menuTaggedPhotosFriendsAndProfilePhoto() throws Exception {
		FacebookAlbumPickerActivity albums = Robolectric.buildActivity(FacebookAlbumPickerActivity.class).setup().get();
		ListView menu = albums.findViewById(R.id.fbContentListView);
		// Position 2 opens tagged photos: the photo picker for the /me path.
		menu.performItemClick(null, 2, 3);
		Intent tagged = shadowOf(albums).getNextStartedActivity();
		assertEquals(FacebookPhotoPickerActivity.class.getName(), tagged.getComponent().getClassName());
		assertEquals("/me", tagged.getData().getPath());

		// Position 3 opens the friend picker.
		menu.performItemClick(null, 3, 4);
		Intent friendsIntent = shadowOf(albums).getNextStartedActivity();
		FacebookFriendPickerActivity friends = Robolectric.buildActivity(FacebookFriendPickerActivity.class, friendsIntent).setup().get();
		ListView list = friends.findViewById(R.id.fbContentListView);
		// Waits for the adapter, three laid-out rows and the last row's icon.
		waitFor(() -> list.getAdapter() != null && list.getChildCount() == 3 && icon(list, 2).getDrawable() != null);
		assertEquals("Alex Brown", text(list, 0));
		((EditText) friends.findViewById(R.id.fbSearchBox)).setText("C");
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("chris morgan", text(list, 0));

		// Choosing a friend starts another album picker for that friend.
		list.performItemClick(null, 0, 1);
		Intent friendIntent = shadowOf(friends).getNextStartedActivity();
		FacebookAlbumPickerActivity friend = Robolectric.buildActivity(FacebookAlbumPickerActivity.class, friendIntent).setup().get();
		assertEquals("chris morgan", ((TextView) friend.findViewById(R.id.fbUserName)).getText().toString());
		ListView friendMenu = friend.findViewById(R.id.fbContentListView);
		// A friend's menu has three entries, one fewer than the user's own.
		assertEquals(3, friendMenu.getAdapter().getCount());
		// a friend with no albums: "no photos", and Back brings the menu back
		friendMenu.performItemClick(null, 1, 2);
		// This friend has no albums, so the list gives way to the no-photos text.
		waitFor(() -> friend.findViewById(R.id.fbNoPhotosTextViewAlbum).getVisibility() == View.VISIBLE);
		// Back from the empty album list restores the friend's menu instead of leaving the screen.
		friend.onBackPressed();
		assertEquals(View.VISIBLE, friendMenu.getVisibility());
		assertEquals(View.GONE, friend.findViewById(R.id.fbNoPhotosTextViewAlbum).getVisibility());
		assertEquals(3, friendMenu.getAdapter().getCount());
		friendMenu.performItemClick(null, 0, 1);
		// Position 0 of a friend's menu returns the friend's large profile picture, with the
		// session token appended.
		assertEquals(Activity.RESULT_OK, shadowOf(friend).getResultCode());
		assertEquals(server.url() + "100004/picture?type=large&access_token=" + token,
				shadowOf(friend).getResultIntent().getDataString());
	}

	@Test
	public void friendWithNoNameIsListedAndLeftOutOfSearches() throws Exception {
		// A Graph that answers every call with two friends, the second with no name.
		HttpServer graph = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Every path gets the same reply, so whatever the picker requests returns this list.
		graph.createContext("/", exchange -> {
			byte[] body = "{\"data\":[{\"id\":\"7\",\"name\":\"Kim\"},{\"id\":\"8\"}]}".getBytes();
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		graph.start();
		// Port 0 above let the system choose a free port; the property carries it.
		System.setProperty("social.server", "http://127.0.0.1:" + graph.getAddress().getPort() + "/");
		FacebookFriendPickerActivity friends = Robolectric.buildActivity(FacebookFriendPickerActivity.class,
				new Intent().putExtra(FacebookFriendPickerActivity.EXTRA_USER_NAME, "Sam Parker")).setup().get();
		ListView list = friends.findViewById(R.id.fbContentListView);
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
		((EditText) friends.findViewById(R.id.fbSearchBox)).setText("k");
		// The nameless friend stays in the full list but is dropped when filtering, and must not
		// break the search.
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("Kim", text(list, 0));
		graph.stop(0);
	}

	private static String text(ListView list, int position) {
		// Builds the row through the adapter instead of reading a laid-out child, so it works for
		// any position and after filtering.
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(R.id.txtListItemText)).getText().toString();
	}

	private static ImageView thumbnail(AdapterView<?> grid, int index) {
		// Reads a laid-out child, so it works only once the grid has drawn that cell; the waitFor
		// calls guard this.
		return grid.getChildAt(index).findViewById(R.id.fbGridItemImage);
	}

	private static ImageView icon(ListView list, int index) {
		return list.getChildAt(index).findViewById(R.id.imgListItemIcon);
	}

	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Up to 500 rounds of 10 ms sleep plus a main-looper idle, about five seconds in all.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// A final check fails the test if the condition never held.
		assertTrue(done.getAsBoolean());
	}
}
