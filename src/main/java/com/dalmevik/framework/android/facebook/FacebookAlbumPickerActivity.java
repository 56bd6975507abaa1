/*
 * Lets the user choose a Facebook photo and returns it to the caller. The user is taken from the
 * path of the Intent data, and is "me" when there is no data. One ListView first shows a menu:
 * profile photo, album photos, tagged photos, and friends' photos for "me" only. Choosing albums
 * runs a Graph request and swaps the list to the album adapter. Choosing an album or tagged photos
 * starts the photo picker, and choosing friends starts the friend picker; their OK results are
 * passed on unchanged. Images load through HttpImageManager, and this activity acts as its
 * delegate, building the picture URLs and keeping a two-hour file cache.
 */
package com.dalmevik.framework.android.facebook;

import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Debug;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.facebook.android.R;
import com.google.android.apps.analytics.GoogleAnalyticsTracker;
import com.dalmevik.framework.android.http.image.HttpImageListViewAdapter;
import com.dalmevik.framework.android.http.image.HttpImageManager;
import com.dalmevik.framework.android.util.FileUtility;
import com.dalmevik.framework.android.util.Utility;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookAlbumPickerActivity extends FacebookGraphActivity implements FacebookRequestHandler.EventListener, AdapterView.OnItemClickListener, HttpImageManager.ContentDelegate {
	private static final String TAG = "FacebookAlbumPickerActivity";
	/**
	 * Request codes for the child pickers. onActivityResult treats both the same way.
	 */
	private static final int REQUEST_SELECT_PHOTO = 1;
	private static final int REQUEST_SELECT_FRIEND = 2;
	
	/**
	 * The Intent flag (=facebook.user.name) used to pass the user's display name to this activity. 
	 */
	public static final String EXTRA_USER_NAME = "facebook.user.name";
	
	/**
	 * Subfolder of the app's files directory. getCacheFile writes into it and onLogout deletes it.
	 */
	private static final String CACHE_FOLDER = "facebook";
	private static final long FILE_CACHE_DURATION = 7200000L; // duration of 1000 * 60 * 60 * 2 msec = 2 hours
	
	/**
	 * A utility container for information about albums. This is only used internally.
	 */
	private static class FBAlbumInfo {
		/**
		 * Graph album id. It is also used as the image id prefix for the album thumbnail.
		 */
		String id;
		String name;
		/**
		 * Photo count from the Graph "count" field. It stays 0 if parsing fails before this field
		 * is read.
		 */
		int count;
	}
	
	private View mainView;
	private TextView userNameView;
	private ListView contentView;
	private TextView noPhotosTextView;
	
	private String userId;
	private String userName;
	
	/**
	 * Two handlers so onFacebookResult can tell the replies apart by sender identity.
	 */
	private FacebookRequestHandler albumListHandler;
	private FacebookRequestHandler userInfoHandler;
	
	/**
	 * Filled by onFacebookResult from the album reply. Read by albumAdapter and by album clicks.
	 */
	private ArrayList<FBAlbumInfo> albumList;
	
	private HttpImageManager imageManager;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		System.gc();

		// set layout
		mainView = View.inflate(this, R.layout.fb_album_picker, null);
		setContentView(mainView);
		
		// initialize members
		imageManager = new HttpImageManager(this);
		// The album adapter is registered for image events so the views bound through bindView get
		// the loaded images and progress.
		imageManager.addEventListener(albumAdapter);
		
		albumList = new ArrayList<FacebookAlbumPickerActivity.FBAlbumInfo>();
		
		albumListHandler = new FacebookRequestHandler(this);
		userInfoHandler = new FacebookRequestHandler(this);
		
		// get user id from Intent
		Intent intent = getIntent();
		// Example: data whose path is "/12345" gives userId "12345".
		Uri data = intent.getData();
		userName = intent.getStringExtra(EXTRA_USER_NAME);
		
		if (data != null) {
			userId = data.getPath();
			if (userId.startsWith("/")) userId = userId.substring(1);
		}
		
		if (userId == null)
			userId = "me";
		
		userNameView = (TextView) findViewById(R.id.fbUserName);
		ImageView profilePictureView = (ImageView) findViewById(R.id.fbUserProfilePicture);
		// The profile picture and its progress bar are bound under the plain userId. getSourceUri
		// therefore gets an id with no underscore and builds a picture URL with no type parameter.
		albumAdapter.bindView(profilePictureView, userId);
		ProgressBar profilePictureProgress = (ProgressBar) findViewById(R.id.fbUserProfilePictureProgress);
		profilePictureProgress.setVisibility(View.VISIBLE);
		albumAdapter.bindView(profilePictureProgress, userId);
		
		// request user profile picture
		imageManager.requestImage(userId, null);
		
		contentView = (ListView) findViewById(R.id.fbContentListView);
		contentView.setOnItemClickListener(this);
		noPhotosTextView = (TextView) findViewById(R.id.fbNoPhotosTextViewAlbum);
		
		showMenuContent();
		
		// Logs free and total native heap in kilobytes.
		Log.i(TAG, String.format("Native Heap Free: %dK / %dK", Debug.getNativeHeapFreeSize() / 1024L, Debug.getNativeHeapSize() / 1024L));
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		// request user info if no username was previously set
		if (userName == null)
			requestUserInfo();
		else
			updateUserInfo();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		Log.d(TAG, String.format("onActivityResult(%d,%d,%s)", requestCode, resultCode, data == null ? "null" : data.getData()));
		Log.i(TAG, String.format("Native Heap Free: %dK / %dK", Debug.getNativeHeapFreeSize() / 1024L, Debug.getNativeHeapSize() / 1024L));
		
		// Applies the fade to the return from the child picker.
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
		
		if (requestCode == REQUEST_SELECT_PHOTO) {
			// Any other result code, such as a cancel, leaves this activity open at its current
			// list.
			if (resultCode == RESULT_OK)
				finishWithPhotoResult(data);
			else if (resultCode == RESULT_LOGIN_REQUIRED) // auth error
				finishWithLoginRequired();
			else if (resultCode == RESULT_LOGOUT) // user logout
				finishWithLogout();
		} else if (requestCode == REQUEST_SELECT_FRIEND) {
			if (resultCode == RESULT_OK)
				finishWithPhotoResult(data); // this is alright, we just propagate the result
			else if (resultCode == RESULT_LOGIN_REQUIRED) // auth error
				finishWithLoginRequired();
			else if (resultCode == RESULT_LOGOUT) // user logout
				finishWithLogout();
		}
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		
		
	}
	
	@Override
	public void onBackPressed() {
		// Back from the album list returns to the menu. Only back from the menu leaves the
		// activity.
		if (contentView.getAdapter() == albumAdapter) {
			showMenuContent();
		} else {
			super.onBackPressed();
		}
	}
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		
		// The views bound to the adapter are dropped before the image manager is destroyed.
		albumAdapter.clearViews();
		
		imageManager.destroy();
		Utility.releaseImages(mainView, false);
		
		// call garbage collection
		System.gc();
	}
	
	@Override
	protected void onLogout()
	{
		super.onLogout();
		
		// purge the entire cache folder
		File folder = getFileStreamPath(CACHE_FOLDER);
		// Clears cached pictures so images fetched for this session are not served after logout.
		FileUtility.delTree(folder);
	}
	
	@Override
	public void onFacebookResult(FacebookRequestHandler sender, JSONObject json) {
		super.onFacebookResult(sender, json);
		
		if (sender == userInfoHandler) {
			try {
				// If "name" is missing, the old userName is kept, which may still be null.
				userName = json.getString("name");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			updateUserInfo();
		} else if (sender == albumListHandler) {
			albumList.clear();
			
			// get data sub-array
			JSONArray data = null;
			
			try {
				data = json.getJSONArray("data");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			// If "data" is missing, the list stays empty but the album adapter is still shown.
			if (data != null) {
				int len = data.length();
				
				// test for empty albums
				if (len == 0) {
					// no photos, show no photos
					contentView.setVisibility(View.GONE);
					noPhotosTextView.setVisibility(View.VISIBLE);
				} else {
					// normal content, add albums
					
					for (int i = 0; i < len; i++) {
						FBAlbumInfo album = new FBAlbumInfo();
						
						// A malformed entry is still added, with whichever fields were read before
						// the exception.
						try {
							JSONObject obj = data.getJSONObject(i);
							album.id = obj.getString("id");
							album.name = obj.getString("name");
							album.count = obj.getInt("count");
						} catch (JSONException e) {
							e.printStackTrace();
						}
						
						albumList.add(album);
					}
				}
			}
			
			// update album info
			showAlbumContent();
		}
	}
	
	@Override
	public void onFacebookError(FacebookRequestHandler sender, Throwable error) {
		super.onFacebookError(sender, error);
		
		
	}
	
	@Override
	public void onItemClick(AdapterView<?> sender, View view, int position, long id) {
		if (sender.getAdapter() == menuAdapter) {
			// clicked on menu item
			
			switch (position) {
			// Position 0 falls to default, the profile picture. A user other than "me" has a count
			// of 3, so positions 0 to 2 are shown and the friends item is never offered.
			case 1:
				// request album list
				requestAlbumList();
				GoogleAnalyticsTracker.getInstance().trackPageView(gaPrefix + "/facebook/getAlbumList");
				break;
			case 2:
				// request tagged photos
				startPhotoActivity(userId);
				GoogleAnalyticsTracker.getInstance().trackPageView(gaPrefix + "/facebook/getTaggedPhotos");
				break;
			case 3:
				// choose friend
				startFriendActivity();
				GoogleAnalyticsTracker.getInstance().trackPageView(gaPrefix + "/facebook/getFriendsList");
				break;
			default:
				// select profile picture
				finishWithProfilePictureResult();
				GoogleAnalyticsTracker.getInstance().trackPageView(gaPrefix + "/facebook/useProfilePhoto");
				break;
			}
		} else if (sender.getAdapter() == albumAdapter) {
			// clicked on an album
			final boolean hasAlbum = albumAdapter.getCount() > 0;
			
			if (hasAlbum) {
				FBAlbumInfo album = albumList.get(position);
				
				if (album != null) {
					// open the album and record the event
					startPhotoActivity(album.id);
					GoogleAnalyticsTracker.getInstance().trackPageView(gaPrefix + "/facebook/getAlbumPhotos");
				}
			}
		}
	}
	
	private void requestUserInfo() {
		// request user info
		startGraphRequest(userId, userInfoHandler, "Loading User Info..,");
	}
	
	private void requestAlbumList() {
		// define fields that we are interested in
		Bundle params = new Bundle();
		// Asks Graph for only these fields, e.g. "fields=id,name,count" with the path
		// "12345/albums".
		params.putString("fields", new StringBuilder(20).append("id").append(',').append("name").append(',').append("count").toString());
		
		// start request
		startGraphRequest(new StringBuilder(20).append(userId).append('/').append(FacebookConstants.GRAPH_ALBUMS).toString(), params, albumListHandler, "Loading Photo Albums...");
	}
	
	private void updateUserInfo() {
		// update user name
		userNameView.setText(userName);
	}
	
	private void showMenuContent() {
		// Restores visibility in case an empty album reply hid the list.
		contentView.setVisibility(View.VISIBLE);
		noPhotosTextView.setVisibility(View.GONE);
		contentView.setAdapter(menuAdapter);
	}
	
	private void showAlbumContent() {
		contentView.setAdapter(albumAdapter);
	}
	
	private void startPhotoActivity(String albumId) {
		// start photo list activity
		Intent intent = new Intent(this, FacebookPhotoPickerActivity.class);
		// The picker gets the Graph URL of the album or user, e.g. GRAPH_BASE_URL followed by
		// "12345".
		intent.setData(Uri.parse(FacebookConstants.GRAPH_BASE_URL + albumId));
		intent.putExtra(EXTRA_GA_PREFIX, gaPrefix);
		startActivityForResult(intent, REQUEST_SELECT_PHOTO);
	}
	
	private void startFriendActivity() {
		// start friend list activity
		Intent intent = new Intent(this, FacebookFriendPickerActivity.class);
		intent.putExtra(FacebookFriendPickerActivity.EXTRA_REQUEST_TYPE, FacebookFriendPickerActivity.REQUEST_TYPE_PHOTO);
		intent.putExtra(EXTRA_GA_PREFIX, gaPrefix);
		intent.setData(Uri.parse(FacebookConstants.GRAPH_BASE_URL + userId));
		startActivityForResult(intent, REQUEST_SELECT_FRIEND);
	}
	
	private void finishWithProfilePictureResult() {
		// create Intent with photo information for the caller
		Intent intent = new Intent();
		// Returns a large profile picture URL that carries the current access token, so the caller
		// can fetch it directly.
		intent.setData(Uri.parse(FacebookUtility.getGraphBaseUrl() + userId + "/picture?type=large&access_token=" + getAccessToken()));
		
		setResult(RESULT_OK, intent);
		finish();
	}
	
	private void finishWithPhotoResult(Intent intent) {
		// create Intent with photo information for the caller
		Intent newIntent = new Intent();
		// Extras and data are copied across only when present, so the caller gets whatever the
		// child picker returned.
		Bundle extras = intent.getExtras();
		Uri data = intent.getData();
		
		if (extras != null)
			newIntent.putExtras(extras);
		
		if (data != null)
			newIntent.setData(intent.getData());
		
		setResult(RESULT_OK, newIntent);
		finish();
	}
	
	private BaseAdapter menuAdapter = new BaseAdapter() {
		@Override
		public int getCount() {
			// Four items for the signed-in user ("me"), or three for anyone else, which drops the
			// friends item.
			return userId.equals("me") ? 4 : 3;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			// Item ids are 1-based. onItemClick uses the position, not this id.
			return position + 1;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// get view if needed
			View view;
			if (convertView == null) {
				view = View.inflate(FacebookAlbumPickerActivity.this, R.layout.fb_list_item, null);
			} else {
				view = convertView;
			}
			
			View iconPanel = view.findViewById(R.id.fbListItemImagePanel);
			iconPanel.setVisibility(View.GONE);
			
			Resources res = getResources();
			String format;
			String id = userId;
			String nominative;
			
			// Both phrases are passed as format arguments. For "me" they are "You are" and "Your";
			// for others they are, e.g., "Ann is" and "Ann's".
			if (id.equals("me"))
				nominative = "You are";
			else
				nominative = userName + " is";
			
			String possessive;
			if (id.equals("me"))
				possessive = "Your";
			else
				possessive = userName + "'s";
			
			switch (position) {
			case 1:
				format = res.getString(R.string.fb_album_album_photos);
				break;
			case 2:
				format = res.getString(R.string.fb_album_tagged_photos);
				break;
			case 3:
				format = res.getString(R.string.fb_album_friends_photos);
				break;
			default:
				format = res.getString(R.string.fb_album_profile_photo);
				break;
			}
			
			// set title text
			TextView textView = (TextView) view.findViewById(R.id.txtListItemText);
			textView.setText(String.format(format, nominative, possessive));
			
			ImageView iconView = (ImageView) view.findViewById(R.id.imgListItemIcon);
			iconView.setVisibility(View.GONE);
			
			return view;
		}
	};
	
	private HttpImageListViewAdapter albumAdapter = new HttpImageListViewAdapter() {
		@Override
		public int getCount() {
			// Backed directly by albumList, so the adapter's size follows each reply.
			return albumList.size();
		}

		@Override
		public Object getItem(int position) {
			return albumList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position + 1;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// get view if needed
			View view;
			if (convertView == null) {
				view = View.inflate(FacebookAlbumPickerActivity.this, R.layout.fb_list_item, null);
			} else {
				view = convertView;
			}
			
			// get requested album
			FBAlbumInfo album = albumList.get(position);
			
			// set title text
			TextView textView = (TextView) view.findViewById(R.id.txtListItemText);
			// Example: album "Holiday" with count 12 gives "Holiday (12)".
			textView.setText(String.format("%1$s (%2$s)", album.name, album.count));
			
			// Example: album id "12345" gives image id "12345_thumbnail". getSourceUri later
			// splits this back at the underscore.
			String imageId = new StringBuilder(String.valueOf(album.id)).append('_').append("thumbnail").toString();
			
			view.findViewById(R.id.fbListItemImagePanel).setVisibility(View.VISIBLE);
			
			ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.listItemProgress);
			// Recycled rows are reset, with progress at 0 and no drawable, before being rebound,
			// so a row never shows the previous album's image.
			progressBar.setProgress(0);
			progressBar.setVisibility(View.VISIBLE);
			bindView(progressBar, imageId);
			
			ImageView iconView = (ImageView) view.findViewById(R.id.imgListItemIcon);
			iconView.setImageDrawable(null);
			iconView.setVisibility(View.VISIBLE);
			bindView(iconView, imageId);
			
			// request URI from facebook
			imageManager.requestImage(imageId, null);
	
			return view;
		}
	};
	
	@Override
	public Uri getSourceUri(HttpImageManager sender, String id, String view) {
		StringBuilder builder = new StringBuilder();
		String[] split = id.split("_");
		final boolean useAccessToken = true;
		
		builder.append(useAccessToken ? FacebookUtility.getGraphBaseUrl() : FacebookConstants.GRAPH_BASE_URL_HTTP).append(split[0]).append('/').append("picture");
		if (split.length > 1) builder.append('?').append("type").append('=').append(split[1]);
		
		if (useAccessToken)
			builder.append(split.length > 1 ? '&' : '?').append("access_token").append('=').append(getAccessToken());
		
		// return parsed URI
		return Uri.parse(builder.toString());
	}
	
	@Override
	public File getCacheFile(HttpImageManager sender, String id) {
		// Creates the cache folder on first use, so later file writes have a parent directory.
		File folder = getFileStreamPath(CACHE_FOLDER);
		if (!folder.exists()) folder.mkdirs();
		
		File cacheFile = new File(folder.getAbsolutePath(), new StringBuilder().append(id).append(".jpg").toString());
		
		// Registers the file to be deleted when the VM exits, in addition to the cleanup done by
		// onLogout.
		cacheFile.deleteOnExit();
		
		return cacheFile;
	}

	@Override
	public boolean cacheAvailable(HttpImageManager sender, String id) {
		File cacheFile = getCacheFile(sender, id);
		// The file must exist, be readable and be newer than now minus 7,200,000 ms. A file
		// written three hours ago fails this check and is fetched again.
		return cacheFile.exists() && cacheFile.canRead() && (cacheFile.lastModified() > System.currentTimeMillis() - FILE_CACHE_DURATION);
	}
}
