/*
 * Downloads a URI into a file as an AsyncTask and reports each stage to registered listeners.
 * doInBackground runs off the UI thread: it empties the destination, issues a GET, rejects
 * statuses from 300 up, and copies the body in chunks while publishing throttled progress.
 * Failures are stored in the error field rather than thrown, and onPostExecute, on the UI thread,
 * turns them into an error callback or else a completion callback. The bytesDownloaded, fileSize
 * and error fields are written in the background and read by the callbacks and getters.
 */
package com.dalmevik.framework.android.http.download;

import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import com.dalmevik.framework.android.util.FileUtility;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.HashSet;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class HttpDownloadTask extends AsyncTask<Void, Long, Void> {	
	private static final String TAG = "HttpDownloadTask";
	
	private static final int DEFAULT_BUFFER_SIZE = 256;  // in bytes
	private static final int DEFAULT_PROGRESS_INTERVAL = 200;  // in ms

	/**
	 * Read once when the copy loop allocates its array, so changing it later does not resize a
	 * running download.
	 */
	private int bufferSize = HttpDownloadTask.DEFAULT_BUFFER_SIZE;
	private int progressInterval = HttpDownloadTask.DEFAULT_PROGRESS_INTERVAL;

	private Uri source;
	private File destination;

	/**
	 * A set, so a listener added twice still gets each event once; the order of calls among
	 * listeners is unspecified.
	 */
	private HashSet<HttpDownloadListener> listeners;

	private long bytesDownloaded;
	private long fileSize;
	private Throwable error;

	public HttpDownloadTask(Uri source, File destination) {
		this.source = source;
		this.destination = destination;
		
		this.listeners = new HashSet<HttpDownloadListener>();
	}

	public void addListener(HttpDownloadListener listener) {
		this.listeners.add(listener);
	}
	
	public void removeListener(HttpDownloadListener listener) {
		this.listeners.remove(listener);
	}

	public int getBufferSize() {
		return this.bufferSize;
	}
	
	public void setBufferSize(int size) {
		this.bufferSize = size;
	}
	
	public void setProgressInterval(int interval) {
		this.progressInterval = interval;
	}
	
	public int getProgressInterval() {
		return this.progressInterval;
	}
	
	public Uri getSource() {
		return this.source;
	}
	
	public File getDestination() {
		return this.destination;
	}
	
	public long getProgress() {
		return this.bytesDownloaded;
	}
	
	public long getFileSize() {
		return this.fileSize;
	}
	
	public Throwable getError() {
		return this.error;
	}

	@Override
	protected Void doInBackground(Void... params) {
		long start = System.currentTimeMillis();
		long now = 0;
		
		// Reset so the getters report zero and no error until this run fills them in.
		this.bytesDownloaded = 0;
		this.fileSize = 0;
		this.error = null;

		InputStream input = null;
		OutputStream output = null;
		HttpClient client = new DefaultHttpClient();
		
		try {
			// The destination is emptied and opened before the request, so a failed request leaves
			// an empty file rather than an older one.
			this.destination.delete();
			this.destination.createNewFile();
	
			output = new FileOutputStream(this.destination);

			HttpGet request = new HttpGet(new URI(this.source.toString()));
			HttpResponse response = client.execute(request);
			// An error status is reported as an error; its body is not the file.
			if (response.getStatusLine().getStatusCode() >= 300) {
				throw new HttpResponseException(response.getStatusLine().getStatusCode(), response.getStatusLine().getReasonPhrase());
			}
	
			// BufferedHttpEntity reads a streamed body fully into memory, so the loop below copies
			// from memory and progress tracks writing to the file more than the network.
			BufferedHttpEntity responseEntity = new BufferedHttpEntity(response.getEntity());

			// Determine the file size
			this.fileSize = responseEntity.getContentLength();

			// Set an InputStream to read the content
			input = responseEntity.getContent();

			now = System.currentTimeMillis();
			long last = 0;

			byte[] buffer = new byte[this.bufferSize];
			
			int byteCount = input.read(buffer);
			// Stops at end of stream or on cancellation; a cancelled download leaves a partial
			// file.
			while (byteCount != -1 && !this.isCancelled()) {
				this.bytesDownloaded += byteCount;
									
				output.write(buffer, 0, byteCount);

				byteCount = input.read(buffer);	
								
				now = System.currentTimeMillis();

				// Report progress at most once per progress interval
				if (last + this.progressInterval < now) {
					last = now;
					
					this.publishProgress(this.bytesDownloaded, this.fileSize);	
				}				
			}			
		} catch (Exception exception) {
			// Catches everything, including a malformed URI and the status error thrown above, so
			// listeners learn of it in onPostExecute.
			this.error = exception;
		} finally {
			// Runs on every path, closing both streams and releasing the client's connections.
			FileUtility.close(input);
			FileUtility.close(output);
			client.getConnectionManager().shutdown();
		}

		// Sizes are divided by 1024 as integers, so anything under 1 KB shows as 0KB.
		Log.d(HttpDownloadTask.TAG, "doInBackground [" + this.source + "]: " + (System.currentTimeMillis() - start) + "ms " + this.destination.length() / 1024 + "KB/" + this.fileSize / 1024 + "KB");

		return null;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();

		for (HttpDownloadListener listener : this.listeners) {
			listener.onDownloadStarted(this.source, this.destination);
		}
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);

		// A cancelled task reports only through onCancelled, never also as complete or failed.
		if (!this.isCancelled()) {
			if (this.error != null) {
				for (HttpDownloadListener listener : this.listeners) {
					listener.onDownloadError(this.source, this.destination, this.bytesDownloaded, this.error);
				}
			} else {
				// If the stated file size does not match the downloaded file size,
				// log it for reference
				if (this.fileSize != this.destination.length()) {
					Log.w(HttpDownloadTask.TAG, "Downloaded file size does not match stated size: " + this.destination.length() + "/" + this.fileSize);
				}
	
				for (HttpDownloadListener listener : this.listeners) {
					listener.onDownloadComplete(this.source, this.destination, this.bytesDownloaded);
				}
			}
		}
	}

	@Override
	protected void onProgressUpdate(Long... progress) {
		super.onProgressUpdate(progress);

		for (HttpDownloadListener listener : this.listeners) {
			// Values come in the order publishProgress sent them: bytes so far, then stated size.
			listener.onDownloadProgress(this.source, this.destination, progress[0], progress[1]);
		}
	}

	@Override
	protected void onCancelled() {
		super.onCancelled();

		for (HttpDownloadListener listener : this.listeners) {
			listener.onDownloadCancelled(this.source, this.destination, this.bytesDownloaded);
		}
	}
}
