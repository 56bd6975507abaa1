/*
 * Uploads one image file to Facebook as a photo post with a caption, off the UI thread, and
 * reports the outcome to registered listeners on the UI thread. onPreExecute restores the saved
 * session into a new Facebook object and shows a progress dialog. doInBackground decodes the file,
 * re-encodes it as JPEG, posts it and builds a URI from the returned post id. Failures are stored
 * in the error field rather than thrown, and onPostExecute routes on that field to one fire
 * method, each of which hides the dialog before notifying listeners.
 */
package com.dalmevik.framework.android.facebook;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Window;
import android.widget.Toast;

import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.SessionStore;
import com.facebook.android.Util;
import com.dalmevik.framework.android.util.DebugLog;
import com.dalmevik.framework.android.util.FileUtility;
import com.dalmevik.framework.android.util.Utility;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.HashSet;
import java.util.Iterator;

import org.json.JSONException;

public class FacebookPhotoUploadTask extends AsyncTask<File, Void, Uri> {

	//
	// CONSTANTS
	//
	
	private static final String Tag = "FACEBOOK_PHOTO_UPLOAD_TASK";
	
	//
	// EVENT LISTENER INTERFACE
	//

	public interface EventListener {
		
		/**
		 * Receives the URI built from the post id in the Graph response.
		 */
		public void onUploadComplete(FacebookPhotoUploadTask sender, Uri postUri);
		/**
		 * Fired from onCancelled, which runs instead of onPostExecute.
		 */
		public void onUploadCancelled(FacebookPhotoUploadTask sender);
		/**
		 * Fired when the restored session was not valid at upload time.
		 */
		public void onUploadLoginRequired(FacebookPhotoUploadTask sender);
		/**
		 * Fired for every other failure, including a null file argument.
		 */
		public void onUploadError(FacebookPhotoUploadTask sender, Throwable e);
	}

	//
	// Facebook Lib
	//
	
	private Facebook facebook;
	
	//
	// RESULTS (set post upload)
	//
	
	private Throwable error;
	
	//
	// PARAMS(ME)
	//
	
	private final Context context;
	/**
	 * Sent as the "message" parameter with the photo; it is set only in the constructor.
	 */
	private String message = null;
	
	//
	// DIALOG
	//
	
	private ProgressDialog progressDialog;
	
	//
	// EVENT LISTENERS
	//
	private HashSet<EventListener> listeners;

	//
	// CONSTRUCTOR
	//
	
	public FacebookPhotoUploadTask(Context argContext, String argMsg) {
		
		DebugLog.w(Tag,"FacebookPhotoUploadTask");
		
		// Used to restore the session and to show the progress dialog, dialogs and toasts.
		context = argContext;
		message = argMsg;
		// A HashSet, so adding a listener twice notifies it once, and notification order is not
		// defined.
		listeners = new HashSet<EventListener>();
	}
	
	//
	// PUBLIC INTERFACE
	//
	
	public void addListener(FacebookPhotoUploadTask.EventListener listener) {
		listeners.add(listener);
	}

	public void removeListener(FacebookPhotoUploadTask.EventListener listener) {
		listeners.remove(listener);
	}
	
	public void clearListeners() {
		listeners.clear();
	}

	/**
	 * The dialog is dismissed first, so listeners run with no progress dialog showing.
	 */
	private void fireUploadComplete(Uri url) {
		
		DebugLog.w(Tag,"fireUploadComplete");
		
		// Hide Progress Dialog
		
		showProgressDialog(false, "");
		
		// Notify Listeners
		
		Iterator<EventListener> itListeners = listeners.iterator();
		while(itListeners.hasNext()) {
			EventListener listener = itListeners.next();
			listener.onUploadComplete(this, url);
		}
		
		// Shown after the listeners have run, and also when there are no listeners.
		Utility.showDialog(context, "Upload Complete", "Posted to Facebook");
	}
	
	private void fireUploadCancelled() {
		
		DebugLog.w(Tag,"fireUploadCancelled");
		
		// Hide Progress Dialog
		
		showProgressDialog(false, "");
		
		// Notify Listeners
		
		Iterator<EventListener> itListeners = listeners.iterator();
		while(itListeners.hasNext()) {
			EventListener listener = itListeners.next();
			listener.onUploadCancelled(this);
		}
		
		Toast.makeText(context, "Facebook Post Cancelled", Toast.LENGTH_LONG).show();
	}
	
	/**
	 * Unlike the other fire methods, this shows nothing to the user, so only the listeners react.
	 */
	private void fireUploadLoginRequired() {
		
		DebugLog.w(Tag,"fireUploadLoginRequired");
		
		// Hide Progress Dialog
		
		showProgressDialog(false, "");
		
		// Notify Listeners
		
		Iterator<EventListener> itListeners = listeners.iterator();
		while(itListeners.hasNext()) {
			EventListener listener = itListeners.next();
			listener.onUploadLoginRequired(this);
		}
	}
	
	private void fireUploadError(Throwable e) {
		
		DebugLog.w(Tag,"fireUploadError");
		
		// Hide Progress Dialog
		
		showProgressDialog(false, "");
		
		// Notify Listeners
		
		Iterator<EventListener> itListeners = listeners.iterator();
		while(itListeners.hasNext()) {
			EventListener listener = itListeners.next();
			listener.onUploadError(this, e);
		}
		
		Utility.showDialog(context, "Upload Error", "Facebook Error");
	}

	//
	// TASK
	//
	
	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		
		DebugLog.w(Tag,"onPreExecute");
		
		// Initialize Facebook Lib.
		
		facebook = new Facebook();
		// Must run before doInBackground, which checks isSessionValid on this restored object.
		SessionStore.restore(facebook, context);
		
		// Display Progress Dialog
		
		showProgressDialog(true, "Uploading photo to Facebook...");
	}

	@Override
	protected Uri doInBackground(File... params) {
		
		DebugLog.w(Tag,"doInBackground files: " + params[0]);

		Uri url = null;		// Return Value
		// Reset so that onPostExecute sees only this run's outcome.
		error = null; 		// Result Error.
		
		// Check if authorized
		
		if (!facebook.isSessionValid()) { 
			// Recorded rather than thrown; onPostExecute maps this type to the login-required
			// callback.
			error = new FacebookSessionInvalidException();
		} else {
			
			// Reference the File
			
			if (params[0] == null) {
				// A toast needs a Looper, so it is shown from the UI thread.
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					public void run() {
						Toast.makeText(context, "No selected photo to upload.", Toast.LENGTH_LONG).show();
					}
				});
				// Sends the run down the error path, so the user also sees the "Upload Error"
				// dialog.
				error = new IllegalArgumentException("At least one File argument is required");
			} else {
				
				// Take the bitmap and decode it
				
				FileInputStream fileData = null;
				
				try {
					
					fileData = new FileInputStream(params[0].getPath());
					// If the file is not a decodable image, this returns null, and the compress
					// call then throws; the general catch records that as the error.
					Bitmap bitmapToSend = BitmapFactory.decodeStream(fileData);
					
					// Compress the bitmap to JPEG bytes.
					
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					// Any input format is re-encoded as JPEG at quality 100, and the whole result
					// is held in memory as a byte array.
					bitmapToSend.compress(Bitmap.CompressFormat.JPEG, 100, baos);
					byte[] byteArray = baos.toByteArray();
					
					// Compose the parameters.
					
					Bundle postParams = new Bundle();
					postParams.putString("message", message);
					postParams.putByteArray("source", byteArray);
					
					// Post to Facebook and return the URL of the finished post.
					
					String response = facebook.request("me/photos", postParams, "POST");
					// A JSON parse failure reaches the JSONException catch, and a FacebookError
					// from the request or the parse reaches the FacebookError catch.
					String postId = Util.parseJson(response).getString("id");
					url = Uri.parse("http://www.facebook.com/" + postId);
					
				} catch (JSONException e) {
					error = e;
					e.printStackTrace();
				} catch (FacebookError e) {
					error = e;
					e.printStackTrace();
				} catch (Exception e) {
					error = e;
					e.printStackTrace();
				} finally {
					// Runs on success and on failure, so the input stream is released either way.
					FileUtility.close(fileData);
				}
			
				DebugLog.w(Tag,"URL: " + url);
			}
		}
		
		// Null whenever error was set.
		return url;
	}

	@Override
	protected void onProgressUpdate(Void... values) {
		super.onProgressUpdate(values);
	}

	@Override
	protected void onPostExecute(Uri url) {
		super.onPostExecute(url);
		
		// The outcome is chosen by error, not by url.
		if (error == null) {
			
			// Success
			
			fireUploadComplete(url);
			
		} else if (error instanceof FacebookSessionInvalidException) {
			
			fireUploadLoginRequired();
			
		} else {
			
			// Failed Post.
			
			fireUploadError(error);
		}
	}
	
	@Override
	protected void onCancelled() {
		super.onCancelled();
		
		DebugLog.w(Tag,"onCancelled");
		
		fireUploadCancelled();
	}
	
	//
	// DIALOG
	//
	
	/**
	 * Show the progress dialog.
	 */
	private void showProgressDialog(boolean argShow, String argMessage) {
		
		if (argMessage == "") argMessage = "Loading...";
		
		// The dialog is created once and reused, and its text is set only here, so the message
		// passed to later calls does not change it.
		if (progressDialog == null) {
			progressDialog = new ProgressDialog(context);
			progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			// Not cancelable, so only the fire methods dismiss it.
			progressDialog.setCancelable(false);
			progressDialog.setCanceledOnTouchOutside(false);
			progressDialog.setMessage(argMessage);
		}

		// Shows only if hidden and dismisses only if showing; any other combination, such as a
		// second dismiss, only logs an error.
		if (argShow && !progressDialog.isShowing()) {
			DebugLog.w(Tag,"SHOWING DIALOG.");
			progressDialog.show();
		} else if (!argShow && progressDialog.isShowing()) {
			DebugLog.w(Tag,"DISMISSING DIALOG.");
			progressDialog.dismiss();	
		} else {
			DebugLog.e(Tag,"DIALOG FLAG IN CONFLICT.");
		}
	}
}
