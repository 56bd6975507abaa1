/*
 * Shows the signed-in user's Facebook friends as a list sorted by name and filtered by the search
 * box, and lets the user pick one. On start it gets the user's name from "me" if the intent did
 * not supply one, then loads "me/friends". onFacebookResult fills friendList and rebuilds
 * friendFilter, which the list adapter reads. Pictures are fetched through HttpImageManager, which
 * calls back into getSourceUri, getCacheFile and cacheAvailable for URLs and a two-hour file
 * cache. A pick either returns the friend's id and name, or in photo mode opens the album picker
 * and passes its outcome back to the caller.
 */
package com.dalmevik.framework.android.facebook;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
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
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookFriendPickerActivity
	extends FacebookGraphActivity
	implements
		FacebookRequestHandler.EventListener, 
		AdapterView.OnItemClickListener, 
		TextWatcher, 
		HttpImageManager.ContentDelegate {
	
	private static final String TAG = "FacebookFriendPickerActivity";

	/**
	 * Modes read from EXTRA_REQUEST_TYPE: friend mode returns the picked friend at once, and photo
	 * mode first opens the album picker for that friend.
	 */
	public static final int REQUEST_TYPE_FRIEND = 0;
	public static final int REQUEST_TYPE_PHOTO = 1;
	public static final String EXTRA_REQUEST_TYPE = "facebook.requestType";

	public static final String EXTRA_USER_NAME = "facebook.user.name";
	public static final String EXTRA_FRIEND_ID = "facebook.friend.id";
	public static final String EXTRA_FRIEND_NAME = "facebook.friend.name";

	private static final String CACHE_FOLDER = "facebook";	
	// cache duration in milliseconds (2 hours)
	private static final long FILE_CACHE_DURATION = 60 * 60 * 1000 * 2;
	
	/**
	 * Request code that lets onActivityResult recognise the album picker's result.
	 */
	private static final int REQUEST_SELECT_PHOTO = 1;
	
	private FacebookRequestHandler userInfoHandler;
	private FacebookRequestHandler friendListHandler;
	
	private String userName;
	private String friendId;
	private String friendName;
	private int requestType;
	
	private TextView userNameView;
	private EditText searchBox;
	private ListView contentView;

	/**
	 * Positions in friendList of the entries that match the search text, kept in list order;
	 * adapter positions map through it, so it must be rebuilt after every change to friendList.
	 */
	private ArrayList<Integer> friendFilter;
	private ArrayList<FBUserInfo> friendList;
	/**
	 * Adapter over the filtered view only: count and items come through friendFilter, and item ids
	 * are position + 1.
	 */
	private HttpImageListViewAdapter contentAdapter = new HttpImageListViewAdapter() {
		@Override
		public int getCount() {
			return friendFilter.size();
		}
		@Override
		public Object getItem(int index) {
			return friendList.get(friendFilter.get(index));
		}
		@Override
		public long getItemId(int position) {
			return position + 1;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			if (row == null) {
				row = View.inflate(FacebookFriendPickerActivity.this, R.layout.fb_list_item, null);
			}
			
			FBUserInfo friend = friendList.get(friendFilter.get(position));			
			
			TextView nameView = (TextView)row.findViewById(R.id.txtListItemText);
			nameView.setText(friend.name == null ? "" : friend.name);
			
			// The "_square" suffix is split off by getSourceUri to request type=square, and the
			// whole id names the cache file.
			String imageId = friend.id + "_square";
			
			// Recycled rows are reset so a previous friend's picture or progress does not show
			// before the new image arrives.
			ProgressBar progress = (ProgressBar) row.findViewById(R.id.listItemProgress);
			progress.setProgress(0);
			progress.setVisibility(View.VISIBLE);
			bindView(progress, imageId);
			
			ImageView image = (ImageView) row.findViewById(R.id.imgListItemIcon);
			image.setImageDrawable(null);
			image.setVisibility(View.VISIBLE);
			bindView(image, imageId);
			
			// The manager resolves the id through this activity's delegate methods, which may
			// serve the picture from the file cache.
			imageManager.requestImage(imageId, null);

			return row;
		}
	};

	private View mainView;
	private HttpImageManager imageManager;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		System.gc();
	    mainView = View.inflate(FacebookFriendPickerActivity.this, R.layout.fb_friend_picker, null);
	    setContentView(mainView);
	    
	    imageManager = new HttpImageManager(this);
	    // The adapter listens for image events so the views bound by id can be updated.
	    imageManager.addEventListener(contentAdapter);
	    
	    friendFilter = new ArrayList<Integer>();
	    friendList = new ArrayList<FBUserInfo>();

	    friendListHandler = new FacebookRequestHandler(this);
	    userInfoHandler = new FacebookRequestHandler(this);
	    
		Intent intent = getIntent();
		userName = intent.getStringExtra(EXTRA_USER_NAME);
		// A missing extra falls back to friend mode.
		requestType = intent.getIntExtra(EXTRA_REQUEST_TYPE, REQUEST_TYPE_FRIEND);
		
	    userNameView = (TextView)findViewById(R.id.fbUserName);
	    
	    // prefetch my profile picture
	    ImageView image = (ImageView) findViewById(R.id.fbUserProfilePicture);
	    // The "me" id makes getSourceUri build an HTTPS URL with the access token and no picture
	    // type.
	    contentAdapter.bindView(image, "me");

	    ProgressBar progress = (ProgressBar) findViewById(R.id.fbUserProfilePictureProgress);
	    progress.setVisibility(View.VISIBLE);
	    contentAdapter.bindView(progress, "me");
	    
	    imageManager.requestImage("me", null);
	    
	    searchBox = (EditText)findViewById(R.id.fbSearchBox);
	    searchBox.addTextChangedListener(this);
	    
	    contentView = (ListView)findViewById(R.id.fbContentListView);
	    contentView.setOnItemClickListener(this);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Without a name the "me" request runs first, and its result starts the friend request.
		// This runs on every start, so returning to the screen reloads the list.
		if (userName == null) {
			requestUserInfo();
		} else {
			updateUserInfo();
			requestFriendList();
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		Log.d(TAG, String.format("onActivityResult(%d,%d,%s)", requestCode, resultCode, data == null ? "null" : data.getData()));
		overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
		
    	// Only the album picker's result is handled; any other result code, such as a cancel,
    	// leaves this list open.
    	if (requestCode == REQUEST_SELECT_PHOTO) {
       		if (resultCode == RESULT_OK) {
       			finishWithPhotoResult(data);
       		} else if (resultCode == RESULT_LOGIN_REQUIRED) {
       			finishWithLoginRequired();
       		} else if (resultCode == RESULT_LOGOUT) {
       			finishWithLogout();
       		}
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// clear the views
		contentAdapter.clearViews();
		// release the active network requests
		imageManager.destroy();
		// clear the drawables
		Utility.releaseImages(mainView, false);
		
		// force a garbage collection
		System.gc();
	}
	
	@Override
	protected void onLogout() {
		super.onLogout();

		// Cached pictures are deleted so they do not outlive the session.
		File cacheFolder = getFileStreamPath(CACHE_FOLDER);
		FileUtility.delTree(cacheFolder);
	}

	public void onFacebookResult(FacebookRequestHandler sender, JSONObject response) {
		super.onFacebookResult(sender, response);
		// The two handlers are told apart by identity.
		if (sender == userInfoHandler) {
			try {
				// If "name" is missing, userName keeps its old value, which may be null, and the
				// friend list is still requested.
				userName = response.getString("name");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			updateUserInfo();
			requestFriendList();
		} else if (sender == friendListHandler) {
			// Both lists are cleared before parsing, so a response without "data" leaves an empty
			// list.
			friendList.clear();
			friendFilter.clear();
			JSONArray userArray = null;
			try {
				userArray = response.getJSONArray("data");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if (userArray != null) {
				for (int i = 0, len = userArray.length(); i < len; i++) {
					FBUserInfo friend= new FBUserInfo();
					// An entry with a missing field is still added with a null id or name. Null
					// names sort and filter as described below, and rows with a null id cannot be
					// picked.
					try {
						JSONObject friendJson = userArray.getJSONObject(i);
						friend.id = friendJson.getString("id");
						friend.name = friendJson.getString("name");
					} catch (JSONException e) {
						e.printStackTrace();
					}
					friendList.add(friend);
				}
			}
			// Sorting must come before updateFriendList because friendFilter stores positions in
			// the sorted list.
			Collections.sort(friendList, fbUserInfoNameComparator);
			updateFriendList();
		}
	}

	public void onFacebookError(FacebookRequestHandler sender, Throwable e) {
		super.onFacebookError(sender, e);
	}
	
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (contentAdapter.getCount() > 0) {
			// The adapter position is mapped through friendFilter to the entry in friendList.
			FBUserInfo item = friendList.get(friendFilter.get(position));
			friendId = item.id;
			friendName = item.name;
			if (friendId != null) {
				if (requestType == REQUEST_TYPE_PHOTO) {
					startPhotoActivity();
					GoogleAnalyticsTracker.getInstance().trackPageView(gaPrefix + "/facebook/getFriendProfile");
				} else {
					finishWithFriendResult();
				}
			}
		}
	}
	
	// textwatcher methods

	public void afterTextChanged(Editable text) {
		updateFriendList();
	}
	
	public void beforeTextChanged(CharSequence text, int start, int count, int after) {
	}
	
	public void onTextChanged(CharSequence text, int start, int before, int count) {
	}

	
	// content delegate methods (for HttpImageManager)
	
	public Uri getSourceUri(HttpImageManager sender, String id, String view) {
		StringBuilder url = new StringBuilder();
		String[] split = id.split("_");
		// Only "me" uses the HTTPS base with the access token; friends' pictures use the base with
		// "https:" replaced by "http:". For "12345_square" this gives base +
		// "12345/picture?type=square", and for "me" it gives base + "me/picture?access_token=...".
		boolean useSecure = split[0].equals("me");
		url.append(useSecure ? FacebookUtility.getGraphBaseUrl() : FacebookUtility.getGraphBaseUrl().replace("https:", "http:"));
		url.append(split[0]);
		url.append("/picture");
		if (split.length > 1) {
			url.append("?type=").append(split[1]);
		}
		if (useSecure) {
			// The separator depends on whether "?type=" was already appended.
			url.append(split.length > 1 ? '&' : '?');
			url.append("access_token=").append(getAccessToken());
		}
		return Uri.parse(url.toString());
	}

	public File getCacheFile(HttpImageManager sender, String id) {
		File cacheFolder = getFileStreamPath(CACHE_FOLDER);
		if (!cacheFolder.exists()) {
			cacheFolder.mkdirs();
		}
		// The file is the id plus ".jpg", for example "12345_square.jpg", inside the app's private
		// "facebook" folder.
		File cacheFile = new File(cacheFolder.getAbsolutePath(), id + ".jpg");
		cacheFile.deleteOnExit();
		return cacheFile;
	}

	public boolean cacheAvailable(HttpImageManager sender, String id) {
		File cacheFile = getCacheFile(sender, id);
		if (!cacheFile.exists() || !cacheFile.canRead()) return false;
		long modified = cacheFile.lastModified();
		long now = System.currentTimeMillis();
		// The cache counts as fresh only if it was modified within FILE_CACHE_DURATION. A file
		// written three hours ago returns false, so the image is fetched again.
		return modified > now - FILE_CACHE_DURATION;
	}

	
	/**
	 * Hides the soft keyboard and applies the current search text.
	 */
	public void onSearchClicked(View view) {
		InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(INPUT_METHOD_SERVICE);
		inputMethodManager.hideSoftInputFromWindow(searchBox.getWindowToken(), 0);
		updateFriendList();
	}
	
	private void requestUserInfo() {
		startGraphRequest("me", userInfoHandler, "Loading User Info...");
	}

	private void requestFriendList() {
		startGraphRequest("me/friends", friendListHandler, "Loading Friend List...");
	}
	
	private void updateUserInfo() {
		userNameView.setText(userName);
	}
	
	private void updateFriendList() {
		// A case-insensitive prefix match on the name. Empty text keeps everyone, including
		// entries with a null name; otherwise null names are dropped. "jo" keeps "John" and
		// "Joanna" but not "Bob Jones".
		String filterText = searchBox.getText().toString().toLowerCase();
		friendFilter.clear();
		for (FBUserInfo u : friendList) {
			if (filterText != null && !filterText.equals("")) {
				if (u.name == null || !u.name.toLowerCase().startsWith(filterText)) {
					continue;
				}
			}
			// indexOf matches by identity because FBUserInfo does not override equals, so each
			// entry maps to its own position. It scans the list once per entry.
			friendFilter.add(friendList.indexOf(u));
		}
		// Setting the adapter again makes the list redraw with the new filter.
		contentView.setAdapter(contentAdapter);
	}
	
	private void finishWithFriendResult() {
		Intent result = new Intent();
		// The result URI is the Graph base URL plus the friend id.
		result.setData(Uri.parse(FacebookConstants.GRAPH_BASE_URL + friendId));
		result.putExtra(EXTRA_USER_NAME, userName);
		result.putExtra(EXTRA_FRIEND_ID, friendId);
		result.putExtra(EXTRA_FRIEND_NAME, friendName);
		setResult(RESULT_OK, result);
		finish();
	}
	
	private void startPhotoActivity() {
		Intent intent = new Intent(this, FacebookAlbumPickerActivity.class);
		intent.setData(Uri.parse(FacebookConstants.GRAPH_BASE_URL + friendId));
		// The friend's name is sent under the user-name key for the album picker.
		intent.putExtra(EXTRA_USER_NAME, friendName);
		intent.putExtra(EXTRA_GA_PREFIX, gaPrefix);
		startActivityForResult(intent, REQUEST_SELECT_PHOTO);
	}
	
	private void finishWithPhotoResult(Intent intent) {
		Intent result = new Intent();
		Bundle extras = intent.getExtras();
		Uri data = intent.getData();
		
		// The album picker's extras and data are copied first, then the three user and friend
		// extras are written on top.
		if (extras != null) result.putExtras(extras);
		if (data != null) result.setData(intent.getData());
		
		result.putExtra(EXTRA_USER_NAME, userName);
		result.putExtra(EXTRA_FRIEND_ID, friendId);
		result.putExtra(EXTRA_FRIEND_NAME, friendName);

		setResult(RESULT_OK, result);
		finish();
	}

	
	private static class FBUserInfo {
		String id;
		String name;
	}

	/**
	 * Compares FBUserInfo Objects by name.
	 */
	private Comparator<FBUserInfo> fbUserInfoNameComparator = new Comparator<FBUserInfo>() {
	    public int compare(FBUserInfo o1, FBUserInfo o2) {
	        if (o1 == null && o2 == null) return 0;
	        if (o1 == null) return -1;
	        if (o2 == null) return 1;
	        return (o1.name == null ? "" : o1.name).compareTo(o2.name == null ? "" : o2.name);
	    }
	};

}
