package com.dalmevik.framework.android.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Debug;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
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
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Grid picker for one album's photos. Tapping a thumbnail finishes with that photo's "source" URI
 * as the result data. It also serves the image manager's thumbnail URIs and cache files.
 */
public class FacebookPhotoPickerActivity extends FacebookGraphActivity implements FacebookRequestHandler.EventListener, GridView.OnItemClickListener, HttpImageManager.ContentDelegate {
	
	//
	// CONSTANTS
	//
	
	private static final String TAG = "FacebookPhotoPickerActivity";
	private static final String CACHE_FOLDER = "facebook";
	/**
	 * Cached thumbnails older than this (7,200,000 ms) count as unavailable and are fetched again.
	 */
	private static final long FILE_CACHE_DURATION = (1000 * 60 * 60 * 2);	// 2 hours
	private static final int GRID_SPACING = 5;
	private static final int GRID_PADDING = 5;
	private static final int GRID_COLUMNS = 6;
	
	//
	// MEMBERS
	//
	
	private GridView contentView;				// The Main Grid View for Photo List
	private TextView noPhotosTextView;			// The Text View to display if no photos found.
	private HttpImageManager imageManager;		// Image loader for the thumbnails.
	private View mainView;						// The Main View
	private FacebookRequestHandler photoListHandler;	// Facebook Handler for Photo List
	private String albumId;						// The Album Id for current content.
	private ArrayList<FBPhotoInfo> photoList;	// List of photo information objects
	private int thumbnailSize;					// The size for each thumbnail.
	/**
	 * Maps a photo ID to the URI of its picture, so the HttpImageManager can
	 * resolve the source for a given content ID.
	 */
	private HashMap<String, Uri> uriMap;
	
	//
	// ADAPTER
	//
	
	/**
	 * Implement the Photo Adapter.
	 */
	private HttpImageListViewAdapter photoAdapter = new HttpImageListViewAdapter() {
		
		//
		// OVERRIDE(ME) : HttpImageListViewAdapter
		//
		
		@Override
		public int getCount() {
			
			return photoList.size();
		}

		@Override
		public Object getItem(int position) {
			
			return photoList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Ids are one-based, so position 0 reports id 1.
			return position + 1;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;

			// Only newly inflated cells get the square thumbnailSize layout; recycled cells keep
			// the params they were given then.
			if (view == null) {
				view = View.inflate(FacebookPhotoPickerActivity.this, R.layout.fb_grid_item, null);
				view.setLayoutParams(new AbsListView.LayoutParams(thumbnailSize, thumbnailSize));
			}
			
			FBPhotoInfo photoInfo = photoList.get(position);
			
			// Link a Progress View with the 'id' for the content.
			ProgressBar progressView = (ProgressBar) view.findViewById(R.id.fbGridItemProgress);
			// A recycled cell may still show the previous photo's progress, so reset it before
			// rebinding it to this photo's id.
			progressView.setProgress(0);
			progressView.setVisibility(View.VISIBLE);
			bindView(progressView, photoInfo.id);
			
			// Link the Image View with the 'id' for the content.
			ImageView targetImage = (ImageView) view.findViewById(R.id.fbGridItemImage);
			// Clear the old bitmap so a recycled cell shows nothing until this photo's thumbnail
			// arrives.
			targetImage.setImageDrawable(null);
			targetImage.setVisibility(View.VISIBLE);
			bindView(targetImage, photoInfo.id);
			
			// Request thumb
			imageManager.requestImage(photoInfo.id, null);
			
			return view;	
		}
	};
	
	//
	// ACTIVITY
	//
	
	/**
	 * Initialize the Activity.
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		System.gc();
		
		//
		// Setup Main Layout
		//
		
		mainView = View.inflate(this, R.layout.fb_photo_picker, null);
		setContentView(mainView);
		
		//
		// Setup Image Loader.
		//
		
		imageManager = new HttpImageManager(this);
		// The adapter takes the image manager's events for the views bound to it. Both are
		// released in onDestroy.
		imageManager.addEventListener(photoAdapter);
		
		//
		// Initialize List, Map and Handler
		//
		
		uriMap = new HashMap<String, Uri>();
		photoList = new ArrayList<FBPhotoInfo>();
		
		photoListHandler = new FacebookRequestHandler(this);
		
		//
		// Parse the local Intent, get the album path.
		//
		
		Intent intent = getIntent();
		Uri data = intent.getData();
		// With no data URI the request path becomes "me/photos".
		albumId = "me";
		
		if (data != null) {
			
			// A data URI with path "/12345" gives albumId "12345" and requests "12345/photos".
			albumId = data.getPath();
			
			// Strip leading '/' (the separator between domain and path.)
			if (albumId.startsWith("/")) albumId = albumId.substring(1);
		}
		
		//
		// Setup the Content View (GridView)
		//
		
		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager windowMgr = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		windowMgr.getDefaultDisplay().getMetrics(metrics);
		
		// Example on a 480 px wide screen: 480 - 5*7 - 5*2 = 435, and 435 / 6 = 72 px. Integer
		// division drops the remainder.
		thumbnailSize = (metrics.widthPixels
			- (GRID_SPACING * (GRID_COLUMNS + 1))
			- (GRID_PADDING * 2)) / GRID_COLUMNS;
		
		contentView = (GridView) findViewById(R.id.fbContentGridView);
		contentView.setOnItemClickListener(this);
		contentView.setHorizontalSpacing(GRID_SPACING);
		contentView.setVerticalSpacing(GRID_SPACING);
		// Stretching lets the columns absorb the pixels lost to integer division in thumbnailSize.
		contentView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
		contentView.setPadding(GRID_PADDING, GRID_PADDING, GRID_PADDING, GRID_PADDING);
		contentView.setNumColumns(GRID_COLUMNS);
		
		// Set empty text view
		
		noPhotosTextView = (TextView) findViewById(R.id.fbNoPhotosTextViewPhoto);
		
		Log.i(TAG, String.format("Native Heap Free: %dK / %dK",
				new Object[] {
					Long.valueOf(Debug.getNativeHeapFreeSize() / 1024), 
					Long.valueOf(Debug.getNativeHeapSize() / 1024)
				}));
	}
	
	/**
	 * Start.
	 */
	public void onStart() {
		super.onStart();
		// Runs on every start, so returning to the activity reloads the list. onFacebookResult
		// clears the earlier entries first.
		requestPhotoList();
	}
	
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Resume.
	 */
	protected void onResume() {
		super.onResume();
	}
	
	/**
	 * Handle the back button pressed.
	 */
	@Override 
	public void onBackPressed() {
		super.onBackPressed();
	}
	
	/**
	 * Tidy up the mess.
	 */
	protected void onDestroy() {
		super.onDestroy();
		
		// Release the adapter's bound views and the loader first, then the images still held by
		// the view tree.
		photoAdapter.clearViews();
		imageManager.destroy();
		Utility.releaseImages(mainView, false);
		
		System.gc();
	}
	
	//
	// OVERRIDE(ME) : FacebookGraphActivity
	//
	
	/**
	 * On logout, wipe the locally cached files.
	 */
	@Override
	protected void onLogout() {
		super.onLogout();
		// Deletes the whole thumbnail folder, fresh files included.
		FileUtility.delTree(getFileStreamPath(CACHE_FOLDER));
	}
	
	//
	// FacebookRequestHandler.EventListener
	//
	
	/**
	 * Results from request.
	 */
	@Override
	public void onFacebookResult(FacebookRequestHandler sender, JSONObject result) {
		super.onFacebookResult(sender, result);
		
		// Only results from the photo-list handler rebuild the grid. Other senders reach the
		// superclass only.
		if (sender == photoListHandler) {
			
			// Reset the Content View
			
			photoList.clear();
			// Clear both together so ids from an earlier load cannot resolve to old URIs.
			uriMap.clear();
			
			JSONArray array = null;
			
			try {
				
				// If "data" is missing, array stays null. The adapter is then set on an empty list
				// and the no-photos text stays hidden.
				array = result.getJSONArray("data");
				
			} catch (JSONException e) {
				
				e.printStackTrace();
			}
			
			if (array != null) {
			
				int length = array.length();
				
				// An empty album hides the grid and shows the no-photos text instead.
				if (length == 0) {
					
					contentView.setVisibility(View.GONE);
					noPhotosTextView.setVisibility(View.VISIBLE);
					
				} else {
					
					contentView.setVisibility(View.VISIBLE);
					noPhotosTextView.setVisibility(View.GONE);
					
					// Walk each object in the list;
					
					for (int i = 0; i < length; i++) {
							
						FBPhotoInfo photo = new FBPhotoInfo();
						
						// A field that fails to parse stays null, along with any field after it.
						// The entry is still mapped and listed.
						try {
							
							JSONObject obj = array.getJSONObject(i);
							photo.id = obj.getString("id");
							photo.source = Uri.parse(obj.getString("source"));
							photo.picture = Uri.parse(obj.getString("picture"));
							
						} catch (JSONException e) {
							e.printStackTrace();
						}
						
						// The "picture" URL is stored under the photo id, so the image manager can look it up.
						
						uriMap.put(photo.id, photo.picture);
						
						photoList.add(photo);
					}
				}
			}
			
			// Setup Content View.
			
			showPhotoContent();
		}
	}
	
	/**
	 * Error Result from request.
	 */
	@Override
	public void onFacebookError(FacebookRequestHandler sender, Throwable error) {
		super.onFacebookError(sender, error);
	}
	
	//
	// OnItemClickListener
	//
	
	/**
	 * Handle the click listener.
	 */
	public void onItemClick(AdapterView<?> sender, View view, int position, long id) {
		
		if (sender.getAdapter() == photoAdapter) {
			
			// Guards against a click arriving while the list is empty.
			if (photoAdapter.getCount() > 0) {
			
				FBPhotoInfo photo = photoList.get(position);

				// Returns the full-size "source" URI, not the "picture" thumbnail.
				finishWithPhotoResult(photo.source);
				
				// Google Analytics Tracking.
				
				GoogleAnalyticsTracker.getInstance().trackPageView(gaPrefix + "/facebook/usePhoto");
			}
		}
	}
	
	//
	// REQUESTS (LOCAL)
	//
	
	/**
	 * Request Photo Listing
	 */
	private void requestPhotoList() {
		
		Bundle params = new Bundle();
		// One request for at most 1000 photos. Only the "data" array of the response is read.
		params.putString("fields", "id,picture,source");
		params.putString("limit", "1000");
		
		startGraphRequest(albumId + "/" + FacebookConstants.GRAPH_PHOTOS, params, photoListHandler, "Loading Photos...");
	}
	
	//
	// CONTENT
	//
	
	/**
	 * Show the photo content.
	 */
	private void showPhotoContent() {
		// Setting the adapter again after each load makes the grid rebuild from photoList.
		contentView.setAdapter(photoAdapter);
	}
	
	/**
	 * Finish activity with a Photo URI Result.
	 * @param photoUrl - The URI of the photo to use.
	 */
	private void finishWithPhotoResult(Uri photoUrl) {
		
		// A null source leaves the activity open with no result set.
		if (photoUrl != null) {
			
			Intent intent = new Intent();
			intent.setData(photoUrl);
			
			setResult(Activity.RESULT_OK, intent);
			finish();
		}
	}
	
	//
	// CONTENT:DATA SOURCE
	//
	
	/**
	 * Get Source URI.
	 * Resolves the picture URI stored for the given content ID.
	 */
	@Override
	public Uri getSourceUri(HttpImageManager sender, String contentId, String sourceView) {
		Uri result = null;
		
		// Ids not in the current listing give null.
		result = uriMap.get(contentId);
		
		return result;
	}
	
	//
	// CONTENT:CACHE
	//
	
	/**
	 * Return a file reference to a local cached file.
	 */
	@Override
	public File getCacheFile(HttpImageManager sender, String contentId) {
		// Files live in the app's private files directory under "facebook" as "<contentId>.jpg",
		// for example "12345.jpg". The folder is created on first use.
		File cacheFolder = getFileStreamPath(CACHE_FOLDER);
		
		if (!cacheFolder.exists()) {
			cacheFolder.mkdirs();
		}
		
		File result = new File(cacheFolder.getAbsolutePath(), contentId + ".jpg");
		
		// Ensure that the cached file is deleted on exit.
		result.deleteOnExit();

		return result;
	}
	
	/**
	 * Checks if the local cached file is available and ready for retrieval.
	 */
	@Override
	public boolean cacheAvailable(HttpImageManager sender, String contentId) {
		boolean result = false;
		
		final File cacheFile = getCacheFile(sender, contentId);
		// Fresh means modified within the last 2 hours. A file written 3 hours ago fails the check
		// and is requested again.
		result = (cacheFile.exists() && cacheFile.canRead() && cacheFile.lastModified() > (System.currentTimeMillis() - FILE_CACHE_DURATION));
		
		return result;
	}
	
	//
	// INTERNAL CLASS
	//
	
	private static class FBPhotoInfo {
	
		String id;
		Uri source;
		Uri picture;
	}
}
