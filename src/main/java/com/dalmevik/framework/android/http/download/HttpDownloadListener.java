/*
 * Callbacks a download raises as it starts, makes progress, and ends in completion, cancellation
 * or error; each gets the source URI and destination file, and most get the byte count so far.
 */
package com.dalmevik.framework.android.http.download;

import android.net.Uri;

import java.io.File;

public interface HttpDownloadListener {
	public void onDownloadStarted(Uri source, File destination);
	public void onDownloadProgress(Uri source, File destination, long bytesDownloaded, long fileSize);
	public void onDownloadComplete(Uri source, File destination, long bytesDownloaded);
	public void onDownloadCancelled(Uri source, File destination, long bytesDownloaded);
	public void onDownloadError(Uri source, File destination, long bytesDownloaded, Throwable error);
}
