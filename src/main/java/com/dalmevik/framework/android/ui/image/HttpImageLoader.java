/*
 * Fetches a bitmap for a URL string on an AsyncTask worker thread. It reads a per-locator cache
 * file first unless a refresh is forced, and writes each downloaded image back to that file as
 * PNG. onPreExecute clears the result fields and notifies the delegate on the UI thread, and
 * doInBackground decides the order of loadCache and loadHttp, which share the image, cacheFile and
 * error fields. onPostExecute turns those fields into one delegate callback. setDelegate and
 * setForceRefresh have to be called before execute, because their values are read during the task.
 */
package com.dalmevik.framework.android.ui.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;

import com.dalmevik.framework.android.http.cache.HttpCacheManager;
import com.dalmevik.framework.android.util.FileUtility;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class HttpImageLoader extends AsyncTask<String, Void, Bitmap>
{

	private ImageLoaderDelegate	delegate;

	private Exception			error;

	private String				locator;

	private HttpCacheManager	cacheManager;

	private Bitmap				image;

	private File				cacheFile;

	private boolean				cacheEnabled;

	/**
	 * Maximum age of a cache file in milliseconds, compared against the time since its last
	 * modification.
	 */
	private long				maxCacheDuration;

	/**
	 * Set only by loadCache, and passed to loaderImageReady so the delegate can tell a cached
	 * image from a downloaded one.
	 */
	private boolean				fromCache;

	private boolean				forceRefresh	= false;

	/**
	 * Creates this object and, if we can get a cache manager, enables caching
	 */
	public HttpImageLoader(Context context)
	{
		cacheManager = HttpCacheManager.getInstance(context);
		// With no cache manager, loadHttp skips writing the downloaded image to disk.
		cacheEnabled = cacheManager != null;
		forceRefresh = false;
		// 24 * 60 * 60 * 1000 = 86,400,000 ms, small enough to compute in int before it is widened
		// to long.
		maxCacheDuration = 24 * 60 * 60 * 1000; // default 24 hours
	}

	public ImageLoaderDelegate getDelegate()
	{
		return delegate;
	}

	public void setDelegate(ImageLoaderDelegate delegate)
	{
		this.delegate = delegate;
	}

	public String getLocator()
	{
		return locator;
	}

	public void setForceRefresh(boolean forceRefresh)
	{
		this.forceRefresh = forceRefresh;
	}

	@Override
	protected void onPreExecute()
	{
		// The results are cleared on the UI thread before doInBackground fills them on the worker
		// thread.
		image = null;
		error = null;
		locator = null;
		if (delegate != null)
		{
			delegate.loaderStarted(this);
		}
	}

	@Override
	protected void onCancelled()
	{
		super.onCancelled();
		if (delegate != null)
		{
			delegate.loaderCancelled(this);
		}
	}

	@Override
	protected Bitmap doInBackground(String... params)
	{

		locator = params[0];

		// An empty locator records an error and returns null, so onPostExecute reports it through
		// loaderError.
		if (locator == null || locator.equals(""))
		{
			error = new Exception("Locator is null or empty");
		} else if (cacheEnabled && !forceRefresh)
		{
			loadCache();
			if (image == null)
			{
				loadHttp();
			}
		} else
		{
			// Otherwise the network is tried first, and loadCache runs only when no bitmap was
			// produced.
			loadHttp();
			if (image == null)
			{
				loadCache();
			}
		}

		return image;
	}

	@Override
	protected void onPostExecute(Bitmap result)
	{
		super.onPostExecute(result);
		if (delegate != null)
		{
			if (result != null)
			{
				delegate.loaderImageReady(this, result, fromCache);
			} else if (error != null)
			{
				delegate.loaderError(this, error);
			} else
			{
				delegate.loaderError(this, new ImageLoaderException("Unable to load image"));
			}
		}
	}

	private void loadCache()
	{
		cacheFile = cacheManager.getCacheFile(locator);
		// For a file written 25 hours ago, the age is 90,000,000 ms, which is at least 86,400,000,
		// so the file is skipped and doInBackground downloads instead.
		long cacheDuration = System.currentTimeMillis() - cacheFile.lastModified();

		if (cacheFile != null && cacheFile.exists() && cacheDuration < maxCacheDuration)
		{
			// An undecodable file yields null, which leaves fromCache false and makes
			// doInBackground fall back to the network.
			image = BitmapFactory.decodeFile(cacheFile.getAbsolutePath());
			fromCache = image != null;
		}
	}

	private void loadHttp()
	{
		try
		{
			HttpClient httpClient = new DefaultHttpClient();
			HttpGet method = new HttpGet(locator);
			HttpResponse response = httpClient.execute(method);
			InputStream inputStream = response.getEntity().getContent();

			// create bitmap
			image = BitmapFactory.decodeStream(inputStream);

			// save to cache
			if (cacheEnabled)
			{
				// Reuses the file that an earlier loadCache call looked up for this locator.
				if (cacheFile == null)
				{
					cacheFile = cacheManager.getCacheFile(locator);
				}
				FileOutputStream fos;
				try
				{
					cacheFile.createNewFile();
					fos = new FileOutputStream(cacheFile);
				} catch (Exception e)
				{
					e.printStackTrace();
					Log.w(getClass().getName(), "Unable to write cache file: " + cacheFile.getAbsolutePath());
					// Only the cache write is abandoned; the decoded image stays set and is still
					// delivered.
					return;
				}
				try
				{
					image.compress(Bitmap.CompressFormat.PNG, 90, fos);
				} finally
				{
					// The stream is closed even if compress throws.
					FileUtility.close(fos);
				}
			}

		} catch (Exception ex)
		{
			// Any failure (request, decode or cache write) is stored, and onPostExecute reports it
			// only when no image was produced.
			error = ex;
		}
	}

}
